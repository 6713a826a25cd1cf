/*
 * Re-checks a stored login against the server on a worker thread, using the email, password and
 * signature passed in the intent. A blank reply or any exception counts as a network failure, and
 * a reply whose state is false counts as a rejected login. Both cases go through fail, which marks
 * the user as logged out. fail then posts to a handler created on the main thread, which shows the
 * toast.
 */
package ssyx.MiShang.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.common.SPHelper;
import ssyx.MiShang.net.NetBean;
import ssyx.MiShang.net.NetUtils;
import ssyx.MiShang.util.Verify;

public class BackgroundAuth extends Service {
	private final String url = "login/";
	private String email,password,hash;
	private SPHelper spHelper;
	private Handler handler;
	
	@Override
	public void onCreate() {
		// Built in onCreate, so it is tied to the main thread: what 0 shows the network error
		// text, and what 1 shows the server's message carried in obj.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		spHelper = new SPHelper(getSharedPreferences("session", MODE_PRIVATE));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		email = intent.getStringExtra("email");
		password = intent.getStringExtra("pwd");
		hash = intent.getStringExtra("auth_signature");
		new Thread() {
			public void run() {
				NetBean<HttpPost> request = new NetBean<HttpPost>();// 建立网络连接请求
				request.makeParams("email", email);
				request.makeParams("pwd", password);
				request.makeParams("signature", hash);
				try {
					NetUtils.post(url, request);
					String result = request.getResult();// 获取返回数据
					if (Verify.isEmptyString(result)) {// 登录失败
						fail(0, "");
					} else {
						JSONObject jdata = new JSONObject(result);
						// A true state needs no action, so the current login is left as it is.
						if(!jdata.getBoolean("state")){
							fail(1, jdata.getString("message"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					fail(0, "");
				}finally{
					stopSelf();
				}
			}
		}.start();
		// A restart after the process was killed hands this intent back again, never null.
		return START_REDELIVER_INTENT;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Only a rejection (what 1) wipes the saved session preferences, while a network failure
	 * leaves them in place. For example, fail(1, "wrong password") toasts that text and clears the
	 * session, and fail(0, "") toasts network_error only.
	 */
	private void fail(int what,String msg){
		MS.isLogin = false;
		if(what == 1){
			handler.sendMessage(handler.obtainMessage(what, msg));
			spHelper.clear();
		}else{
			handler.sendEmptyMessage(0);
		}
	}

}
