/*
 * Shows another user's profile, whose id comes from the "user_id" intent extra. init starts a
 * worker thread that posts that id and MS.userId to the "user_info/" endpoint and parses the JSON
 * reply into fields. After each field it sends a numbered message to handler, which updates the
 * matching view on the handler's own thread. initTabs builds three tabs for boards, pins and
 * likes, and their indicators also show the counts. Follow requests go through InteractManager,
 * and FollowDealer reverts the toggle when a request fails.
 */
package ssyx.MiShang.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.common.InteractManager;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.common.MSMessenger;
import ssyx.MiShang.location.LocationHelper;
import ssyx.MiShang.model.BaseTabHostActivity;
import ssyx.MiShang.net.BaseConnectTaskManager;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.Verify;

public class ThisUser extends BaseTabHostActivity implements LoadingEffect {

	private ImageView iv;
	private TextView nameArea;
	private TextView p_msg;
	private TextView locationTxt;
	private ToggleButton btn_follow;
	private LinearLayout friendsBar;
	private Button btn_hi;
	private TextView followTxt;
	private TextView fansTxt;
	/**
	 * Three tab indicators created in initTabs, each holding the count in child 0 and the label in
	 * child 1. Handler messages 2–4 write into them, so initTabs must have run before those
	 * messages arrive.
	 */
	private LinearLayout[] tag_spec;

	/**
	 * Relative endpoint passed to HttpConnect.httpPost.
	 */
	private String url = "user_info/";// 网络访问后缀
	private String userId;
	private String userName;
	private String userImgUrl;
	/**
	 * Latitude and longitude stay 0 unless the reply carries both values.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private int boardCount;
	private int pinCount;
	private int likeCount;
	private int followCount;
	private int fansCount;
	/**
	 * Mirrors the server's follow state. It is set from the reply and flipped by
	 * FollowDealer.success after each confirmed follow or unfollow.
	 */
	private boolean hasFollowed;
	private Bitmap userImg;
	private Bundle boards;
	private Bundle pins;
	private Bundle likes;
	private Handler handler;
	/**
	 * Created on the first follow tap and reused for every later request.
	 */
	private BaseConnectTaskManager.ConnectInfoDealer followDealer;
	private InteractManager interactManager;
	private LocationHelper locationHelper;


	@Override
	public void setContent() {
		setContentView(R.layout.this_user);
	}

	@Override
	public void passData() {
		userId = this.getIntent().getStringExtra("user_id");
		locationHelper=new LocationHelper(this);
		interactManager=new InteractManager(this);
	}

	@Override
	public void findViews() {
		iv = (ImageView) findViewById(R.id.userPhoto);
		p_msg = (TextView) findViewById(R.id.pmsgbar);
		btn_follow = (ToggleButton) findViewById(R.id.followtoggle);
		friendsBar = (LinearLayout) findViewById(R.id.friendbar);
		nameArea = (TextView) findViewById(R.id.userName);
		followTxt = (TextView) findViewById(R.id.followcount);
		fansTxt = (TextView) findViewById(R.id.fancount);
		locationTxt=(TextView)findViewById(R.id.location_txt);
		btn_hi=(Button)findViewById(R.id.hi);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.backWard);
		btn_follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLabelEvent("Follow");
				if(followDealer==null){
					followDealer=new FollowDealer();
				}
				// By the time onClick runs, the click has already flipped the toggle, so
				// isChecked() is the state being requested. The button stays disabled until
				// FollowDealer.finallyDo, which keeps a second request from being sent while one
				// is pending.
				if (MS.isLogin) {
					btn_follow.setEnabled(false);
					interactManager.followUser(userId, btn_follow.isChecked(), followDealer);
					
				}else {
					// Nothing is sent when logged out, so the click's toggle is undone before the
					// login screen opens.
					btn_follow.toggle();
					mStartActivity(new Intent(ThisUser.this,
							ToLogReg.class));
				}
			}

		});

		friendsBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ThisUser.this, FollowOrFans.class);
				i.putExtra("userId", userId);
				i.putExtra("userName", userName);
				// userImg is still null if the avatar is the default or hasn't finished loading.
				i.putExtra("userImg", userImg);
				i.putExtra("followCount", followCount);
				i.putExtra("fanCount", fansCount);
				mStartActivity(i);
			}

		});

		p_msg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MS.isLogin) {
					Intent i = new Intent(ThisUser.this, SendMessage.class);
					i.putExtra("toId", userId);
					i.putExtra("toName", userName);
					mStartActivity(i);
				} else {
					mStartActivity(new Intent(ThisUser.this,
							ToLogReg.class));
				}
			}

		});
		btn_hi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLabelEvent("hi");
				// Sends the fixed greeting string with a null third argument, without opening a
				// compose screen.
				new MSMessenger(ThisUser.this).sendPrivateMessage(userId,
						getString(R.string.hi), null);
			}
		});
	}

	@Override
	public void init() {
		// A Handler built with no arguments uses the looper of the thread that creates it, so the
		// worker thread never touches views directly. msg.what selects the view to update: 0 name,
		// 1 avatar, 2–4 tab counts, 5 follows, 6 fans, 7 location, 8 follow toggle.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					nameArea.setText(userName);
					break;
				case 1:
					iv.setImageBitmap(userImg);
					break;
				case 2:
					((TextView) tag_spec[0].getChildAt(0))
							.setText("" + boardCount);
					break;
				case 3:
					((TextView) tag_spec[1].getChildAt(0)).setText("" + pinCount);
					break;
				case 4:
					((TextView) tag_spec[2].getChildAt(0)).setText("" + likeCount);
					break;
				case 5:
					followTxt.setText("" + followCount);
					break;
				case 6:
					fansTxt.setText("" + fansCount);
					break;
				case 7:
					locationHelper.showLocation(locationTxt, latitude, longitude, ThisUser.this);
					break;
				case 8:
					btn_follow.setChecked(hasFollowed);
					btn_follow.setVisibility(View.VISIBLE);
					break;
				}
			}

		};
		new Thread() {
			public void run() {
				try {
					Map<String, String> post = new HashMap<String, String>();
					post.put("user_id", userId);
					post.put("my_id", MS.userId);
					String result = HttpConnect.httpPost(url, post);
					// An empty reply only shows a toast, and no update message is sent.
					if (Verify.isEmptyString(result)) {
						showToast(R.string.user_info_miss);
					} else {
						JSONObject jdata = new JSONObject(result);
						// Each field is read in its own try block, so one missing key doesn't stop
						// the rest. The name has no fallback: if it is missing, message 0 is never
						// sent and the name view is left as it is.
						try {
							userName = jdata.getString("user_name");
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Each count falls back to 0, and finally sends its message either way.
						// For example, a reply without "pin_count" still sets the pins tab to "0".
						try {
							boardCount = jdata.getInt("board_count");
						} catch (JSONException e) {
							e.printStackTrace();
							boardCount = 0;
						}finally{
							handler.sendEmptyMessage(2);
						}
						try {
							pinCount = jdata.getInt("pin_count");
						} catch (JSONException e) {
							e.printStackTrace();
							pinCount = 0;
						}finally{
							handler.sendEmptyMessage(3);
						}
						try {
							likeCount = jdata.getInt("like_count");
						} catch (JSONException e) {
							e.printStackTrace();
							likeCount = 0;
						} finally {
							handler.sendEmptyMessage(4);
						}
						try {
							followCount = jdata.getInt("follow_count");
						} catch (JSONException e) {
							e.printStackTrace();
							followCount = 0;
						} finally {
							handler.sendEmptyMessage(5);
						}
						try {
							fansCount = jdata.getInt("fans_count");
						} catch (JSONException e) {
							e.printStackTrace();
							fansCount = 0;
						} finally {
							handler.sendEmptyMessage(6);
						}
						// Message 8 is what makes the follow toggle visible, so the toggle appears
						// even when the flag is missing, showing false.
						try {
							hasFollowed = jdata.getBoolean("hasfollowed");
						} catch (JSONException e) {
							e.printStackTrace();
							hasFollowed = false;
						} finally {
							handler.sendEmptyMessage(8);
						}
						// Both coordinates share one try block. If "latitude" is present but
						// "longitude" is missing, both are reset to 0 before message 7 runs.
						try {
							latitude = jdata.getDouble("latitude");
							longitude = jdata.getDouble("longitude");
						} catch (JSONException e) {
							e.printStackTrace();
							latitude = 0;
							longitude = 0;
						} finally {
							handler.sendEmptyMessage(7);
						}
						try {
							userImgUrl = jdata.getString("user_img_url");
							// Only a non-default avatar is downloaded, and message 1 is sent only
							// after the bitmap is obtained. A default avatar leaves the layout's
							// image in place.
							if(!Verify.isDefaultAvatar(userImgUrl)){
								userImg = HttpConnect.cacheFile(userImgUrl, 1);
								handler.sendEmptyMessage(1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	@Override
	protected void initTabs() {
		tabWidget=getTabWidget();
		tag_spec = new LinearLayout[3];
		tag_spec[0] = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.user_tab_widget, tabWidget, false);
		tag_spec[1] = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.user_tab_widget, tabWidget, false);
		tag_spec[2] = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.user_tab_widget, tabWidget, false);
		// boards, pins and likes stay null until intentInit fills them, so it has to run before
		// the putExtras calls below.
		intentInit();
		Intent boardsIntent = new Intent(this, UserBoards.class);
		boardsIntent.putExtras(boards);
		// The pins and likes tabs open the same PinView and are told apart only by the "operation"
		// extra set in intentInit.
		Intent pinsIntent = new Intent(this, PinView.class);
		pinsIntent.putExtras(pins);
		Intent likesIntent = new Intent(this, PinView.class);
		likesIntent.putExtras(likes);
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tag_spec[0])
				.setContent(boardsIntent));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tag_spec[1])
				.setContent(pinsIntent));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(tag_spec[2])
				.setContent(likesIntent));
		((TextView) tag_spec[0].getChildAt(1)).setText("图集");
		((TextView) tag_spec[1].getChildAt(1)).setText("图片");
		((TextView) tag_spec[2].getChildAt(1)).setText("喜欢");
	}

	private void intentInit() {
		boards = new Bundle();
		boards.putString("userId", userId);
		pins = new Bundle();
		pins.putString("userId", userId);
		pins.putString("operation", "pins");
		likes = new Bundle();
		likes.putString("userId", userId);
		likes.putString("operation", "likes");
	}

	@Override
	public void isLoading() {
		// ThisUser.this is passed to locationHelper.showLocation in message 7, which is how these
		// two LoadingEffect callbacks reach the location label.
		locationTxt.setText(R.string.fetch_location_task);
	}

	@Override
	public void finishLoading() {
		locationTxt.setText(R.string.clear_location);
	}
	
	/**
	 * Receives the outcome of a follow request that was started with the toggle already flipped.
	 * Failures flip it back, success flips hasFollowed to match, and finallyDo re-enables the
	 * button.
	 */
	private class FollowDealer implements BaseConnectTaskManager.ConnectInfoDealer{

		@Override
		public void networkError() {
			// Network errors use the same path as any other failure, so the toggle is always
			// reverted.
			fail(getString(R.string.network_error));
		}

		@Override
		public void fail(String fmsg) {
			// A null message reverts the toggle without showing a toast.
			if (fmsg != null) {
				showToast(fmsg);
			}
			btn_follow.toggle();
		}

		@Override
		public void success(String responseValue) {
			hasFollowed= !hasFollowed;
		}

		@Override
		public void finallyDo() {
			btn_follow.setEnabled(true);
		}
		
	}
}
