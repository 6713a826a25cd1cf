/*
 * Shows a board's pins as pages in a FlipView, keying each pin as page index * 7 + slot in both
 * pinData and images. init posts for page 1 on a thread, then hands the reply to buildView on the
 * UI thread through the handler. buildView creates one BoardView per page and starts fillImage for
 * page 1. Each flip sends code 2, which fetches an unloaded page with GetPage and schedules Wait.
 * Wait's code 4 then frees neighbouring bitmaps and reloads the current page. Background threads
 * and the UI thread share pinData, images and the loaded, recycled and filled flags.
 */
package ssyx.MiShang.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.adapter.BoardView;
import ssyx.MiShang.common.InteractManager;
import ssyx.MiShang.mishang;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.BaseConnectTaskManager;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.Verify;
import ssyx.MiShang.widget.FlipView;

public class Board extends BaseActivity {

	private Handler handler;

	/**
	 * Relative address posted with board_id, user_id and page.
	 */
	private String url = "board/";
	private boolean hasFollowed;
	private BaseConnectTaskManager.ConnectInfoDealer followBoardDealer;
	/**
	 * page_count stays 1 until the first reply; page_num is the 1-based page on screen.
	 */
	private int page_count = 1;
	private int page_num = 1;
	int[] boardColors = new int[] { R.color.board1, R.color.board2,
			R.color.board3, R.color.board4, R.color.board5 };
	/**
	 * Pins of filled pages in page order; the detail screen receives this list.
	 */
	private ArrayList<Map<String, Object>> pinData;

	private FlipView flipView;

	private BoardView[] pageViews;

	/**
	 * loaded[i] is set once page i's pins have been settled; recycled[i] means its bitmaps were
	 * released.
	 */
	private boolean loaded[];
	private boolean recycled[];
	// Which pages' pins are in pinData
	private boolean filled[];
	private int pin_num;
	/**
	 * Bitmaps keyed page * 7 + slot; a null entry marks a slot to reload.
	 */
	private HashMap<Integer, Bitmap> images;
	private String boardId;
	private InteractManager interactManager;
	private String boardName;
	private String result;
	private Map<String, String> post;

	private TextView pageIndex;
	private ToggleButton followboard;
	private ImageButton boardEdit;

	@Override
	public void setContent() {
		setContentView(R.layout.board);
	}

	@Override
	public void passData() {
		boardId = getIntent().getStringExtra("board_id");
		interactManager = new InteractManager(this);
	}

	@Override
	public void findViews() {
		flipView = (FlipView) findViewById(R.id.bg);
		pageIndex = (TextView) findViewById(R.id.pageindex);
		followboard = (ToggleButton) findViewById(R.id.followboard);
		boardEdit = (ImageButton) findViewById(R.id.board_edit);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.back);
	}

	@Override
	public void init() {
		post = new HashMap<String, String>();
		post.put("board_id", boardId);
		post.put("user_id", MS.userId);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// 获取所请求page数据并生成视图: arg1 is the page asked for, which may no longer
					// be the page shown.
					new fillImage((String) msg.obj, msg.arg1).start();
					break;
				case 1:
					// 显示当前view
					Log.v("Mishang", "First load view: " + msg.arg2 + " : "
							+ msg.arg1);
					// arg1 is the slot and arg2 the 0-based page, so page index 1, slot 3 gives
					// key 10.
					images.put(msg.arg2 * 7 + msg.arg1, (Bitmap) msg.obj);
					pageViews[msg.arg2].pins[msg.arg1]
							.setImageBitmap((Bitmap) msg.obj);
					// Clicks are wired only when the image arrives, so an empty slot opens
					// nothing.
					pageViews[msg.arg2].pins[msg.arg1]
							.setOnClickListener(new DetailListener(msg.arg2
									* 7 + msg.arg1));
					break;
				case 2:
					// 页面切换后 更新页码 未加载则启动线程加载该页数据
					int curr = flipView.getCurrent();
					// getCurrent is 0-based; on the third of five pages curr is 2 and the index
					// reads "3/5".
					page_num = curr + 1;
					pageIndex.setText(page_num + "/" + page_count);
					// Captured before GetPage starts, so Wait reloads only pages that already had
					// images; a new page is filled by fillImage instead.
					boolean isloaded = loaded[curr];
					new Wait(curr, isloaded).start();
					if (!isloaded)
						new GetPage(page_num).start();
					break;
				case 3:
					// 没有下一页
					Toast.makeText(getApplicationContext(),
							R.string.empty_more_data, Toast.LENGTH_LONG).show();
					break;
				case 4:
					// 回收 重载页面 view
					cacheView(msg.arg1, (Boolean) msg.obj);
					break;
				case 5:
					// 没有数据
					Toast.makeText(getApplicationContext(),
							R.string.empty_build_data, Toast.LENGTH_SHORT)
							.show();
					mDismissDialog(LOADING_DIALOG);
					break;
				case 6:
					// 网络错误
					Toast.makeText(getApplicationContext(),
							R.string.network_error, Toast.LENGTH_SHORT).show();
					break;
				}
			}

		};
		// The flip view reports page changes with code 2.
		flipView.setHandler(handler, 2);

		mShowDialog(LOADING_DIALOG);
		new Thread() {
			public void run() {
				try {
					// Written without locking post, since no pages exist to flip (and so no
					// GetPage runs) until this reply is built.
					post.put("page", "1");
					result = HttpConnect.httpPost(url, post);
					if (Verify.isEmptyString(result))
						handler.sendEmptyMessage(5);
					else
						handler.post(new Runnable() {
							@Override
							public void run() {
								buildView();
							}
						});
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Exceptions are treated like an empty reply: code 5 shows a toast and closes
					// the loading dialog.
					handler.sendEmptyMessage(5);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(5);
				}
			}
		}.start();
	}

	private void buildView() {
		try {
			// 相册数据
			JSONObject jdata = new JSONObject(result);
			String jstr;
			// 设置是否显示关注按钮
			// 设置是否显示编辑按钮
			if (jdata.has("isSelf") && jdata.getBoolean("isSelf")) {
				followboard.setVisibility(View.GONE);
				boardEdit.setVisibility(View.VISIBLE);
				((View) boardEdit.getParent()).setVisibility(View.VISIBLE); // its word stands over it
				boardEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(EDIT_DIALOG);
					}
				});
			} else {
				followboard.setVisibility(View.VISIBLE);
				try {
					hasFollowed = jdata.getBoolean("has_followed");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				followboard.setChecked(hasFollowed);
				followboard.setOnClickListener(new ToggleListener());
			}
			pin_num = jdata.getInt("pin_count");
			// At least one page, even if the reply says 0, so the arrays and the first view exist.
			page_count = Math.max(1, jdata.getInt("page_count"));
			boardName = jdata.getString("board_name");
			// 每页数据
			jstr = jdata.getString("pins");
			// 分配内存
			pageViews = new BoardView[page_count];
			loaded = new boolean[page_count];
			recycled = new boolean[page_count];
			filled = new boolean[page_count];
			// 设置页码
			pageIndex.setVisibility(View.VISIBLE);
			pageIndex.setText("1/" + page_count);
			// 生成 页面 数据
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			for (int i = 0; i < page_count; i++) {
				// Only page 1 counts as loaded here, because its pins came with this reply; later
				// pages are fetched on flip.
				loaded[i] = i == 0;
				pageViews[i] = new BoardView(this);
				pageViews[i].setLayoutParams(lp);
				// random * 50 lies in [0, 50), and /10 gives 0 to 4; for example, 37.2 becomes 37
				// and then 3, which picks board4.
				pageViews[i].info.setBackgroundColor(getResources().getColor(
						boardColors[Math.min(
								(int) (Math.random() * 50.0) / 10, 4)]));
				pageViews[i].boardName.setText(boardName);
				pageViews[i].pinCount.setText(pin_num + " 图片");
				flipView.addView(pageViews[i]);
			}
			pinData = new ArrayList<Map<String, Object>>();
			images = new HashMap<Integer, Bitmap>();
			// 获取当前页数据并生成视图
			new fillImage(jstr, page_num).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// The dialog closes even if parsing failed.
			mDismissDialog(LOADING_DIALOG);
		}
	}

	/**
	 * 回收 重载页面 view
	 */
	private void cacheView(int index, boolean isloaded) {
		// With one page there is no neighbour to free or reload.
		if (page_count != 1) {
			// Only the pages next to index lose their bitmaps; for example, with five pages and
			// index 2, pages 1 and 3 are recycled if loaded.
			if (index == 0) {
				if (loaded[index + 1] && !recycled[index + 1])
					recycleView(index + 1);
			} else if (index == page_count - 1) {
				if (loaded[index - 1] && !recycled[index - 1])
					recycleView(index - 1);
			} else {
				if (loaded[index + 1] && !recycled[index + 1])
					recycleView(index + 1);
				if (loaded[index - 1] && !recycled[index - 1])
					recycleView(index - 1);
			}
			if (isloaded)
				reloadView(index);
		}
	}

	private void recycleView(int index) {
		if (loaded[index]) {
			for (int i = 0; i < pageViews[index].pins.length; i++) {
				pageViews[index].pins[i].setImageBitmap(null);
				if (images.get(index * 7 + i) != null) {
					Log.e("Mishang", "Recycle: " + index + " : " + i);
					Bitmap bmp = images.get(index * 7 + i);
					// The entry is cleared before recycling so reloadView treats the slot as
					// missing.
					images.put(index * 7 + i, null);
					if (!bmp.isRecycled())
						bmp.recycle();
				}
			}
			recycled[index] = true;
		}
	}

	private void reloadView(int index) {
		// Fetches each slot whose bitmap is null, using the same page * 7 + slot key into pinData
		// that fillImage's ordering guarantees.
		for (int i = 0; i < pageViews[index].pins.length; i++) {
			if (images.get(index * 7 + i) == null) {
				Log.e("Mishang", "Reload: " + index + " : " + i);
				try {
					Bitmap bmp = HttpConnect.cacheFile(pinData.get(index * 7 + i).get("img_url")
							.toString(), 1);
					images.put(index * 7 + i, bmp);
					pageViews[index].pins[i].setImageBitmap(bmp);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		recycled[index] = false;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case EDIT_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.input_board_name);
			final EditText et = new EditText(this);
			builder.setView(et);
			builder.setPositiveButton(R.string.dialog_positive,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Blank names are ignored and the dialog just closes.
							if (et.getText() != null
									&& !Verify.isEmptyString(et.getText()
											.toString()))
								editBoard(et.getText().toString());
						}
					});
			builder.setNegativeButton(R.string.dialog_nagtive, null);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	private void editBoard(final String name) {
		interactManager.editBoard(boardId, name,
				new BaseConnectTaskManager.ConnectInfoDealer() {

					@Override
					public void networkError() {
						fail(getString(R.string.network_error));
					}

					@Override
					public void fail(String msg) {
						// Any non-null failure shows one generic text; networkError always passes
						// a non-null message, so it also shows that text.
						if (msg != null)
							showToast(R.string.json_error_task);
					}

					@Override
					public void success(String msg) {
						// On success, every page's title takes the new name.
						boardName = name;
						for (int i = 0; i < page_count; i++) {
							pageViews[i].boardName.setText(boardName);
						}
					}

					@Override
					public void finallyDo() {
					}
				});
	}

	/**
	 * 获取指定page数据的线程
	 * 
	 */
	class GetPage extends Thread {
		/**
		 * 1-based page number sent to the server.
		 */
		Integer page;

		public GetPage(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			Log.i("Mishang", "====start load page " + page + "====");
			try {
				String result;
				// The shared parameters carry one page at a time, and each reply is read by the
				// thread that asked for it.
				synchronized (post) {
					post.put("page", page.toString());
					result = HttpConnect.httpPost(url, post);
				}
				// An empty reply, like an empty pins array, shows the no-more-data toast.
				if (Verify.isEmptyString(result)) {
					handler.sendEmptyMessage(3);
				} else {
					JSONObject json = new JSONObject(result);
					JSONArray jarray = json.getJSONArray("pins");
					if (jarray.length() > 0) {
						// 有下一页
						Message msg = handler.obtainMessage(0, page, 0, jarray
								.toString());
						handler.sendMessage(msg);
					} else
						// 没有更多
						handler.sendEmptyMessage(3);
				}
			} catch (IOException e) {
				// Errors are only logged; the page stays unloaded, so the next flip to it fetches
				// again.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 等待当前page切换完后 回收相邻view 并重载当前view
	 * 
	 */
	class Wait extends Thread {
		private int position;
		private boolean isloaded;

		public Wait(int position, boolean isloaded) {
			this.position = position;
			this.isloaded = isloaded;
		}

		@Override
		public void run() {
			try {
				// Waits 300 ms so the flip finishes before bitmaps are freed or reloaded.
				sleep(300);
				handler.sendMessage(handler.obtainMessage(4, position, 0,
						Boolean.valueOf(isloaded)));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取当前page数据并生成视图的 线程
	 * 
	 */
	class fillImage extends Thread {
		String jsonStr;
		ArrayList<Map<String, Object>> newList;
		int page;

		public fillImage(String jsonString, int page) {
			jsonStr = jsonString;
			this.page = page;
		}

		@Override
		public void run() {
			try {
				newList = JSONConvert.getList(jsonStr);
				int len = newList.size();
				// Each page goes in once, after the pages before it that are in, whatever order
				// the replies come in, so that index * 7 + slot names its pin.
				synchronized (pinData) {
					// A second reply for the same page is dropped.
					if (filled[page - 1])
						return;
					int at = 0;
					// For example, page 3 with only page 1 filled inserts at 7; page 2 arriving
					// later also inserts at 7, pushing page 3 to 14.
					for (int i = 0; i < page - 1; i++)
						if (filled[i])
							at += 7;
					pinData.addAll(at, newList);
					filled[page - 1] = true;
				}
				pageViews[page - 1].settleView(len);
				loaded[page - 1] = true;
				// 填充当前页面数据
				for (int j = 0; j < len; j++) {
					try {
						Bitmap bmp = HttpConnect.cacheFile(newList.get(j).get("img_url")
								.toString(), 1);
						Message msg = handler
								.obtainMessage(1, j, page - 1, bmp);
						handler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The click has already flipped the toggle, so fail flips it back; success records the new
	 * state, and finallyDo re-enables the button either way.
	 */
	class FollowBoardDealer implements BaseConnectTaskManager.ConnectInfoDealer {

		@Override
		public void networkError() {
			fail(getString(R.string.network_error));
		}

		@Override
		public void fail(String msg) {
			if (msg != null)
				showToast(msg);
			followboard.toggle();
		}

		@Override
		public void success(String msg) {
			hasFollowed = !hasFollowed;
		}

		@Override
		public void finallyDo() {
			followboard.setEnabled(true);
		}
	}

	class ToggleListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(Board.this, "Board", "FollowBoard");
			// Not logged in: the toggle is reverted and the login screen opens.
			if (!MS.isLogin) {
				// 未登录 恢复按钮状态并跳转登录
				followboard.toggle();
				Intent login = new Intent(Board.this, ToLogReg.class);
				mStartActivity(login);
			} else {
				// Stays disabled until finallyDo, so only one follow request is in flight.
				followboard.setEnabled(false);
				if (followBoardDealer == null) {
					followBoardDealer = new FollowBoardDealer();
				}
				// isChecked is already the state after the click, i.e. the state to request.
				interactManager.followBoard(boardId, followboard.isChecked(),
						followBoardDealer);
			}
		}
	}

	class DetailListener implements View.OnClickListener {

		/**
		 * Absolute pin index (page * 7 + slot) into pinData.
		 */
		int index;

		public DetailListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(Board.this, "Board", "Detail");
			// 设置详细界面数据
			((mishang) getApplication()).setList(pinData);
			((mishang) getApplication()).setMap(post);
			// 跳转 详细界面
			Intent intent = new Intent(Board.this, ItemDetail.class);
			intent.putExtra(ItemDetail.extra.POSITION, index);
			intent.putExtra(ItemDetail.extra.PAGE, page_num);
			intent.putExtra(ItemDetail.extra.URL, url);
			intent.putExtra(ItemDetail.extra.FROM_TYPE, ItemDetail.BOARD_MODE);
			mStartActivity(intent, MSActivity.AnimType.zoom);
		}

	}

}
