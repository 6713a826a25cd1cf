/*
 * Runs an auth check each time the splash starts and hands the result to intentDeal, which opens
 * the next screen and finishes the splash. A missing network instead shows a dialog that opens the
 * system wireless settings or finishes this screen. authManager is built in init and used in
 * onStart, so init has to run before the first onStart.
 */
package ssyx.MiShang;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.mobclick.android.MobclickAgent;

import ssyx.MiShang.common.AuthManager;
import ssyx.MiShang.model.BaseEntryActivity;

public class MS_Splash extends BaseEntryActivity
{

	private AuthManager authManager;

	public void setContent()
	{
		setContentView(R.layout.splash);
		MobclickAgent.onError(this);
	}

	public void findViews()
	{

	}

	public void setListeners()
	{

	}

	public void init()
	{
		// Success leads to HomePage, failure to PrePuzzle, and a missing network to
		// NET_SETTING_DIALOG. The data download starts in finallyDo either way.
		authManager = new AuthManager(this);
		authManager.setDelay(1000);
		authManager.setCheckNetStatus(true);
		authManager.setAuthInfoDealer(new AuthManager.AuthInfoDealer()
		{

			@Override
			public void success(String info)
			{
				showToast("欢迎\"" + info + "\"回来");
				MS.isLogin = true;
				intentDeal(true);
			}

			@Override
			public void finallyDo()
			{
				startService(new Intent(MS.action.data_downloader));
			}

			@Override
			public void fail(String info)
			{
				intentDeal(false);
			}

			@Override
			public void noNetwork()
			{
				showDialog(NET_SETTING_DIALOG);
			}

		});
	}

	public void onStart()
	{
		super.onStart();
		// auth runs on every onStart, so coming back from the wireless settings tries it again.
		authManager.auth();
	}

	/**
	 * true picks HomePage, false PrePuzzle; finish removes the splash so Back does not return to
	 * it.
	 */
	private void intentDeal(boolean loggedIn)
	{
		Intent intent = new Intent();
		if (loggedIn)
		{
			intent.setClass(this, HomePage.class);
		}
		else
		{
			intent.setClass(this, PrePuzzle.class);
		}
		mStartActivity(intent);
		finish();
	}

	public Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id)
		{
		case EXIT_DIALOG:
			dialog = super.exitDialog();
			break;
		case NET_SETTING_DIALOG:
			builder.setMessage(R.string.network_setting);
			builder.setTitle(R.string.no_network);
			builder.setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Intent mIntent = new Intent();
					// Opens the system wireless settings screen by explicit component name.
					ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
					mIntent.setComponent(comp);
					mIntent.setAction("android.intent.action.VIEW");
					startActivityForResult(mIntent, 0);
					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.dialog_nagtive, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
					// Declining closes the splash with no next screen started.
					MS_Splash.this.finish();
				}
			});
			// falls through to build the configured dialog
		default:
			// Any other id gets a bare alert dialog from the unconfigured builder.
			dialog = builder.create();
		}
		return dialog;
	}
}
