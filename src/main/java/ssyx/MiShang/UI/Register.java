/*
 * Registers a new account from an email, name and password form. Text watchers check the email and
 * both password fields as they change, keeping a check flag for each field and marking a wrong
 * field with an alert background. The name is checked only when the submit button is pressed. When
 * all four flags hold, a thread posts the form to "register/". On a true "state" it records the
 * session in MS and the application, stores the credentials and a hash in shared preferences, and
 * finishes with RESULT_OK. init fills the email field from the device accounts.
 */
package ssyx.MiShang.UI;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.common.UserInfo;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.Verify;

public class Register extends BaseActivity {

	private final String url = "register/";
	private ImageButton btn_ok;
	private LinearLayout Layout_mailEdit;
	private LinearLayout Layout_nameEdit;
	private LinearLayout Layout_pwdEdit;
	private LinearLayout Layout_pwdConfirm;
	private AutoCompleteTextView mailEdit;
	private EditText nameEdit;
	private EditText pwdEdit;
	private EditText pwdConfirm;
	private String strEmail;
	private String strName;
	private String strPwd;
	private String strPwdConfirm;
	/**
	 * Five suggestions for the email dropdown, one for each common mail domain, rebuilt on every
	 * change while no '@' has been typed.
	 */
	private String[] autoStrs;
	private String iText;
	/**
	 * Set by the watchers below and by the submit click; submission needs all four to be true.
	 */
	private Boolean check_email = false;
	private Boolean check_name = false;
	private Boolean check_pwd = false;
	private Boolean check_pwd_confirm = false;
	
	@Override
	public void passData() {}

	@Override
	public void findViews() {
		btn_ok = (ImageButton) findViewById(R.id.btn_ok);
		Layout_mailEdit = (LinearLayout) findViewById(R.id.layout_mailEdit);
		Layout_nameEdit = (LinearLayout) findViewById(R.id.layout_nameEdit);
		Layout_pwdEdit = (LinearLayout) findViewById(R.id.layout_pwdEdit);
		Layout_pwdConfirm = (LinearLayout) findViewById(R.id.layout_pwdConfirm);
		mailEdit = (AutoCompleteTextView) findViewById(R.id.mailEdit);
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		pwdEdit = (EditText) findViewById(R.id.pwdEdit);
		pwdConfirm = (EditText) findViewById(R.id.pwdConfirm);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.backWard);
		// No suggestion until the address is typed without its domain.
		autoStrs = new String[] { "", "", "", "", "" };
		mailEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				iText = mailEdit.getText().toString();
				// Matches only text with no '@'. Typing "abc" offers "abc" with each domain
				// appended, while "abc@" keeps the suggestions made for "abc".
				Pattern p = Pattern.compile("^([^@]*)$");
				Matcher m = p.matcher(iText);
				if(m.find()) {
					autoStrs[0] = iText + "@qq.com";
					autoStrs[1] = iText + "@163.com";
					autoStrs[4] = iText + "@gmail.com";
					autoStrs[3] = iText + "@sina.com";
					autoStrs[2] = iText + "@126.com";
				}
				strEmail = mailEdit.getText().toString();
				if (Verify.isValidEmail(strEmail)) {
					Layout_mailEdit.setBackgroundDrawable(null);
					check_email = true;
				} else {
					Layout_mailEdit.setBackgroundResource(R.drawable.wrongalart);
					check_email = false;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// A new adapter is set after every edit so the dropdown reads the array as it was
				// just rewritten.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						Register.this,
						android.R.layout.simple_dropdown_item_1line,autoStrs);
				mailEdit.setAdapter(adapter);
			}
		});
		nameEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Layout_nameEdit.setBackgroundDrawable(null);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		pwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				strPwd = pwdEdit.getText().toString();
				// A length of 6 to 20 inclusive passes: 5 characters fails, 20 passes and 21
				// fails.
				if ((strPwd.length() >= 6) && (strPwd.length() <= 20)) {
					Layout_pwdEdit.setBackgroundDrawable(null);
					check_pwd = true;
				} else {
					Layout_pwdEdit.setBackgroundResource(R.drawable.wrongalart);
					check_pwd = false;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		pwdConfirm.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				strPwdConfirm = pwdConfirm.getText().toString();
				// Compared with strPwd as it stood when this field last changed, so editing the
				// password later does not update this flag. If the password was never typed,
				// strPwd is null and this check fails.
				if (strPwdConfirm.equals(strPwd)) {
					Layout_pwdConfirm.setBackgroundDrawable(null);
					check_pwd_confirm = true;
				} else {
					Layout_pwdConfirm.setBackgroundResource(R.drawable.wrongalart);
					check_pwd_confirm = false;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(Register.this,"Register");
				strName = nameEdit.getText().toString();
				// The name is checked only here, so its flag is fresh on every submit; its alert
				// is cleared as soon as the field is edited.
				check_name = Verify.isValidName(strName);
				if(!check_name){
					Layout_nameEdit.setBackgroundResource(R.drawable.wrongalart);
					Toast.makeText(getApplicationContext(), 
									R.string.name_form, 
									Toast.LENGTH_SHORT).show();
				}
				// If any flag is false, nothing is sent. The email and password flags change only
				// when their field is edited, so an untouched field keeps its flag false.
				if (check_email && check_name && check_pwd && check_pwd_confirm) {
					Map<String, String> postParam = new HashMap<String, String>();
					postParam.put("email", strEmail);
					postParam.put("username", strName);
					postParam.put("password", strPwd);
					// The post runs on its own thread, so the screen stays live while it waits.
					new Thread() {
						public void run() {
							try {
								String result = HttpConnect
										.httpPost(url, postParam);
								// An empty reply is treated as a network failure, before any JSON
								// parsing.
								if(Verify.isEmptyString(result)) {
									showToast(R.string.network_error);
								} else {
									JSONObject jdata = new JSONObject(result);
									// On success, the user id from the reply becomes the session
									// id in MS and the application before anything is stored.
									if (jdata.getBoolean("state")) {
										MS.isLogin = true;
										MS.isRegister = true;
										showToast("恭喜您,\"" + strName + "\"！注册成功！");
										MS.userId = jdata.getString("user_id");
										getMSApplication().setUserId(MS.userId);
										getMSApplication().setUserInfo(UserInfo.name, strName);
										// spHelper is prepared before the stores below use it.
										initSPHelper();
										spHelper.store("key", MS.userId);
										spHelper.store("m_user_email", strEmail);
										spHelper.store("m_user_pwd", strPwd);
										// The stored hash is the MD5 of the email, password and
										// user id joined in that order.
										spHelper.store("hash", Verify.MD5(strEmail + strPwd + MS.userId));
										spHelper.store("m_user_name", strName);
										setResult(RESULT_OK);
										mfinish();
										
									}
									// The server's message is shown on both outcomes, after the
									// success toast when registration went through.
									showToast(jdata.getString("message"));
								}
							} catch (IOException e) {
								e.printStackTrace();
								showToast(R.string.network_error);
							} catch (JSONException e) {
								e.printStackTrace();
								showToast(R.string.json_error_load);
							}
						}
					}.start();
				}
			}
		});
	}

	@Override
	public void init() {
		mailEdit.setText(getMail());
	}
	
	/**
	 * Returns the first device account name that passes the email check, or null when none does.
	 */
	private String getMail() {
		Account[] accounts = AccountManager.get(this).getAccounts();
		String possibleEmail = null;

		for (Account account : accounts) {
		   if (Verify.isValidEmail(account.name)) {
		       possibleEmail = account.name;
		       break;
		   }
		}
		return possibleEmail;
	}

	@Override
	public void setContent() {
		setContentView(R.layout.register);
		MobclickAgent.onError(this);
	}
}
