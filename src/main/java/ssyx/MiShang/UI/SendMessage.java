/*
 * Lets the user write a private message to one recipient whose id and name come from the intent
 * extras, showing the name and an optional quoted text. The send button passes the typed content
 * to MSMessenger and closes the screen once sending succeeds.
 */
package ssyx.MiShang.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ssyx.MiShang.R;
import ssyx.MiShang.common.MSMessenger;
import ssyx.MiShang.common.OperationUtil;
import ssyx.MiShang.model.BaseActivity;

public class SendMessage extends BaseActivity {
	
	private EditText edt_content;
	private ImageButton btn_send;
	private TextView txtName,txtMsg;
	
	private String toId, toName;
	private String content,getmsg;
	
	private MSMessenger messenger;

	@Override
	public void setContent() {
		setContentView(R.layout.p_message_send);
	}

	@Override
	public void passData() {
		// The extras must be present; a missing "body" shows as empty text.
		Bundle getInfo = getIntent().getExtras();
		toId = getInfo.getString("toId");
		toName = getInfo.getString("toName");
		if (getInfo.containsKey("body"))
		  getmsg = getInfo.getString("body");
		else 
		  getmsg = "";
	}

	@Override
	public void findViews() {
		txtName = (TextView)findViewById(R.id.toname);
		edt_content = (EditText) findViewById(R.id.edt_content);
		btn_send = (ImageButton) findViewById(R.id.btn_ok);
		txtMsg = (TextView)findViewById(R.id.getmsg);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.btn_back);
		btn_send.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				// One messenger is created on the first send and reused for later taps.
				if (messenger == null)
					messenger = new MSMessenger(SendMessage.this);
				content = edt_content.getText().toString();
				messenger.sendPrivateMessage(toId, content,
						new OperationUtil.OperationCallback() {
							public void onSucceed() {
								mfinish();
							}
							// On failure the screen stays open with the typed text still in place.
							public void onFail() {
							}
						});
			}
		});
	}

	@Override
	public void init() {
		txtName.setText(toName);
		txtMsg.setText(getmsg);
	}

}
