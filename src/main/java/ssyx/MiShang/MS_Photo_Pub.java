/*
 * Publishes one photo to a chosen board. passImage takes the image URI from a share intent's
 * EXTRA_STREAM, starting a login check there, or from a uri extra. initExtra then starts getPic,
 * which reads fileUri, so passImage has to run first. getPic resolves a file path, decodes a
 * scaled bitmap into img and messages the handler to show it or the missing-image notice.
 * Submitting stores the upload parameters on the application object, starts the upload service and
 * closes the screen.
 */
package ssyx.MiShang;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import ssyx.MiShang.UI.ToLogReg;
import ssyx.MiShang.common.AuthManager;
import ssyx.MiShang.model.BasePubActivity;

public class MS_Photo_Pub extends BasePubActivity
{

	/**
	 * Created in initExtra on the UI thread so getPic can post to it: 0 means no usable image, 1
	 * means img is ready.
	 */
	private Handler handler;
	/**
	 * Filesystem path set by getPic and sent as path on submit; null until getPic resolves one.
	 */
	private String img_path;
	private Uri fileUri;

	public void setContent()
	{
		setContentView(R.layout.photo_pub);
	}

	protected void passImage()
	{
		Intent intent = getIntent();
		// Only the share path calls tryLogin; a share lacking EXTRA_STREAM leaves fileUri null,
		// which getPic reports as message 0.
		if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND))
		{
			Bundle extras = intent.getExtras();

			tryLogin();

			if (extras.containsKey(Intent.EXTRA_STREAM))
			{
				fileUri = (Uri) extras.get(Intent.EXTRA_STREAM);
			}
		}
		else
		{
			// A missing uri key makes get return null, so getPic again posts 0.
			fileUri = (Uri) intent.getExtras().get("uri");
		}

	}

	protected void findExtraViews()
	{
	}

	protected void setExtraListeners()
	{

	}

	protected void initExtra()
	{
		handler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 0:
					showDialog(NOTICE_DIALOG);
					break;
				case 1:
					// img is written on getPic's thread; posting 1 after the decode keeps the view
					// update on the handler's thread.
					preImage.setImageBitmap(img);
					break;
				}
			}

		};

		(new getPic()).start();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// MS.isLogin is static, so a sign-in on any other screen also lets boards load here.
		if (MS.isLogin)
		{
			loadBoards();
		}
	}

	@Override
	protected void submit()
	{
		doSubmit();
	}

	private void doSubmit()
	{

		MobclickAgent.onEvent(this, "Photo_Pub", "btn_publish");

		// A board must be chosen first; EDIT_DIALOG is left to the base class.
		if (boardId == null)
		{
			showDialog(EDIT_DIALOG);
		}
		else
		{
			// The parameters travel on the application object; the intent below carries only the
			// action.
			Map<String, String> param = new HashMap<String, String>();
			param.put("desc", editArea.getText().toString());
			param.put("user_id", MS.userId);
			param.put("board_id", boardId);
			param.put("path", img_path);

			((mishang) getApplication()).setMap(param);

			Intent intent = new Intent();
			intent.setAction(MS.action.upload);
			startService(intent);

			// The screen closes at once and the upload is left to the service.
			mfinish();
		}
	}

	private void tryLogin()
	{
		// auth reports through the dealer: success marks sign-in and loads boards, fail opens
		// ToLogReg, and the network cases only show a toast.
		new AuthManager(this).setCheckNetStatus(true).setAuthInfoDealer(new AuthManager.AuthInfoDealer()
		{

			@Override
			public void success(String info)
			{
				showToast("欢迎\"" + info + "\"回来！");
				// isLogin is set only after the async check succeeds, so callers reading it
				// earlier still see false; onStart found no sign-in, so the boards load now.
				MS.isLogin = true;
				loadBoards();
			}

			@Override
			public void finallyDo()
			{
			}

			@Override
			public void fail(String info)
			{
				showToast("请登录");
				Intent intent = new Intent(MS_Photo_Pub.this, ToLogReg.class);
				mStartActivity(intent);
			}

			@Override
			public void noNetwork()
			{
				showToast(R.string.no_network);
			}

			public void networkError()
			{
				showToast(R.string.network_error);
			}

		}).auth();
	}

	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The notice's only button finishes the activity, as there is no image to publish.
		if (id == NOTICE_DIALOG)
		{
			builder.setMessage(R.string.miss_image);
			builder.setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					mfinish();
				}
			});

			dialog = builder.create();
		}
		else if (id == PUB_ALERT_DIALOG)
		{
			builder.setTitle(R.string.pub_alert_title);

			// The checkbox stores its state under publish_alert each time it toggles; the positive
			// button submits.
			View view = getLayoutInflater().inflate(R.layout.pub_alert_dialog, null);
			CheckBox cb = (CheckBox) (view.findViewById(R.id.alert_check));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					spHelper.store("publish_alert", isChecked);
				}

			});

			((TextView) (view.findViewById(R.id.alert_txt))).setText(getString(R.string.pub_alert));

			builder.setView(view);

			builder.setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					doSubmit();
				}

			}).setNegativeButton(R.string.dialog_nagtive, null);

			dialog = builder.create();
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private class getPic extends Thread
	{

		public getPic()
		{
			super();
		}

		@Override
		public void run()
		{
			if (fileUri == null)
			{
				handler.sendEmptyMessage(0);
			}
			else
			{
				String scheme = fileUri.getScheme();
				if ("content".equals(scheme))
				{
					String[] proj = { MediaStore.Images.Media.DATA };
					// managedQuery ties the cursor to the activity's lifecycle, so it is not
					// closed here.
					Cursor cursor = managedQuery(fileUri, proj, null, null, null);
					if (cursor == null)
					{
						handler.sendEmptyMessage(0);
						return;
					}
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// A link whose picture is gone has no row: nothing to publish.
					if (!cursor.moveToFirst())
					{
						handler.sendEmptyMessage(0);
						return;
					}
					img_path = cursor.getString(column_index);
				}
				else if ("file".equals(scheme))
				{
					img_path = fileUri.getPath();
				}
				else
				{
					handler.sendEmptyMessage(0);
					return;
				}

				// This first decode reads only the size; inSampleSize is set from it before the
				// second decode loads pixels.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(img_path, options);
				int width = options.outWidth, height = options.outHeight;
				if (width != 0 && height != 0)
				{
					// A 1600 x 1200 image gives 1600/400 + 1200/600 = 6 and a sample size of 3;
					// one under 400 wide and 600 high gives 0, which the decoder treats as 1.
					int w = width / 400 + height / 600;
					options.inSampleSize = w / 2;
				}
				options.inJustDecodeBounds = false;
				img = BitmapFactory.decodeFile(img_path, options);
				handler.sendEmptyMessage(1);
			}

		}
	}

}
