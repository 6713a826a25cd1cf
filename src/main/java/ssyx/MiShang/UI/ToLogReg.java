/*
 * Gate screen for users who aren't logged in, offering register and login. Both buttons start
 * their screen for a result with request code 1. When a started screen returns RESULT_OK with code
 * 1 or 3, this screen finishes, so the caller is shown again.
 */
package ssyx.MiShang.UI;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import ssyx.MiShang.R;
import ssyx.MiShang.model.BaseActivity;

public class ToLogReg extends BaseActivity {

	private ImageButton btn_reg;
	private ImageButton btn_log;
	
	@Override
	public void setContent() {
		setContentView(R.layout.tologreg);
	}

	@Override
	public void passData() {

	}

	@Override
	public void findViews() {
		btn_reg=(ImageButton)findViewById(R.id.btn_regnow);
		btn_log=(ImageButton)findViewById(R.id.btn_lognow);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.btn_back);
		btn_reg.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i=new Intent(ToLogReg.this,Register.class);
				mStartActivityForResult(i, 1);
			}
			
		});
		btn_log.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i=new Intent(ToLogReg.this,Login.class);
				mStartActivityForResult(i, 1);
			}
			
		});
	}

	@Override
	public void init() {

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and any other request codes leave this screen open.
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case 1:
			case 3:
				finish();
				break;
			}
		}
	}

}
