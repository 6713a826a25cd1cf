/*
 * On each broadcast, reads the active network and sets MS.netState to -1 when there is none or it
 * is unavailable, and to 0 on Wi-Fi. On any other type it sets 1, or 0 when the session preference
 * auto_netstate (default true) is off. Only on a non-Wi-Fi network does it start the
 * BACKGROUND_DATA service, and only if DateChangeReceiver has set push_ready.
 */
package ssyx.MiShang.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ssyx.MiShang.MS;

public class NetStateReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectManager =
				(ConnectivityManager) context.getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo =
				connectManager.getActiveNetworkInfo();
		if(networkinfo == null || !networkinfo.isAvailable()){
			MS.netState = -1;
		}else{
			if(networkinfo.getType() == ConnectivityManager.TYPE_WIFI){
				MS.netState = 0;
			}else{
				if(context.getSharedPreferences("session", Context.MODE_PRIVATE).getBoolean("auto_netstate", true)){
					MS.netState = 1;
				}else{
					MS.netState = 0;
				}
				SharedPreferences push_data = context.getSharedPreferences("push_data", Context.MODE_PRIVATE);
				if(push_data.getBoolean("push_ready", false)){
					context.startService(new Intent("com.mishang.service.BACKGROUND_DATA"));
					// Clearing the flag right after the start means one data-service start per
					// push_ready set, however many network changes follow.
					push_data.edit().putBoolean("push_ready", false).commit();
				}
			}
		}
	}

}
