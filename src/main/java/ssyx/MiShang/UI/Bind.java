/*
 * Lets the user either register a new account or bind an existing one to the access token and
 * service type passed in the intent extras. The state flag decides which of the two form areas is
 * shown and which fields submit sends. Submit builds a fresh parameter map and posts it on a
 * background thread. A reply whose "state" is true returns RESULT_OK and closes the screen, and
 * the reply's message is shown in either case. setListeners uses the views that findViews looks
 * up, so findViews must run first.
 */
package ssyx.MiShang.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.R;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.Verify;

public class Bind extends BaseActivity {

	/**
	 * Address the submit handler posts the form to.
	 */
	private final String url = "";

	/**
	 * upTxt labels whichever area is open and downTxt the closed one; the two texts swap on each
	 * toggle.
	 */
	private final String upTxt = "设置您的邮箱和密码，快速加入迷尚";
	private final String downTxt = "已经有迷尚帐号？立刻加入吧";

	private TextView regTxt;
	private LinearLayout regArea;
	private EditText regName;
	private EditText regMail;
	private EditText regPwd;
	private CheckBox regCheck;
	private TextView bindTxt;
	private LinearLayout bindArea;
	private EditText bindMail;
	private EditText bindPwd;
	private CheckBox bindCheck;

	private ImageButton submit;

	private HashMap<String, String> post;

	/**
	 * false means register mode and true means bind mode; submit reads it to pick the fields it
	 * sends.
	 */
	private boolean state = false;
	/**
	 * These three extras are sent with every submit, in both modes.
	 */
	private String access_token;
	private String access_token_secret;
	private String service_type;

	private String result;

	private String regname, regmail, regpwd;
	private String bindmail, bindpwd;

	@Override
	public void setContent() {
		setContentView(R.layout.bind);
	}

	@Override
	public void passData() {
		// The starting intent must carry extras, or getInfo is null and the next line throws.
		Bundle getInfo = getIntent().getExtras();
		access_token = getInfo.getString("access_token");
		access_token_secret = getInfo.getString("access_token_secret");
		service_type = getInfo.getString("service_type");
	}

	@Override
	public void findViews() {
		submit = (ImageButton) findViewById(R.id.submit);

		regTxt = (TextView) findViewById(R.id.regtxt);
		regArea = (LinearLayout) findViewById(R.id.regarea);
		regName = (EditText) findViewById(R.id.regname);
		regMail = (EditText) findViewById(R.id.regmail);
		regPwd = (EditText) findViewById(R.id.regpwd);
		regCheck = (CheckBox) findViewById(R.id.regcheck);
		bindTxt = (TextView) findViewById(R.id.bindtxt);
		bindArea = (LinearLayout) findViewById(R.id.bindarea);
		bindMail = (EditText) findViewById(R.id.bindmail);
		bindPwd = (EditText) findViewById(R.id.bindpwd);
		bindCheck = (CheckBox) findViewById(R.id.bindcheck);
	}

	@Override
	public void setListeners() {

		setBackButton(R.id.back);

		regCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked shows the password (text class with visible-password variation, 0x91);
				// unchecked masks it again (text class with password variation, 0x81).
				if (isChecked) {
					regPwd.setInputType(0x00000091);
				} else {
					regPwd.setInputType(0x00000081);
				}
			}
		});

		// Same show/mask switch as above, applied to the bind password.
		bindCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					bindPwd.setInputType(0x00000091);
				} else {
					bindPwd.setInputType(0x00000081);
				}
			}
		});

		bindTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For example, with state false (register showing), a tap hides the register area,
				// shows the bind area and sets state true.
				if (state) {
					regArea.setVisibility(View.VISIBLE);
					regTxt.setText(upTxt);
					bindArea.setVisibility(View.GONE);
					bindTxt.setText(downTxt);
					state = false;
				} else {
					regArea.setVisibility(View.GONE);
					regTxt.setText(downTxt);
					bindArea.setVisibility(View.VISIBLE);
					bindTxt.setText(upTxt);
					state = true;
				}
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A new map on every tap keeps fields from the other mode out of the request.
				post = new HashMap<String, String>();
				post.put("access_token", access_token);
				post.put("access_token_secret", access_token_secret);
				post.put("service_type", service_type);
				if (state) {
					bindmail = bindMail.getText().toString();
					bindpwd = bindPwd.getText().toString();
					post.put("type", "bind");
					post.put("bind_mail", bindmail);
					post.put("bind_pwd", bindpwd);
				} else {
					regname = regName.getText().toString();
					regmail = regMail.getText().toString();
					regpwd = regPwd.getText().toString();
					post.put("type", "register");
					post.put("reg_name", regname);
					post.put("reg_mail", regmail);
					post.put("reg_pwd", regpwd);
				}
				// The post runs on its own thread, so the screen stays live while it waits.
				new Thread() {
					public void run() {
						try {
							result = HttpConnect.httpPost(url, post);
							// An empty reply counts as a network error.
							if (Verify.isEmptyString(result)) {
								showToast(R.string.network_error);
							} else {
								JSONObject jdata = new JSONObject(result);
								// getBoolean throws if "state" is missing; that lands in the
								// JSONException catch below, so no message is shown.
								if (jdata.getBoolean("state")) {
									// The caller receives RESULT_OK before mfinish closes the
									// screen.
									Bind.this.setResult(RESULT_OK);
									Bind.this.mfinish();
								}
								showToast(jdata.getString("message"));
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
	}

	@Override
	public void init() {

	}

}
