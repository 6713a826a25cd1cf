/*
 * Shows a picked avatar bitmap and uploads it when OK is tapped. The bitmap comes from the intent
 * extra "data" and is sent with the user id as the file field "avatar" to avatar_set/ on a
 * background thread. When the server reports a true state, the returned img_url and the bitmap are
 * stored in the application, and the screen returns result 3 and finishes. Whenever the server
 * replies, its message is shown as a toast.
 */
package ssyx.MiShang.UI;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.common.UserInfo;
import ssyx.MiShang.mishang;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.Verify;

public class AvatarUpload extends BaseActivity {
	private final String url="avatar_set/";	
	private Bitmap img;
	public AvatarUpload(){}
	
	@Override
	public void setContent() {
		setContentView(R.layout.avatar_upload);		
	}

	@Override
	public void passData() {
		// A launching intent without extras makes getExtras return null, and this line then
		// throws.
		img=(Bitmap)getIntent().getExtras().getParcelable("data");		
	}

	@Override
	public void findViews() {
		
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.cancel);
		((Button)findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// TASK_DIALOG is dismissed in the thread's finally on every outcome.
				AvatarUpload.this.mShowDialog(TASK_DIALOG);
				new Thread(){
					@Override
					public void run() {
						try {
							Map<String, String> post = new HashMap<String, String>();
							post.put("user_id", MS.userId);
							String result = HttpConnect.UploadFile(url,
									post, "avatar", "*.jpg", img);
							if (!Verify.isEmptyString(result)) {
								JSONObject jdata = new JSONObject(result);
								if (jdata.getBoolean("state")) {
									MS.avatarChanged = true;
									((mishang) AvatarUpload.this.getApplication()).setUserInfo(UserInfo.avatar_path, jdata.getString("img_url"));
									((mishang) AvatarUpload.this.getApplication()).setAvatar(img);
									AvatarUpload.this.setResult(3); // 成功 
									AvatarUpload.this.mfinish();
								} 
								// The server's message is toasted whether state was true or false.
								AvatarUpload.this.showToast(jdata.getString("message"));
							}else AvatarUpload.this.showToast(R.string.network_error);
						} catch (IOException ie) {
							ie.printStackTrace();
							AvatarUpload.this.showToast(R.string.network_error);
						} catch (JSONException je) {
							je.printStackTrace();
							// A reply that is not valid JSON shows the same network error text as
							// a failed connection.
							AvatarUpload.this.showToast(R.string.network_error);
						}finally{
							AvatarUpload.this.mDismissDialog(TASK_DIALOG);
						}
					}
				}.start();
			}
		});
	}

	@Override
	public void init() {
		((ImageView)findViewById(R.id.img_pick)).setImageBitmap(img);
	}

	
}
