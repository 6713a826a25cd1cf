/*
 * Shows a promotional screen where tapping either the image or the button records an analytics
 * event and then opens MS_WebView. The two listeners differ only in the event label, Act_pic or
 * Act_btn, and neither passes extras to the web view. setListeners depends on findViews having
 * filled img_act and btn_act first.
 */
package ssyx.MiShang.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;

import ssyx.MiShang.R;
import ssyx.MiShang.model.BaseActivity;

public class Act extends BaseActivity {
	private ImageView img_act;
	private ImageButton btn_act;
	private Bitmap ad_act;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycling is guarded, so a null or already recycled bitmap is skipped instead of being
		// recycled a second time.
		if(ad_act!=null&&!ad_act.isRecycled())
			ad_act.recycle();
	}

	@Override
	public void setContent() {
		setContentView(R.layout.act);
	}

	@Override
	public void passData() {		
	}

	@Override
	public void findViews() {
		img_act = (ImageView)findViewById(R.id.img_act);
		btn_act = (ImageButton)findViewById(R.id.btn_act);	
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.btn_msg_back);	//返回按钮
		img_act.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(Act.this, "Act", "Act_pic");		//友盟统计
				Intent intent = new Intent(Act.this,MS_WebView.class);
				
				startActivity(intent);
			}
			
		});
		btn_act.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(Act.this, "Act", "Act_btn");		//友盟统计
				Intent intent = new Intent(Act.this,MS_WebView.class);
				
				startActivity(intent);				
			}

		});
	}

	@Override
	public void init() {
		
	}
}
