/*
 * Base class for entry activities. passData does nothing. The back key opens a confirmation dialog
 * instead of finishing, and only its positive button finishes the activity. exitPendingAnim is
 * empty, so finishing plays no custom exit transition.
 */
package ssyx.MiShang.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import ssyx.MiShang.R;

public abstract class BaseEntryActivity extends BaseActivity{

	public void passData() {
	}
	
	/**
	 * 捕获按下返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// showDialog(EXIT_DIALOG) reaches onCreateDialog, which returns the exit dialog for every
		// id; the framework then reuses that dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			showDialog(EXIT_DIALOG);
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return exitDialog();
	}
	
	@Override
	public void exitPendingAnim() {
	}
	
	/**
	 * 确认退出对话框
	 */
	protected Dialog exitDialog() {
		return new AlertDialog.Builder(this)
		.setTitle(R.string.exit_confirm)
		.setPositiveButton(R.string.dialog_positive,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					    finish();
					}
				})
		.setNegativeButton(R.string.dialog_nagtive, null)
		.create();
	}
}
