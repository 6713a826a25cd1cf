/*
 * Sends a private message, a pin comment or a password-reset request to the server and reports the
 * outcome. Each public method builds POST fields and passes them with an endpoint to the inherited
 * doConnect, attaching a MessageTask that reads the JSON reply's state flag. When the
 * OperationCallback is not null, it is posted to the inherited handler wrapped in a Success
 * runnable, so onSucceed or onFail runs on that handler's thread.
 */
package ssyx.MiShang.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.common.OperationUtil.OperationCallback;
import ssyx.MiShang.net.BaseConnectManager;
import ssyx.MiShang.util.Verify;

public class MSMessenger extends BaseConnectManager {
	private static final String 
		send_pmsg_url = "send_message/",
		send_comment_url = "send_comment/",
		reset_pwd_url = "reset_password/";
	
	public MSMessenger(Context context) {
		super(context);
	}
	
	/**
	   * @param callback 操作回调，如果不需要回调，填null即可
	   */
	  public void sendPrivateMessage(String recipient_id, String content, OperationCallback callback) {		
			// recipient_id must not be null, since equals is called on it; sending to yourself or
			// with empty content shows a toast and makes no request.
			if(recipient_id.equals(MS.userId)) {
				showToast(" 不能给自己发送私信");
			} else if(Verify.isEmptyString(content)) {
				showToast(R.string.empty_pmsg_alert);
			} else {
				Map<String, String> post = new HashMap<String, String>();
				post.put("user_id", MS.userId);
				post.put("recipient_id", recipient_id);
				post.put("content", content);
				
				doConnect(send_pmsg_url, post, new MessageTask(callback));
			}
		}
	  
	  public void sendComment(String pin_id, String content, boolean is_reply, String comment_id, OperationCallback callback) {
			Map<String, String> post = new HashMap<String, String>();
			post.put("user_id", MS.userId);
			post.put("pin_id", pin_id);
			post.put("content", content);
			// The comment id is sent, under the key Comment_id, only for replies; content is not
			// checked for emptiness here.
			if(is_reply) {
				post.put("Comment_id", comment_id);
			}			
			doConnect(send_comment_url, post, new MessageTask(callback));
		}
	  
	  public void resetPassword(String user_email, OperationCallback callback) {
			Map<String, String> post = new HashMap<String, String>();
			post.put("email", user_email);
			
			doConnect(reset_pwd_url, post, new MessageTask(callback));
		}
	  
	  private class MessageTask implements BaseConnectInfoDealer {
		  private OperationCallback callback;
		  
		  public MessageTask(OperationCallback callback) {
				this.callback = callback;
			}
		  
		@Override
		public void resultDeal(String resultString) {
			try {
				JSONObject jdata = new JSONObject(resultString);
				// A reply without a state key throws JSONException, which shows the JSON error
				// toast and never calls the callback.
				if(jdata.getBoolean("state")) {
					if(callback != null) {
						handler.post(new Success(callback, true));
					}
				} else {
					if(callback != null) {
						handler.post(new Success(callback, false));
					}
				}
				// The server's message is shown whatever the state was.
				if(jdata.has("message")) {
					showToast(jdata.getString("message"));
				}
			} catch (JSONException e) {
				showToast(R.string.json_error_task);
				e.printStackTrace();
			}
		}

		@Override
		public void networkError() {
			showToast(R.string.network_error);
			if(callback != null) {
				handler.post(new Success(callback, false));
			}
		}

		@Override
		public void finallyDo() {
		}
		  
	  }
	  
	  /**
	   * Runs onSucceed when state is true and onFail otherwise.
	   */
	  private class Success implements Runnable {
		  private OperationCallback callback;
		  private boolean state;
		  
		  public Success(OperationCallback callback, boolean state) {
			this.callback = callback;
			this.state = state;
		}
		@Override
		public void run() {
			if(state) {
				callback.onSucceed();
			} else {
				callback.onFail();
			}
		}
	  }
}
