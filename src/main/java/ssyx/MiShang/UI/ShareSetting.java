/*
 * Lets the user link and unlink three social accounts for sharing. Tapping an icon starts an OAuth
 * flow through UMSnsService, and one shared callback handles every network. On success the
 * callback stores the returned uid in the private "SNS" preferences under that network's key,
 * shows its unbind button and stores a sync flag through spHelper. Unbinding removes both and
 * hides the button again. Because init rebuilds the buttons only from the stored uids, those
 * preferences are the state that carries over between visits.
 */
package ssyx.MiShang.UI;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.umeng.api.exp.UMSNSException;
import com.umeng.api.sns.UMSnsService;

import ssyx.MiShang.R;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.util.Verify;

public class ShareSetting extends BaseActivity {
	
	private ImageView btn_rst_sina;
	private ImageView btn_rst_tenc;
	private ImageView btn_rst_renr;
	private Button unbind_sina;
	private Button unbind_tenc;
	private Button unbind_renr;
	
	private SharedPreferences settings;
	/**
	 * Built once in setListeners and passed to all three OAuth calls, so every binding result
	 * arrives here and is told apart by shareTo.
	 */
	private UMSnsService.OauthCallbackListener listener;

	@Override
	public void setContent() {
		setContentView(R.layout.share_setting);
	}

	@Override
	public void passData() {
		// init reads this store, so passData must run before init or settings is still null.
		settings=getSharedPreferences("SNS", MODE_PRIVATE);
		initSPHelper();
	}

	@Override
	public void findViews() {
		btn_rst_sina=(ImageView)findViewById(R.id.shareIcon1);
		btn_rst_tenc=(ImageView)findViewById(R.id.shareIcon2);
		btn_rst_renr=(ImageView)findViewById(R.id.shareIcon3);
		unbind_sina=(Button)findViewById(R.id.unbind1);
		unbind_tenc=(Button)findViewById(R.id.unbind2);
		unbind_renr=(Button)findViewById(R.id.unbind3);		
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.backWard);
		listener=new UMSnsService.OauthCallbackListener() {

			@Override
			public void onError(UMSNSException e, UMSnsService.SHARE_TO shareTo) {
				// A failed binding only shows a toast: no uid is written and the unbind buttons
				// keep their current state.
				Toast.makeText(getApplicationContext(), R.string.bind_fail,Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Bundle value, UMSnsService.SHARE_TO shareTo) {
				String uid=value.getString("uid");
				// Only the three handled networks store anything. Any other SHARE_TO value skips
				// the switch but still shows the success toast.
				switch(shareTo){
				case RENR:
					// commit writes synchronously, so the uid is on disk before the toast appears
					// and before init reads it on a later visit.
					settings.edit().putString("renr_uid", uid).commit();
					unbind_renr.setEnabled(true);
					unbind_renr.setVisibility(View.VISIBLE);
					spHelper.store("syc_to_renr", true);
					break;
				case SINA:
					settings.edit().putString("sina_uid", uid).commit();
					unbind_sina.setEnabled(true);
					unbind_sina.setVisibility(View.VISIBLE);
					spHelper.store("syc_to_sina", true);
					break;
				case TENC:
					settings.edit().putString("tenc_uid", uid).commit();
					unbind_tenc.setEnabled(true);
					unbind_tenc.setVisibility(View.VISIBLE);
					spHelper.store("syc_to_tenc", true);
					break;
				}
				
				Toast.makeText(getApplicationContext(), R.string.bind_success, Toast.LENGTH_SHORT).show();
			}
		};
		btn_rst_sina.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ShareSetting.this, "ShareSetting", "ShareSetting_sina");
				UMSnsService.oauthSina(ShareSetting.this,listener);
			}
			
		});
		unbind_sina.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The uid and the sync flag are kept in two different stores, so unbinding must
				// clear both. Otherwise init would show the button again, or syncing would stay
				// switched on.
				settings.edit().remove("sina_uid").commit();
				spHelper.remove("syc_to_sina");
				unbind_sina.setEnabled(false);
				unbind_sina.setVisibility(View.INVISIBLE);
				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(getApplicationContext(), R.string.unbind_sina, 0).show();
			}
			
		});
		btn_rst_tenc.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ShareSetting.this, "ShareSetting", "ShareSetting_qq");
				UMSnsService.oauthTenc(ShareSetting.this, listener);
			}
			
		});
		unbind_tenc.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				settings.edit().remove("tenc_uid").commit();
				spHelper.remove("syc_to_tenc");
				unbind_tenc.setEnabled(false);
				unbind_tenc.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), R.string.unbind_tenc, 0).show();
			}
			
		});
		btn_rst_renr.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ShareSetting.this, "ShareSetting", "ShareSetting_rr");
				UMSnsService.oauthRenr(ShareSetting.this, listener);
			}
			
		});
		unbind_renr.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				settings.edit().remove("renr_uid").commit();
				spHelper.remove("syc_to_renr");
				unbind_renr.setEnabled(false);
				unbind_renr.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), R.string.unbind_renr, 0).show();
			}
			
		});
	}

	@Override
	public void init() {
		// Each unbind button is usable only when a non-empty uid is stored for its network. For
		// example, with "sina_uid" missing, unbind_sina is disabled and hidden, while the other
		// two buttons depend on their own keys.
		unbind_sina.setEnabled(!Verify.isEmptyString(settings.getString("sina_uid", null)));
		unbind_tenc.setEnabled(!Verify.isEmptyString(settings.getString("tenc_uid", null)));
		unbind_renr.setEnabled(!Verify.isEmptyString(settings.getString("renr_uid", null)));
		
		// INVISIBLE rather than GONE keeps the button's space in the layout, so the rows don't
		// shift when an account is bound or unbound.
		unbind_sina.setVisibility(Verify.isEmptyString(settings.getString("sina_uid", null))?View.INVISIBLE:View.VISIBLE);
		unbind_tenc.setVisibility(Verify.isEmptyString(settings.getString("tenc_uid", null))?View.INVISIBLE:View.VISIBLE);
		unbind_renr.setVisibility(Verify.isEmptyString(settings.getString("renr_uid", null))?View.INVISIBLE:View.VISIBLE);
	}

}
