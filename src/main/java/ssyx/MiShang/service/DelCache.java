/*
 * Empties the app's cache folder on the card as soon as the service is created, showing a toast
 * and a notification while it runs. The deleting thread reports through handler h: message 0 shows
 * the start toast and notification. Message 1 shows the end toast, removes the notification and
 * stops the service. The work begins in onCreate, so a start request sent while the service is
 * already running does not repeat it.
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

import java.io.File;

import ssyx.MiShang.HomePage;
import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.util.SDCard;

public class DelCache extends Service {
	private NotificationManager nm;
	private final int NID = MS.nid.delcache;
	private Handler h;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		h = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					Toast.makeText(getApplicationContext(), R.string.del_cache_start, Toast.LENGTH_SHORT).show();
					showNotification(R.drawable.icon, "清理缓存", 0, "正在清理缓存");
					break;
				case 1:
					Toast.makeText(getApplicationContext(), R.string.del_cache_end, Toast.LENGTH_SHORT).show();
					nm.cancel(NID);
					stopSelf();
					break;
				}
			}
		};
		new Thread(){
			@Override
			public void run() {
				File dir = new File(SDCard.getRoot() + "/Mishang/Cache");
				Log.i("Mishang", "======= Start Del Cache ==========");
				h.sendEmptyMessage(0);
				// A missing folder, or a path that is not a directory, skips deletion but still
				// sends message 1 so the service stops.
				if (dir.isDirectory()) {
					String[] children = dir.list();
					for(int i=0; i<children.length; i++){
						// Only the folder's direct children are removed; a subfolder that still
						// holds entries stays, since File.delete does not remove non-empty
						// directories.
						new File(dir, children[i]).delete();
					}
				}
				h.sendEmptyMessage(1);
			}
		}.start();
	}
	
	@Override
	public void onDestroy() {
		Log.i("Mishang", "======== Finish Delete Cache =======");
	}
	
	public void showNotification(int icon,String tickertext,int progress,String content){
		Notification notification = new Notification(icon, tickertext, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notification);
		contentView.setImageViewResource(R.id.img, icon);
		contentView.setTextViewText(R.id.tv, content);
		// The bar is indeterminate, so the progress value passed in is not drawn as a fill.
		contentView.setProgressBar(R.id.pb, 100, progress, true);
		notification.contentView = contentView;
		// Tapping the notification opens HomePage.
		PendingIntent pt = PendingIntent.getActivity(this, 0, new Intent(this,HomePage.class), 0);
		notification.contentIntent = pt;
		nm.notify(NID, notification);
	}

}
