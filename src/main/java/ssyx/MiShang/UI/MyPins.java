/*
 * Tab content that lists one user's pins in a PuzzleView fed by posts to user_pins/ with that
 * user's id, and lets the user delete a pin. A long click stores the pressed Puzzle in
 * dialogPuzzle and opens OPERATION_DIALOG. Choosing delete opens CONFIRM_DIALOG with a preview of
 * that puzzle's image, and confirming removes it from the view before a DeletePin thread posts its
 * tag as pin_id to delete_pin/. onResume reloads the list for MS.userId when MS.isReloadPins is
 * set.
 */
package ssyx.MiShang.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.model.BaseTabSpecActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.Verify;
import ssyx.MiShang.widget.Puzzle;
import ssyx.MiShang.widget.PuzzleView;

public class MyPins extends BaseTabSpecActivity {
	private PuzzleView puzzleView;
	private String url = "user_pins/";
	private String delete_url = "delete_pin/";
	private String userId;
	/**
	 * Becomes true once init has built the view; onResume refreshes only after that.
	 */
	private boolean loaded = false;
	/**
	 * The puzzle last long-clicked. The confirm dialog, deletePin and DeletePin all read it.
	 */
	private Puzzle dialogPuzzle;
	private ImageView dialogImage;
	private int screenWidth;

	@Override
	protected void setTabSpecContent() {
		setContentView(R.layout.puzzle);
		MobclickAgent.onEvent(this, "MyHome_Tab", "pins");
		// Display width in pixels, given to the PuzzleView as its width spec in init.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	public void passData() {
		// The signed-in user, whom an account switch may have changed since MyHome made this tab;
		// built for that user, the tab needs no reload in onResume.
		userId = MS.userId;
		MS.isReloadPins = false;
	}

	@Override
	public void findViews() {
		puzzleView = (PuzzleView) findViewById(R.id.hotpuzzle);
	}

	@Override
	public void setListeners() {
	}

	@Override
	public void init() {
		puzzleView.setWidthSpec(screenWidth);
		puzzleView.setUrl(url);
		puzzleView.putPostParam("user_id", userId);
		puzzleView.init();
		puzzleView.setLongClick(new PuzzleView.LongClickEvent() {

			@Override
			public void longClick(Puzzle p) {
				dialogPuzzle = p;
				showDialog(OPERATION_DIALOG);// delete=0, cancel=1
			}
		});
		puzzleView.build();
		loaded = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (MS.isReloadPins) {
			if (loaded) {
				// The user id parameter is reset to the current MS.userId, so after an account
				// switch the refresh loads the new user's pins. The flag is cleared even when the
				// view is not yet built.
				puzzleView.putPostParam("user_id", MS.userId);
				puzzleView.refresh();
			}
			MS.isReloadPins = false;
		}
	}

	/**
	 * Dialog related
	 */

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case CONFIRM_DIALOG:// delete confirm dialog
			// Managed dialogs are created once and reused, so the preview image is refreshed from
			// the current dialogPuzzle on every show. dialogImage is assigned when CONFIRM_DIALOG
			// is first created.
			dialogImage.setImageBitmap(dialogPuzzle.img);
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case OPERATION_DIALOG:
			builder.setTitle("操作");
			builder.setItems(new String[] { "删除", "取消" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						showDialog(CONFIRM_DIALOG);
						break;
					// Cancel just lets the list dialog close.
					case 1:
					}
				}
			});
			dialog = builder.create();
			break;
		case CONFIRM_DIALOG:// delete confirm dialog
			builder.setTitle("删除");
			LinearLayout contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.del_confirm_dialog, null);
			builder.setView(contentView);
			dialogImage = (ImageView) contentView.findViewById(R.id.reviewimg);
			builder.setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deletePin();
				}
			});
			builder.setNegativeButton(R.string.dialog_nagtive, null);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Removes the puzzle from the view at once, before the server answers. A failed request is
	 * only logged, so the pin stays gone from the view.
	 */
	private synchronized void deletePin() {
		puzzleView.deletePuzzle(dialogPuzzle);
		new DeletePin().start();
	}

	/**
	 * Network threads
	 */
	class DeletePin extends Thread {
		@Override
		public void run() {
			Map<String, String> deletePost = new HashMap<String, String>();
			// The pin id is the puzzle's tag. dialogPuzzle is read when the thread runs, not when
			// it was started.
			deletePost.put("pin_id", dialogPuzzle.getTag().toString());
			deletePost.put("user_id", MS.userId);
			String deleteResult;
			try {
				deleteResult = HttpConnect.httpPost(delete_url, deletePost);
				// An empty reply shows nothing. Otherwise the server's message field is shown as a
				// toast on the UI thread.
				if (!Verify.isEmptyString(deleteResult)) {
					final String message = new JSONObject(deleteResult).getString("message");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
