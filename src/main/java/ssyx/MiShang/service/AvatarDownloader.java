/*
 * Fetches an avatar image in the background and hands the decoded bitmap to the application
 * object, then stops itself. Each start command reads the path from its intent and spawns a worker
 * thread, then returns at once.
 */
package ssyx.MiShang.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import java.io.IOException;

import ssyx.MiShang.mishang;
import ssyx.MiShang.net.HttpConnect;

public class AvatarDownloader extends Service {
	String avatar_path;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		avatar_path = intent.getStringExtra("avatar_path");
		new Thread(){
			@Override
			public void run() {
				try {
					Bitmap bmp = HttpConnect.cacheFile(avatar_path);
					((mishang)getApplication()).setAvatar(bmp);
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// Runs whether or not the fetch succeeded, so a failed download still ends the
					// service.
					stopSelf();
				}
			}
		}.start();
		// A restart after the process was killed hands this intent back again, never null.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
