/*
 * Lets the user repin an existing pin to one of their boards with an edited description, and
 * optionally share it to up to three social platforms. The pin id, description and preview bitmap
 * arrive through the launching intent or the application object. submit() posts the repin on one
 * worker thread and starts one thread per checked platform. On a successful post, the post thread
 * waits on this activity's monitor until the platform flags are clear before finishing.
 */
package ssyx.MiShang.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mobclick.android.MobclickAgent;
import com.umeng.api.exp.UMSNSException;
import com.umeng.api.sns.UMSnsService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.model.BasePubActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.Verify;

public class Repin extends BasePubActivity {

	private Map<String, String> postParam;
	private final String url_repin = "repin/";

	private String desc;

	private SharedPreferences settings;

	private CheckBox syc_sina;
	private CheckBox syc_renr;
	private CheckBox syc_tenc;

	private UMSnsService.OauthCallbackListener oAuthListener;

	/**
	 * These flags mirror the saved checkbox choices and also mark a platform sync in progress.
	 * waitForFinish polls them, and the UI thread, the listeners and the sync threads all write
	 * them.
	 */
	private boolean syc_sina_state = false;
	private boolean syc_renr_state = false;
	private boolean syc_tenc_state = false;

	@Override
	public void setContent() {
		setContentView(R.layout.repin);
	}

	@Override
	protected void passImage() {
		final Bundle getInfo = getIntent().getExtras();
		pin_id = getInfo.getString("pin_id");
		// A missing "desc" extra becomes an empty string, so initExtra normally trims a non-null
		// value.
		desc = (getInfo.containsKey("desc")) ? getInfo.getString("desc") : "";
		// with "type" set, the image is handed over through the application
		if (getInfo.containsKey("type")) {
			img = getMSApplication().getBitmap();
			// Clearing the application's bitmap after taking it means a later screen will not pick
			// up this image again.
			getMSApplication().setBitmap(null);
		} else {
			img = (Bitmap) getIntent().getParcelableExtra("img");
		}
	}

	@Override
	protected void findExtraViews() {
		syc_sina = (CheckBox) findViewById(R.id.syc_opt1);
		syc_renr = (CheckBox) findViewById(R.id.syc_opt2);
		syc_tenc = (CheckBox) findViewById(R.id.syc_opt3);

		// Saved choices default to false, so on a first run all three boxes start unchecked.
		syc_sina_state = spHelper.get("syc_to_sina", false);
		syc_renr_state = spHelper.get("syc_to_renr", false);
		syc_tenc_state = spHelper.get("syc_to_tenc", false);

		syc_sina.setChecked(syc_sina_state);
		syc_renr.setChecked(syc_renr_state);
		syc_tenc.setChecked(syc_tenc_state);
	}

	@Override
	protected void setExtraListeners() {
		syc_sina.setOnCheckedChangeListener(new SnsSycListener(
				"syc_to_sina"));
		syc_renr.setOnCheckedChangeListener(new SnsSycListener(
				"syc_to_renr"));
		syc_tenc.setOnCheckedChangeListener(new SnsSycListener(
				"syc_to_tenc"));

		// On success it stores the platform uid in the "SNS" preferences and saves the choice as
		// on. It then toggles the box back on; the listener let that check through because a uid
		// is now stored. On error only a toast is shown and the box stays off.
		oAuthListener = new UMSnsService.OauthCallbackListener() {
			@Override
			public void onComplete(Bundle value, UMSnsService.SHARE_TO platform) {
				String uid = value.getString("uid");
				switch (platform) {
				case RENR:
					settings.edit().putString("renr_uid", uid).commit();
					spHelper.store("syc_to_renr", true);
					syc_renr.toggle();
					syc_renr_state = true;
					break;
				case SINA:
					settings.edit().putString("sina_uid", uid).commit();
					spHelper.store("syc_to_sina", true);
					syc_sina.toggle();
					syc_sina_state = true;
					break;
				case TENC:
					settings.edit().putString("tenc_uid", uid).commit();
					spHelper.store("syc_to_tenc", true);
					syc_tenc.toggle();
					syc_tenc_state = true;
					break;
				default:
					break;
				}
				showToast(R.string.bind_success);
			}

			@Override
			public void onError(UMSNSException e, UMSnsService.SHARE_TO platform) {
				showToast(R.string.bind_fail);
			}
		};
	}

	@Override
	protected void initExtra() {
		// SnsSycListener and oAuthListener read the platform uids from these "SNS" preferences.
		settings = getSharedPreferences("SNS", Context.MODE_PRIVATE);

		preImage.setImageBitmap(img);
		editArea.setText(desc == null ? "" : desc.trim());
		loadBoards();
	}

	@Override
	protected void submit() {
		MobclickAgent.onEvent(Repin.this, "RePin", "btn_publish");
		// A fresh map is built on each submit and read only by the post thread started below.
		postParam = new HashMap<String, String>();
		postParam.put("user_id", MS.userId);
		postParam.put("pin_id", pin_id);
		postParam.put("board_id", boardId);
		postParam.put("desc", editArea.getText().toString().trim());

		// The dialog is dismissed in the finally block on every path, including an empty response
		// and IO or JSON failures.
		mShowDialog(TASK_DIALOG);
		new Thread() {
			public void run() {
				try {
					String result = HttpConnect.httpPost(url_repin, postParam);
					if (Verify.isEmptyString(result)) {
						showToast(R.string.network_error);
						return;
					}

					JSONObject jdata = new JSONObject(result);
					// When state is true, this thread blocks in waitForFinish until the sync flags
					// clear and the activity finishes. Only then does the server message toast
					// appear.
					if (jdata.getBoolean("state")) {
						waitForFinish();
					}
					showToast(jdata.getString("message"));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					mDismissDialog(TASK_DIALOG);
				}
			}
		}.start();

		// 同步到sns
		if (syc_sina.isChecked()) {
			new Thread() {
				public void run() {
					// The flag is set at the start and cleared after update even when it throws,
					// because the exception is caught. tryFinish then wakes any thread blocked in
					// waitForFinish.
					syc_sina_state = true;
					try {
						UMSnsService.update(
								Repin.this,
								UMSnsService.SHARE_TO.SINA,
								editArea.getText().toString().trim()
										+ " http://www.pinshare.example/pin/"
										+ pin_id);
					} catch (UMSNSException e) {
						e.printStackTrace();
					}
					syc_sina_state = false;
					tryFinish();
				}
			}.start();
		}
		if (syc_renr.isChecked()) {
			new Thread() {
				public void run() {
					syc_renr_state = true;
					try {
						UMSnsService.update(
								Repin.this,
								UMSnsService.SHARE_TO.RENR,
								editArea.getText().toString().trim()
										+ " http://www.pinshare.example/pin/"
										+ pin_id);
					} catch (UMSNSException e) {
						e.printStackTrace();
					}
					syc_renr_state = false;
					tryFinish();
				}
			}.start();
		}
		if (syc_tenc.isChecked()) {
			new Thread() {
				public void run() {
					syc_tenc_state = true;
					try {
						UMSnsService.update(
								Repin.this,
								UMSnsService.SHARE_TO.TENC,
								editArea.getText().toString().trim()
										+ " http://www.pinshare.example/pin/"
										+ pin_id);
					} catch (UMSNSException e) {
						e.printStackTrace();
					}
					syc_tenc_state = false;
					tryFinish();
				}
			}.start();
		}
	}

	private class SnsSycListener implements CompoundButton.OnCheckedChangeListener {

		private String key;

		public SnsSycListener(String key) {
			this.key = key;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Checking a box with no stored uid starts authorization and unchecks the box again.
			// That toggle re-enters this listener with isChecked false, which takes the else
			// branch and saves false until authorization succeeds.
			if (isChecked && key.equals("syc_to_sina")
					&& Verify.isEmptyString(settings.getString(
							"sina_uid", null))) {
				UMSnsService.oauthSina(Repin.this, oAuthListener);
				syc_sina.toggle();
			} else if (isChecked && key.equals("syc_to_renr")
					&& Verify.isEmptyString(settings.getString(
							"renr_uid", null))) {
				UMSnsService.oauthRenr(Repin.this, oAuthListener);
				syc_renr.toggle();
			} else if (isChecked && key.equals("syc_to_tenc")
					&& Verify.isEmptyString(settings.getString(
							"tenc_uid", null))) {
				UMSnsService.oauthTenc(Repin.this, oAuthListener);
				syc_tenc.toggle();
			} else {
				if (key.equals("syc_to_sina")) {
					syc_sina_state = isChecked;
				} else if (key.equals("syc_to_renr")) {
					syc_renr_state = isChecked;
				} else if (key.equals("syc_to_tenc")) {
					syc_tenc_state = isChecked;
				}
				spHelper.store(key, isChecked);
			}
		}
	}

	// blocks until every running sns sync thread is done, then finishes
	private synchronized void waitForFinish() {
		// wait() releases the monitor so tryFinish can enter, and the condition is rechecked after
		// every wakeup.
		while (syc_sina_state || syc_renr_state || syc_tenc_state) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		syc_sina_state = false;
		syc_renr_state = false;
		syc_tenc_state = false;
		mfinish();
	}

	/**
	 * notifyAll must be called while holding this object's monitor, which is why the method is
	 * synchronized.
	 */
	private synchronized void tryFinish() {
		notifyAll();
	}
}
