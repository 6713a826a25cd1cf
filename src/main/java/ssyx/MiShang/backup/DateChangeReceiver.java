/*
 * Sets push_ready in the push_data preferences on any broadcast; NetStateReceiver consumes that
 * flag once.
 */
package ssyx.MiShang.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DateChangeReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences("push_data", Context.MODE_PRIVATE).edit().putBoolean("push_ready", true).commit();
	}

}
