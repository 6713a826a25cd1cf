/*
 * Polls the server for the unread message count every two minutes while the service is bound.
 * onBind puts the user id in the shared post map and starts the polling thread. onDestroy stops
 * that thread by clearing its flag and interrupting its sleep. Each poll also sends the
 * application's last_pin value when one is set. On a reply whose state is true it updates
 * MS.msg_num and MS.hasNewFeed. It then raises a notification for unread messages and broadcasts
 * when there are unread messages or a new feed.
 */
package ssyx.MiShang.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.MS_Message;
import ssyx.MiShang.mishang;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.Verify;

public class NotificationService extends Service {
	private NotificationManager nm;
	private GetNotificationCountThread service_task;
	/**
	 * One request body is reused by every poll: user_id is set once at bind, and last_pin is
	 * overwritten on each round where it exists.
	 */
	private HashMap<String, String> post;
	
	private final int NID = MS.nid.msg;
	private final long TIME_FREQUENCY = 120000;//2分钟
	private final String url = "notification_count/";
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("Mishang", "============ Notification Service Start ===========");
		nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		post = new HashMap<String, String>();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		post.put("user_id", MS.userId);
		// No binder is handed back; binding serves only to start the polling thread.
		service_task = new GetNotificationCountThread();
		service_task.start();
		return null;
	}
	@Override
	public void onDestroy() {
		service_task.over();
		Log.v("Mishang", "============ Notification Service Stop ===========");
		super.onDestroy();
	}
	
	private void showNotification(int num){
		Notification notification = new Notification(R.drawable.icon, "您有"+ num +"条未读消息", System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		PendingIntent pt = PendingIntent.getActivity(this, 0, new Intent(this,MS_Message.class), 0);
		notification.setLatestEventInfo(this, "迷尚", "您有" + num +"条未读消息", pt);
		nm.notify(NID, notification);
	}
	
	private class GetNotificationCountThread extends Thread{
		/**
		 * Cleared by over() so the loop does not start another round.
		 */
		private boolean isAlive;
		@Override
		public void run() {
			isAlive = true;
			while (isAlive) {
				if(isAlive){
					if(((mishang)getApplication()).getTempValue("last_pin") != null){
						String first_pin = (String) ((mishang)getApplication()).getTempValue("last_pin");
						post.put("last_pin", first_pin);
					}
					try {
						String result = HttpConnect.httpPost(url, post);
						if(!Verify.isEmptyString(result)){
							JSONObject jdata = new JSONObject(result);
							if(jdata.getBoolean("state")){
								MS.msg_num = jdata.getInt("notification_count");
								// A reply without has_new_feed counts as no new feed.
								MS.hasNewFeed = jdata.has("has_new_feed") ? jdata.getBoolean("has_new_feed") : false;
								// For example, notification_count 3 raises a notification reading
								// 3 unread messages, while count 0 with has_new_feed true only
								// sends the broadcast.
								if(MS.msg_num > 0) showNotification(MS.msg_num);
								if(MS.msg_num > 0 || MS.hasNewFeed){
									sendBroadcast(new Intent("com.mishang.service.NOTIFICATION_AND_NEW_FEED"));
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				try {
					sleep(TIME_FREQUENCY);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// over() interrupts this sleep, and breaking here ends the thread at once
					// instead of waiting out the two minutes.
					break;
				}
			}
		}
		public void over(){
			isAlive = false;
			interrupt();
		}
	}

}
