/*
 * Adapts the raw-string callback into success or fail by parsing the response as JSON and reading
 * its boolean "state". Because resultDeal arrives on the worker thread, this class posts success
 * and fail to the handler itself. networkError and finallyDo arrive already posted, so they are
 * forwarded directly.
 */
package ssyx.MiShang.net;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.R;

public class BaseConnectTaskManager extends BaseConnectManager {
	
	public interface ConnectInfoDealer {
		abstract void success(String data);
		abstract void fail(String retstring);
		abstract void networkError();
		abstract void finallyDo();
	}
	
	private class ConnectTask implements BaseConnectInfoDealer {
		
		private ConnectInfoDealer dealer;
		private boolean show_msg;
		
		public ConnectTask(ConnectInfoDealer dealer, boolean show_msg) {
			this.dealer = dealer; 
			this.show_msg = show_msg;
		}
		
		@Override
		public void networkError() {
			if(dealer != null) dealer.networkError();
		}

		@Override
		public void resultDeal(String result) {
			try {
				final JSONObject jdata = new JSONObject(result);
				// A missing or non-boolean "state" throws JSONException, which ends in the catch
				// below and yields fail with the json error text.
				if (jdata.getBoolean("state")) {
					if (dealer != null)
						handler.post(new Runnable() {
							public void run() {
								dealer.success(jdata.toString());
							}
						});
				} else if (dealer != null)
					handler.post(new Runnable() {
						public void run() {
							// A false state passes an empty string, so a receiver can tell it
							// apart from the parse-error message.
							dealer.fail("");
						}
					});
				// This runs after success or fail is posted; a missing "message" key throws into
				// the catch, so a fail is posted as well.
				if (show_msg)showToast(jdata.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
				if (dealer != null)
					handler.post(new Runnable() {
						public void run() {
							dealer.fail(context.getString(R.string.json_error_task));
						}
					});
			}
		}

		@Override
		public void finallyDo() {
			if(dealer != null) dealer.finallyDo();
		}
	}
	
	public BaseConnectTaskManager(Context context) {
		super(context);
	}
	
	public void connectTask(String url, Map<String, String> post,
	            ConnectInfoDealer dealer, boolean show_msg) {
		doConnect(url, post, new ConnectTask(dealer, show_msg));
	}
	
	public void connectTask(String url, Map<String, String> post,
			ConnectInfoDealer dealer) {
		// Without the flag, no server message is shown.
		connectTask(url, post, dealer, false);
	}
	
}
