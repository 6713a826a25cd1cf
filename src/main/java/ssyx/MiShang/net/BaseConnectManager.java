/*
 * Runs an HTTP POST on a new background thread for each call and reports the outcome to an
 * optional callback object. The thread calls HttpConnect.httpPost. An empty result or an
 * IOException posts networkError to the Handler, while a non-empty result calls resultDeal
 * directly on the worker thread. finallyDo is always posted last. The Handler is created in the
 * constructor, so it binds to the Looper of the constructing thread, and that thread must have
 * one.
 */
package ssyx.MiShang.net;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.Map;

import ssyx.MiShang.common.ToastHandler;
import ssyx.MiShang.util.Verify;

public class BaseConnectManager {
	
	protected Context context;
	protected android.os.Handler handler;
	
	public BaseConnectManager(Context context) {
		this.context = context;
		handler = new Handler();
	}
	
	public interface BaseConnectInfoDealer {
		abstract void resultDeal(String result);
		abstract void networkError();
		abstract void finallyDo();
	}
	
	public void doConnect(String url, Map<String, String> post,
	            BaseConnectInfoDealer dealer) {
		new ConnectTask(url, post, dealer).start();
	}
	
	public void doConnect(String url, Map<String, String> post) {
		doConnect(url, post, null);
	}
	
	private class ConnectTask extends Thread {
		protected String url;
		protected Map<String, String> post;
		protected BaseConnectInfoDealer dealer;
		
		public ConnectTask(String url, Map<String, String> post,
		            BaseConnectInfoDealer dealer) {
			this.url = url;
			this.post = post;
			this.dealer = dealer;
		}
		
		@Override
		public void run() {
			try {
				String result = HttpConnect.httpPost(url, post);
				if (Verify.isEmptyString(result)) {
					if (dealer != null)
						handler.post(new Runnable() {
							public void run() {
								dealer.networkError();
							}
						});
				} else {
					// resultDeal is not posted, so it runs on the worker thread; an implementation
					// that touches the UI must post to the handler itself.
					if (dealer != null)
						dealer.resultDeal(result);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (dealer != null)
					handler.post(new Runnable() {
						public void run() {
							dealer.networkError();
						}
					});
			} finally {
				if (dealer != null)
					handler.post(new Runnable() {
						public void run() {
							dealer.finallyDo();
						}
					});
			}
		}
	}
	
	/**
	 * The context must implement ToastHandler; any other context makes the cast throw
	 * ClassCastException.
	 */
	protected void showToast(int resid) {
		((ToastHandler) context).showToast(resid);
	}
	
	protected void showToast(String msg) {
		((ToastHandler) context).showToast(msg);
	}
	
}
