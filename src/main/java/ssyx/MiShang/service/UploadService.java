/*
 * Uploads one picture with its form fields as soon as the service is created. It takes the
 * parameter map left on the application object and clears it there, so the map is used only once.
 * The upload thread drives the UI through handler h: 0 shows the uploading toast and notification,
 * and 2 and 3 report a blank reply or the server's message. 1 reports failure and stops the
 * service, and 4 removes the notification and stops the service.
 */
package ssyx.MiShang.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.HomePage;
import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.mishang;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.Verify;

public class UploadService extends Service {
	private Handler h;
	private Map<String, String> postParams;
	private final String upload_url = "upload_pin/";
	private final int NID = MS.nid.upload;
	private NotificationManager nm;
	
	@Override
	public void onCreate() {
		h = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					Toast.makeText(getApplicationContext(), R.string.uploading, Toast.LENGTH_SHORT).show();
					// nm is first assigned here, and message 4 cancels through it. It works
					// because the thread sends 0 before any 4.
					nm = (NotificationManager) UploadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
					showNotification(R.drawable.icon, "正在上传图片", "迷尚", "正在上传图片");
					break;
				case 1:
					Toast.makeText(getApplicationContext(), R.string.upload_fail, Toast.LENGTH_SHORT).show();
					stopSelf();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case 4:
					nm.cancel(NID);
					stopSelf();
					break;
				}
			}
		};
		// The cast assumes the stored map holds string pairs, with the local file location under
		// the key path.
		postParams = (Map<String, String>) ((mishang)getApplication()).getMap();
		((mishang)getApplication()).setMap(null);
		new Thread(){
			public void run() {
				Log.i("Mishang", "============start upload service ============");
				if(postParams != null){
					h.sendEmptyMessage(0);
					try {
						// The file named by the path entry is sent under the field name img, along
						// with the map's fields.
						String result = HttpConnect.UploadFile(upload_url, postParams,"img",postParams.get("path"));
						if(Verify.isEmptyString(result)){
							h.sendEmptyMessage(2);
						}else{
							JSONObject jdata = new JSONObject(result);
							String message = jdata.getString("message");
							h.sendMessage(h.obtainMessage(3, message));
						}
					} catch (IOException e) {
						e.printStackTrace();
						h.sendEmptyMessage(1);
					} catch (JSONException e) {
						e.printStackTrace();
						h.sendEmptyMessage(1);
					}finally{
						// Sent after every outcome of an attempt, including after 1 on an
						// exception, so the notification is removed each time an upload was tried.
						h.sendEmptyMessage(4);
					}
				}else{
					// With no map there is nothing to upload, so 1 stops the service and 0 is
					// never sent, which means the notification is never shown.
					h.sendEmptyMessage(1);
				}
			};
		}.start();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		Log.i("Mishang", "================ Upload Finish ==============");
	}
	
	public void showNotification(int icon,String tickertext,String title,String content){
		Notification notification = new Notification(icon, tickertext, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notification);
		contentView.setImageViewResource(R.id.img, icon);
		contentView.setTextViewText(R.id.tv, content);
		// The bar is indeterminate, with 0 as its value, since no upload progress is fed back to
		// it.
		contentView.setProgressBar(R.id.pb, 100, 0, true);
		notification.contentView = contentView;
		PendingIntent pt = PendingIntent.getActivity(this, 0, new Intent(this,HomePage.class), 0);
		notification.contentIntent = pt;
		nm.notify(NID, notification);
	}

}
