/*
 * Signs a user in or up on background threads and reports back through callbacks posted to a
 * Handler bound to the thread that built the manager. auth() checks credentials offline against a
 * hash saved in preferences by an earlier login; on a match it restores the profile and starts
 * background services. login() posts credentials to the server and saves the returned profile and
 * that hash, while register() posts a sign-up form. The fluent setters set the delay, the network
 * check and the callbacks, and the threads read those fields as they run, so set them before
 * calling auth or login.
 */
package ssyx.MiShang.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.BaseConnectManager;
import ssyx.MiShang.net.BaseConnectTaskManager;
import ssyx.MiShang.net.NetBean;
import ssyx.MiShang.net.NetUtils;
import ssyx.MiShang.util.Verify;

public class AuthManager extends BaseConnectManager{

	public static final String register_url = "register/";
	public static final String login_url = "login/";
	
	private Handler handler;
	private AuthInfoDealer dealer;
	private SPHelper spHelper;
	private BaseConnectTaskManager.ConnectInfoDealer remote_dealer;
	
	/**
	 * Milliseconds to sleep before auth runs, used only once setDelay has set isDelayed.
	 */
	private int delay;
	private boolean hasAuthInfoDealer = false;
	private boolean hasRemoteDealer = false;
	private boolean isDelayed = false;
	private boolean isNetStatusCheck = false;
	
	public AuthManager(Context context){
		super(context);
		this.spHelper = new SPHelper(context);
		// A Handler made here uses the constructing thread's Looper, so every dealer callback runs
		// on that thread, in the order it was posted.
		this.handler = new Handler();
	}
	
	public AuthManager setDelay(int delay){
		this.delay = delay;
		this.isDelayed = true;
		return this;
	}
	
	public AuthManager setCheckNetStatus(boolean check){
		this.isNetStatusCheck = check;
		return this;
	}
	
	/**
	 * This overload's dealer is used only by AuthThread; the ConnectInfoDealer overload below is
	 * used only by Login, and Register notifies neither.
	 */
	public AuthManager setAuthInfoDealer(AuthInfoDealer dealer){
		this.dealer = dealer;
		this.hasAuthInfoDealer = true;
		return this;
	}
	
	public AuthManager setAuthInfoDealer(BaseConnectTaskManager.ConnectInfoDealer dealer){
		this.remote_dealer = dealer;
		this.hasRemoteDealer = true;
		return this;
	}
	
	/**
	 * With nothing stored, both values are empty and the hash check in AuthThread fails, so the
	 * dealer gets fail("").
	 */
	public void auth(){
		auth(spHelper.get("m_user_email", ""), spHelper.get("m_user_pwd", ""));
	}
	
	public void auth(String key, String pwd){
		new AuthThread(key, pwd).start();
	}
	
	/**
	 * The stored password is the one the server returned at the last login, not necessarily the
	 * one typed.
	 */
	public void login(){
		login(spHelper.get("m_user_email", ""), spHelper.get("m_user_pwd", ""));
	}
	
	public void login(String email, String pwd){
		new Login(email, pwd).start();
	}
	
	public void register(String name, String key, String pwd, String pwd_confirm){
		new Register(name, key, pwd, pwd_confirm).start();
	}

	private class AuthThread extends Thread{

		private String email;
		private String pwd;

		public AuthThread(String key, String pwd){
			super();
			this.email = key;
			this.pwd = pwd;
		}

		@Override
		public void run() {
			// An interrupted sleep is only logged, and the run goes on at once.
			if(isDelayed){
				try {
					sleep(delay);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

			// Starts true, so without a network check the credential check always runs.
			boolean thread_state = true;
			if(isNetStatusCheck){
				ConnectivityManager connectManager =
						(ConnectivityManager) context.getSystemService(
								Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkinfo =
						connectManager.getActiveNetworkInfo();
				thread_state = networkinfo != null && networkinfo.isAvailable();

				// Offline, the dealer gets noNetwork and then finallyDo, but never success or
				// fail.
				if(!thread_state){
					MS.netState = -1;
					if(hasAuthInfoDealer){
						handler.post(new Runnable(){
	
							@Override
							public void run() {
								dealer.noNetwork();
							}
							
						});
					}
				}else{
					// The context must implement ToastHandler whenever the network check is on.
					if(networkinfo.getType() == ConnectivityManager.TYPE_WIFI){
						MS.netState = 0;
						((ToastHandler)context).showToast(R.string.net_type_wifi);
					}else{
						// With "auto_netstate" off, another network counts as Wi-Fi, as the
						// receiver has it.
						if(spHelper.get("auto_netstate", true)){
							MS.netState = 1;
						}else{
							MS.netState = 0;
						}
						((ToastHandler)context).showToast(R.string.net_type_other);
					}
				}
			}

			if(thread_state){
				String user_id = spHelper.get("key", "");
				String auth_signature = spHelper.get("hash", "");
				// Login stored hash = MD5(email + password + user_id). For example, "a@b", "p" and
				// "7" give MD5("a@bp7"), so a change to any of the three makes the match fail.
				if(!Verify.isEmptyString(user_id)
						&& !Verify.isEmptyString(auth_signature)
						&& Verify.MD5(email + pwd + user_id).equals(auth_signature)){
					
						// Global login state is set with no server call; the profile comes only
						// from preferences and needs the context to be an MSActivity.
						MS.isLogin = true;
						MS.userId = user_id;
						Map<UserInfo, String> userMap = new HashMap<UserInfo, String>();
						userMap.put(UserInfo.name, spHelper.get("m_user_name", ""));
						userMap.put(UserInfo.avatar_path, spHelper.get("m_user_avatar", ""));
						userMap.put(UserInfo.gender, spHelper.get("m_user_gender", ""));
						userMap.put(UserInfo.city, spHelper.get("m_user_city", ""));
						userMap.put(UserInfo.signature, spHelper.get("m_user_signature", ""));
						((MSActivity)context).getMSApplication().setUserMap(userMap);
						// Only a non-default avatar path starts the avatar download service.
						if(!Verify.isDefaultAvatar(spHelper.get("m_user_avatar", ""))){
							Intent intent = new Intent("com.mishang.service.DOWNLOAD_AVATAR");
							intent.putExtra("avatar_path", spHelper.get("m_user_avatar", ""));
							context.startService(intent);
						}
						// The background service receives the credentials along with the stored
						// signature.
						Intent intent = new Intent("com.mishang.service.BACKGROUND_AUTH");
						// The credentials go to this app's own service, never to another app's
						intent.setPackage(context.getPackageName());
						intent.putExtra("email", email);
						intent.putExtra("pwd", pwd);
						intent.putExtra("auth_signature", auth_signature);
						context.startService(intent);
						
						// success receives the user name stored at the last login.
						if(hasAuthInfoDealer){

							handler.post(new Runnable(){

								@Override
								public void run() {
									dealer.success(spHelper.get("m_user_name", ""));
								}
								
							});
							
						}
					
				}else{
					
					// A missing id or hash, or a mismatch, gives fail with an empty message.
					if(hasAuthInfoDealer){
				
						handler.post(new Runnable(){
	
							@Override
							public void run() {
								dealer.fail("");
							}
							
						});
					}
				}
			}
			
			// finallyDo is posted last on every path, so on the Handler's queue it runs after
			// noNetwork, success or fail.
			if(hasAuthInfoDealer){

				handler.post(new Runnable(){
	
					@Override
					public void run() {
						dealer.finallyDo();
					}
					
				});
			}
		}
	}
	
	class Login extends Thread{

		private String email;
		private String password;
		
		public Login(String email, String password){
			super();
			this.email = email;
			this.password = password;
		}
		
		@Override
		public void run() {
			// The login request carries only email and pwd.
			NetBean<HttpPost> bean = new NetBean<HttpPost>();
			bean.makeParams("email", email);
			bean.makeParams("pwd", password);
			try {
				NetUtils.post(login_url, bean);
				String result = bean.getResult();
				// An empty response body is reported as a network error, the same as an
				// IOException.
				if(Verify.isEmptyString(result)){
					if(hasRemoteDealer){

						handler.post(new Runnable(){
							
							@Override
							public void run() {
								remote_dealer.networkError();
							}
							
						});
						
					}
				}else{
					final String user_name;
					String user_id;
					String password;
					final String avatar_path;
					final String city, signature, gender;
		            
		            JSONObject jdata = new JSONObject(result);
		            // When state is false, the server's message goes to fail as it stands.
		            if(jdata.getBoolean("state")){
		            	
		            	user_id = jdata.getString("user_id");
		            	user_name = jdata.getString("user_name");
		            	avatar_path = jdata.getString("avatar");
		            	// A field holding the literal string "null" becomes an empty string.
		            	if(!jdata.getString("gender").equals("null") 
		            			&& jdata.getString("gender") != null){
		            		gender = jdata.getString("gender");
		            	}else{
		            		gender = "";
		            	}
		            	if(!jdata.getString("city").equals("null") 
		            			&& jdata.getString("city") != null){
		            		city = jdata.getString("city");
		            	}else{
		            		city = "";
		            	}
		            	if(!jdata.getString("signature").equals("null") 
		            			&& jdata.getString("signature") != null){
		            		signature = jdata.getString("signature");
		            	}else{
		            		signature = "";
		            	}
		            	// Every field is read before any state changes, so a missing field throws
		            	// JSONException and leaves MS and the stored values untouched.
		            	password = jdata.getString("password");
		            	MS.userId = user_id;
		            	((MSActivity)context).getMSApplication().setUserId(user_id);
		            	Map<UserInfo, String> userMap = new HashMap<UserInfo, String>();
		            	userMap.put(UserInfo.name, user_name);
		            	userMap.put(UserInfo.avatar_path, avatar_path);
		            	userMap.put(UserInfo.gender, gender);
		            	userMap.put(UserInfo.city, city);
		            	userMap.put(UserInfo.signature, signature);
		            	((MSActivity)context).getMSApplication().setUserMap(userMap);
		            	// Clearing first drops the previous user's stored values before the new
		            	// ones are written.
		            	spHelper.clear();
		            	spHelper.store("key", user_id);
		            	spHelper.store("m_user_email", email);
		            	spHelper.store("m_user_pwd", password);
		            	// The hash uses the server's password, so auth() with the stored email and
		            	// password reproduces it.
		            	spHelper.store("hash", Verify.MD5(email + password + user_id));
		            	spHelper.store("m_user_name", user_name);
		            	spHelper.store("m_user_avatar", avatar_path);
		            	spHelper.store("m_user_city", city);
		            	spHelper.store("m_user_signature", signature);
		            	spHelper.store("m_user_gender", gender);
		            	
		            	// Login counts as done only after everything is stored. success is posted
		            	// before the avatar download starts.
		            	MS.isLogin = true;
		            	if(hasRemoteDealer){
	
							handler.post(new Runnable(){
								
								@Override
								public void run() {
									remote_dealer.success(user_name);
								}
								
							});
		            	}
		            	if(!Verify.isDefaultAvatar(avatar_path)){
				        	Intent intent = new Intent("com.mishang.service.DOWNLOAD_AVATAR");
				        	intent.putExtra("avatar_path", avatar_path);
				        	context.startService(intent);
				        }
		            	
		            }else{
		            	
		            	final String fail_msg = jdata.getString("message");
		            	
		            	if(hasRemoteDealer){
	
							handler.post(new Runnable(){
								
								@Override
								public void run() {
									remote_dealer.fail(fail_msg);
								}
								
							});
		            		
		            	}
		            }
				
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(hasRemoteDealer){

					handler.post(new Runnable(){
						
						@Override
						public void run() {
							remote_dealer.networkError();
						}
						
					});
				}
			} catch (JSONException e) {
				// A body that is not JSON, or lacks a field, reaches the dealer as fail with an
				// empty message.
				e.printStackTrace();
				if(hasRemoteDealer){

					handler.post(new Runnable(){
						
						@Override
						public void run() {
							remote_dealer.fail("");
						}
						
					});
				}
			}finally{
				// Runs after success, fail or networkError, and also after either caught
				// exception.
				if(hasRemoteDealer){

					handler.post(new Runnable(){
						
						@Override
						public void run() {
							remote_dealer.finallyDo();
						}
						
					});
				}
			}
		}
	}
	
	class Register extends Thread{

		/**
		 * The map keys are the form field names the register endpoint receives.
		 */
		private Map<String, String> post = new HashMap<String, String>();
		
		public Register(String name, String email, String pwd, String pwd_confirm){
			post.put("username", name);
			post.put("email", email);
			post.put("password", pwd);
			post.put("password_confirm", pwd_confirm);
		}
		
		@Override
		public void run() {
			NetBean<HttpPost> request = new NetBean<HttpPost>();
			request.setParams(post);
			try {
				NetUtils.post(register_url, request);
				String result = request.getResult();
				// An empty response skips parsing, and IO and JSON errors are only logged.
				if(!Verify.isEmptyString(result)){
					JSONObject jdata = new JSONObject(result);
					jdata.getBoolean("state");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * AuthThread posts success with the stored user name, fail with an empty string, or noNetwork,
	 * and then always finallyDo.
	 */
	public interface AuthInfoDealer{
		void success(String arg);
		void fail(String arg);
		void noNetwork();
		void finallyDo();
	}
}
