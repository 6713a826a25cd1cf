/*
 * Email and password sign-in screen. While the typed address has no '@', five suggestions with
 * common mail domains feed the field's dropdown. The OK button checks both fields, then hands the
 * credentials to AuthManager. Its dealer reports network errors or failure by toast; on success it
 * sets RESULT_OK and finishes, first setting four MS flags when the "Edit" extra was true. The
 * forget-password link leads through EDIT_DIALOG to resetPassword, and a successful reset shows
 * NOTICE_DIALOG quoting the address.
 */
package ssyx.MiShang.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.common.AuthManager;
import ssyx.MiShang.common.MSMessenger;
import ssyx.MiShang.common.OperationUtil;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.net.BaseConnectTaskManager;
import ssyx.MiShang.util.Verify;

public class Login extends BaseActivity{
	private AutoCompleteTextView edt_email;
	private EditText edt_pwd;
	private ImageButton btn_ok;
	private TextView forget,feedback;
	/**
	 * Five fixed slots rebuilt as text is typed; before any typing every entry is null.
	 */
	private String[] autoStrs;
	/**
	 * iText is the latest email text; reset_email holds the address typed into the reset dialog.
	 */
	private String iText,reset_email;
	private MSMessenger messenger;
	/**
	 * Created in init, so the OK button needs init to have run before it is pressed.
	 */
	private AuthManager authManager;
	/**
	 * Comes from the "Edit" extra and decides whether a successful login sets the reload flags.
	 */
	private boolean changeAccount=false;

	@Override
	public void setContent() {
		setContentView(R.layout.login);
		MobclickAgent.onError(this);
	}

	@Override
	public void passData() {
		changeAccount = getIntent().getBooleanExtra("Edit", false);
	}
	
	@Override
	public void findViews() {
		edt_email = (AutoCompleteTextView) findViewById(R.id.edt_email);
		edt_pwd = (EditText) findViewById(R.id.edt_pwd);
		btn_ok = (ImageButton) findViewById(R.id.btn_ok);
		forget = (TextView) findViewById(R.id.forget);
		feedback=(TextView)findViewById(R.id.feedback);
	}
	
	@Override
	public void setListeners() {
		setBackButton(R.id.btn_back);
		autoStrs = new String[5];
		edt_email.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				iText = edt_email.getText().toString();
				// Offer common mail domains while no '@' has been typed
				Pattern p = Pattern.compile("^([^@]*)$");
				Matcher m = p.matcher(iText);
				if (m.find()) {
					// Slot order sets the dropdown order: qq, 163, 126, sina, gmail.
					autoStrs[0] ="" + iText + "@qq.com";
					autoStrs[1] ="" + iText + "@163.com";
					autoStrs[4] ="" + iText + "@gmail.com";
					autoStrs[3] ="" + iText + "@sina.com";
					autoStrs[2] ="" + iText + "@126.com";
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// afterTextChanged runs after onTextChanged, so this adapter holds the suggestions
				// just computed.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(Login.this, android.R.layout.simple_dropdown_item_1line, autoStrs);
				edt_email.setAdapter(adapter);
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String email = edt_email.getText().toString();
				String pwd = edt_pwd.getText().toString();
				// Emptiness is checked before format. Only input that passes both shows TASK_DIALOG
				// and sends the login.
				if (Verify.isEmptyString(email) || Verify.isEmptyString(pwd)) {
					showToast("邮箱或密码不能为空");
				} else if (!Verify.isValidEmail(email)) {
					showToast("错误的邮箱格式");
				} else {
					// TASK_DIALOG is dismissed in finallyDo, whatever the login result.
					mShowDialog(TASK_DIALOG);
					authManager.login(email, pwd);
				}
			}
		});
		forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// EDIT_DIALOG asks for the address to send the reset to.
				showDialog(EDIT_DIALOG);

			}
		});
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UMFeedbackService.openUmengFeedbackSDK(Login.this);
			}
		});
	}
	
	@Override
	public void init() {
		authManager=new AuthManager(this);
		authManager.setAuthInfoDealer(new BaseConnectTaskManager.ConnectInfoDealer(){

			@Override
			public void networkError() {
				showToast(R.string.network_error);
			}

			@Override
			public void fail(String msg) {
				showToast(R.string.login_fail);
				
			}

			@Override
			public void success(String user) {
				// The four flags are set only when this screen was opened to change account.
				if(changeAccount){
					MS.isRelogin=true;
					MS.isReloadBoards=true;
					MS.isReloadLikes=true;
					MS.isReloadPins=true;
				}
				// The name returned by the login is shown in quotes after the success message.
				showToast(getString(R.string.login_success)+"\""+user+"\"");
				// RESULT_OK tells the starting activity that login succeeded before this screen
				// closes.
				setResult(RESULT_OK);
				mfinish();
			}

			@Override
			public void finallyDo() {
				mDismissDialog(TASK_DIALOG);
			}});
		// Both links are underlined through HTML markup.
		forget.setText(Html.fromHtml("<u>找回密码</u>"));
		feedback.setText(Html.fromHtml("<u>用户反馈</u>"));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// A fresh builder per created dialog; an id that matches no case yields an empty dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		// EDIT_DIALOG and NOTICE_DIALOG must match the showDialog calls in this class.
		case EDIT_DIALOG:
			builder.setTitle("找回密码");
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater
							.inflate(R.layout.reset_pwd_dialog, null);
			final EditText et = (EditText) dialogView.findViewById(R.id.edit);
			builder.setView(dialogView);
			builder.setPositiveButton(R.string.dialog_positive,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stored in a field because NOTICE_DIALOG quotes this address in its
							// message.
							reset_email = et.getText().toString();
							resetPassword();
						}
					}).setNegativeButton(R.string.dialog_nagtive, null);
			break;
		case NOTICE_DIALOG:
			builder.setTitle("您的密码已经被重置")
					.setMessage(
							"新密码已经发到 "+reset_email+". 几分钟后如果没有收到，请联系我们 service@support.example。")
					.setPositiveButton(R.string.dialog_positive, null);
			break;
		}
		return builder.create();
	}
	
	private void resetPassword() {
		// Emptiness is checked before format, and only an address that passes both is sent.
		if(Verify.isEmptyString(reset_email)){
			showToast("邮箱不能为空");
		}else if(Verify.isValidEmail(reset_email)){
			// Created on the first valid reset request and reused for later ones.
			if(messenger==null)
				messenger=new MSMessenger(this);
			messenger.resetPassword(reset_email, new OperationUtil.OperationCallback(){

				@Override
				public void onSucceed() {
					// NOTICE_DIALOG confirms the reset to the address just entered.
					removeDialog(NOTICE_DIALOG);
					showDialog(NOTICE_DIALOG);
				}

				@Override
				public void onFail() {
					// A failed reset only shows a toast, and NOTICE_DIALOG is not shown.
					showToast("操作失败");	
				}
				
			});
		}else{
			showToast("邮箱格式错误");
		}
	}

}
