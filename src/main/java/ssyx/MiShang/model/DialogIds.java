/*
 * Shared dialog ids plus the methods that show, hide and label dialogs. Ids 0 and 1 name the two
 * progress dialogs that implementers build themselves, while other ids go through the platform
 * showDialog.
 */
package ssyx.MiShang.model;

public interface DialogIds {

	/**
	 * Each id must stay distinct because the ids key showDialog and the onCreateDialog switch
	 * cases.
	 */
	public static final int LOADING_DIALOG = 0;
	public static final int TASK_DIALOG = 1;
	public static final int EXIT_DIALOG = 2;
	public static final int PHOTO_OPTION_DIALOG = 3;
	public static final int OPERATION_DIALOG = 4;
	public static final int NET_SETTING_DIALOG = 5;
	public static final int CONFIRM_DIALOG = 6;
	public static final int SHARE_OPTION_DIALOG = 7;
	public static final int EDIT_DIALOG = 8;
	public static final int AT_DIALOG = 9;
	public static final int PRICE_DIALOG = 10;
	public static final int SCREEN_DIALOG = 11;
	public static final int GUIDE_DIALOG = 12;
	public static final int NOTICE_DIALOG = 13;
	public static final int PUB_ALERT_DIALOG = 14;
	public static final int LOCATE_OPTION_DIALOG = 15;
	public static final int FULLFILL_NOTICE_DIALOG = 16;
	public static final int PUSH_DATA_DIALOG = 17;
	public void mDismissDialog(int id);
	public void mShowDialog(int id);
	public void setProgressDialogMessage(int id, String msg);
	public void setProgressDialogMessage(int id, int resId);
	/**
	 * Returning true makes the hook run again before every later show of that progress dialog.
	 */
	public boolean prepareProgressDialog(int id);
	
}
