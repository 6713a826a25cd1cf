/*
 * Pulls the current push data from the server on a worker thread. It stores the board id under
 * push_key and announces it with a BACKGROUND_DATA_DONE broadcast, then deals with the wallpaper
 * image. The image is fetched only when its URL differs from the last one saved or the file is
 * missing, and only when MS.netState is 0. Otherwise push_ready is set and the image is left for
 * later. Each run ends by stopping the service.
 */
package ssyx.MiShang.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.net.NetBean;
import ssyx.MiShang.net.NetUtils;
import ssyx.MiShang.util.SDCard;
import ssyx.MiShang.util.Verify;

public class DataDownloader extends Service{
	private SharedPreferences push_data;
	private final String url = "push_data/";
	
	@Override
	public void onCreate() {
		push_data = getSharedPreferences("push_data", MODE_PRIVATE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("Mishang", "=========== Downloader start ============");
		new Thread(){
			@Override
			public void run() {
				try {
					NetBean<HttpGet> request = new NetBean<HttpGet>();
					NetUtils.get(url, request);
					String result = request.getResult();
					// An empty reply ends the run before anything is stored or broadcast.
					if(Verify.isEmptyString(result)) return;
					JSONObject jdata = new JSONObject(result);
					
					String board_id = jdata.getString("board_id");
					push_data.edit().putString("push_key", board_id).commit();
					sendBroadcast(new Intent("com.mishang.action.BACKGROUND_DATA_DONE"));
					
					String path = jdata.getString("img_url");
					String pre_path = push_data.getString("wall_paper", "");
					String dir = SDCard.getPath("temp");
					
					// Without a temp directory on the card the board id is still saved, but the
					// image step is skipped.
					if(dir == null) return;
					// The image is kept under the name NetUtils.download saves it as, so an unchanged
					// URL whose file is present is not fetched again.
					File file = new File(dir + Verify.MD5("tempwallpaperimg") + ".msh");
					if(path.equals(pre_path) && file.exists()) return;
					else if(MS.netState == 0){
						NetUtils.download(path, "temp");
						// The URL is recorded only after download returns without an IOException,
						// so after a failed fetch the next run still sees a changed URL and tries
						// again.
						push_data.edit().putString("wall_paper", path).commit();
						sendBroadcast(new Intent("com.mishang.action.BACKGROUND_IMAGE_DONE"));
					}else{
						push_data.edit().putBoolean("push_ready", true).commit();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally{
					stopSelf();
				}
			}
		}.start();
		// The intent is never read, so a sticky restart that passes null runs the same as any
		// other start.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.v("Mishang", "=========== Downloader stop ============");
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
