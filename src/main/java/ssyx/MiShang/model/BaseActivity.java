/*
 * Base class for the app's activities. onCreate fixes the setup order: content, exit animation
 * type from the intent, shared toast handler, then the passData, findViews, setListeners and init
 * hooks. Starting another activity plays an enter transition and writes the animation type into
 * the intent; the started activity reads it back and plays the matching exit transition in
 * mfinish. Two progress dialogs are built lazily. Toasts from any thread go through one static
 * Handler, and lifecycle and custom events are sent to MobclickAgent.
 */
package ssyx.MiShang.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import ssyx.MiShang.R;
import ssyx.MiShang.common.SPHelper;
import ssyx.MiShang.common.ToastHandler;
import ssyx.MiShang.common.UMengEvent;
import ssyx.MiShang.mishang;

/**
 * 活动父类，其中加入了程序中通用的一些工具方法和统计数据方法
 */
public abstract class BaseActivity extends Activity implements MSActivity, DialogIds, ToastHandler, UMengEvent{
	protected ProgressDialog loadingDialog;
	/**
	 * Static, so it is shared by every activity. The first activity to call initToastHandler
	 * creates it on its own thread's Looper, and the handler keeps a reference to that activity.
	 */
	protected static Handler toastHandler;
	protected ProgressDialog taskDialog;
	protected SPHelper spHelper;
	/**
	 * Holds what prepareProgressDialog returned when the loading dialog was built; when true, the
	 * method is called again on every show.
	 */
	private boolean renewProgressMsg = false;
	private boolean renewTaskMsg = false;
	// 0:缩放 1:从左到右滑动 2:从上到下滑动
	private int pending_anim_type = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content is set before findViews, and the animation type is read before any mfinish
		// can need it.
		setContent();
		getAnimType();
		initToastHandler();
		
		// passData runs before findViews; BaseDataCheckActivity depends on this to run its checked
		// setup in place of the plain hooks.
		passData();
		findViews();
		setListeners();
		init();
	}
	
	/**
	 * 获取活动间切换动画
	 */
	private void getAnimType() {
		// Defaults to 1 (left-to-right slide), which is why mStartActivity writes no extra for
		// slide_ltr.
		pending_anim_type = getIntent().getIntExtra(ANIM_TYPE, 1);
	}
	
	/**
	 * 设置返回按钮
	 * @param view_id 返回键图标id
	 */
	protected void setBackButton(int view_id) {
		findViewById(view_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendLabelEvent("back");
				mfinish();
			}
		});
	}

	/**
	 * 初始化SP辅助
	 */
	protected void initSPHelper() {
		spHelper = new SPHelper(getSharedPreferences("session", MODE_PRIVATE));
	}
	
	/**
	 * 监听统计活动开始
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 监听统计活动结束
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 捕获按下返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls mfinish so the exit transition plays. This returns false for every key and
		// never calls super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			mfinish();
		return false;
	}

	@Override
	public mishang getMSApplication() {
		return (mishang)getApplication();
	}
	
	/**
	 * 结束活动执行退出动画
	 */
	@Override
	public void mfinish() {
		finish();
		// overridePendingTransition takes effect only when called right after finish or
		// startActivity, so the order here matters.
		exitPendingAnim();
	}
	
	/**
	 * 开始活动
	 */
	public void mStartActivity(Intent intent) {
		mStartActivity(intent,AnimType.slide_ltr);
	}
	
	/**
	 * 指定动画类型开始活动
	 */
	public void mStartActivity(Intent intent, AnimType anim_type) {
		// The receiver reads the ordinal back as pending_anim_type, whose codes are 0 zoom, 1
		// left-to-right and 2 top-to-bottom. The AnimType order must therefore match those codes.
		if (anim_type != AnimType.slide_ltr)
			intent.putExtra(ANIM_TYPE, anim_type.ordinal());
		startActivity(intent);
		enterPendingAnim(anim_type);
	}
	
	/**
	 * 开始活动（返回结果）
	 */
	public void mStartActivityForResult(Intent intent, int requestCode) {
		// Unlike mStartActivity, this defaults to zoom.
		mStartActivityForResult(intent, requestCode, AnimType.zoom);
	}
	
	/**
	 * 指定动画类型开始活动（返回结果）
	 */
	public void mStartActivityForResult(Intent intent, int requestCode, AnimType anim_type) {
		if (anim_type != AnimType.slide_ltr)
			intent.putExtra(ANIM_TYPE, anim_type.ordinal());
		startActivityForResult(intent, requestCode);
		enterPendingAnim(anim_type);
	}
	
	/**
	 * 结束控制
	 */
	public void exitPendingAnim() {
		// Any other code leaves the system's default transition in place.
		if (pending_anim_type == 0) {
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		} else if (pending_anim_type == 1) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else if (pending_anim_type == 2) {
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
		}
	}

	/**
	 * 进入控制
	 */
	public void enterPendingAnim(AnimType type) {
		if (type == AnimType.slide_ltr) {
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else if (type == AnimType.zoom) {
			overridePendingTransition(R.anim.zoomin2, R.anim.zoomout2);
		} else if (type == AnimType.slide_ttb) {
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
	}

	/**
	 * 检查用ProgressDialog的信息是否需要刷新
	 */
	public boolean prepareProgressDialog(int id) {
		// Defaults to false. A subclass can override it to set the message, and return true to
		// have it called again on every show.
		return false;
	}

	/**
	 * 设置LoadingDialog和TaskDialog的提示语
	 * @param msg 提示语
	 */
	public void setProgressDialogMessage(int id, String msg) {
		// Ids other than the two progress dialogs, or a dialog not yet built, are ignored.
		if (id == LOADING_DIALOG && loadingDialog != null)
			loadingDialog.setMessage(msg);
		else if (id == TASK_DIALOG && taskDialog != null)
			taskDialog.setMessage(msg);
	}

	/**
	 * 设置LoadingDialog和TaskDialog的提示语
	 * @param msgId 提示语id
	 */
	public void setProgressDialogMessage(int id, int msgId) {
		setProgressDialogMessage(id, getString(msgId));
	}

	/**
	 * 显示对话框
	 */
	public void mShowDialog(int id) {
		// LOADING_DIALOG and TASK_DIALOG are the lazily built ProgressDialogs; every other id goes
		// to the framework's showDialog and onCreateDialog.
		if (id == LOADING_DIALOG) {
			if (loadingDialog == null) {
				loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getString(R.string.loading));
				loadingDialog.setCancelable(true);
				// If this returns true, the first show calls prepareProgressDialog twice: once
				// here at build time and once on the next line.
				renewProgressMsg = prepareProgressDialog(LOADING_DIALOG);
			}
			if (renewProgressMsg) prepareProgressDialog(LOADING_DIALOG);
			loadingDialog.show();
		} else if (id == TASK_DIALOG) {
			if (taskDialog == null) {
				taskDialog = new ProgressDialog(this);
				taskDialog.setMessage(getString(R.string.task));
				taskDialog.setCancelable(true);
				renewTaskMsg = prepareProgressDialog(TASK_DIALOG);
			}
			if (renewTaskMsg) prepareProgressDialog(TASK_DIALOG);
			taskDialog.show();
		} else
			showDialog(id);
	}

	/**
	 * 隐藏对话框
	 */
	public void mDismissDialog(int id) {
		// Only cancels when showing, so calling this for a dialog never shown is harmless for
		// LOADING_DIALOG and TASK_DIALOG.
		if (id == LOADING_DIALOG) {
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.cancel();
		} else if (id == TASK_DIALOG) {
			if (taskDialog != null && taskDialog.isShowing())
				taskDialog.cancel();
		} else
			dismissDialog(id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels whichever progress dialog is still showing, so it is not left attached to the
		// destroyed window.
		mDismissDialog(TASK_DIALOG);
		mDismissDialog(LOADING_DIALOG);
	}

	/**
	 * 初始化toastHandler，用于部分后台线程更新ui的显示
	 */
	public void initToastHandler() {
		// Only the first call across all instances creates the handler; later activities reuse it.
		if (toastHandler == null)
			toastHandler = new Handler() {
				public void handleMessage(Message msg) {
					// what 0 carries a string resource id, and what 1 carries a String; any other
					// value is ignored.
					switch (msg.what) {
					case 0:
						Toast.makeText(BaseActivity.this.getApplicationContext(),
								(Integer) msg.obj, Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(BaseActivity.this.getApplicationContext(),
								(String) msg.obj, Toast.LENGTH_SHORT).show();
						break;
					}
				}
			};
	}

	/**
	 * 显示toast
	 * @param msgId 提示语id
	 */
	public void showToast(int msgId) {
		// Safe to call from any thread, because the toast is shown on the handler's thread. It
		// needs initToastHandler to have run, which onCreate does.
		toastHandler.sendMessage(toastHandler.obtainMessage(0,
				Integer.valueOf(msgId)));
	}

	/**
	 * 显示toast
	 * @param msg 提示语
	 */
	public void showToast(String msg) {
		toastHandler.sendMessage(toastHandler.obtainMessage(1, msg));
	}

	// 下面是统计事件集合
	public void sendDefaultEvent() {sendNormEvent(getClass().getSimpleName());}
	/**
	 * Events sent without an explicit name use the activity's simple class name, as in
	 * sendDefaultEvent and sendLabelEvent(String).
	 */
	public void sendNormEvent(String event) {MobclickAgent.onEvent(this, event);}
	public void sendLabelEvent(String label) {sendLabelEvent(getClass().getSimpleName(), label);}
	public void sendLabelEvent(String event, String label) {MobclickAgent.onEvent(this, event, label);}
	public void sendNormEvent(int eventId) {sendNormEvent(getString(eventId));}
	public void sendLabelEvent(int labelId) {sendLabelEvent(getString(labelId));}
	/**
	 * Both the event name and the label are string resource ids, resolved before sending.
	 */
	public void sendLabEvent(int eventId, int labelId) {sendLabelEvent(getString(eventId), getString(labelId));}
}
