/*
 * Shows two tabbed lists of one user's friend relations: the first tab lists those the user
 * follows and the second lists fans. Both are fetched from "friends/" with the same user id and
 * key, and differ only in the "operation" value. passData reads the user's id, name, picture and
 * counts from the intent, and init fills the header from them. init then configures both lists but
 * builds only the follow list at once. initTabs adds the two tabs with their counts, and its
 * listener loads each list the first time its tab appears. Tapping a row in either list opens
 * ThisUser for that row's user and closes this page unless it shows the signed-in user.
 */
package ssyx.MiShang.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.adapter.FriendsListAdapter;
import ssyx.MiShang.model.BaseTabHostActivity;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.widget.AutoRefreshListView;

public class FollowOrFans extends BaseTabHostActivity {
	private TextView title;
	private ImageView userPhoto;
	private TextView userName;
	private LinearLayout tab1;
	private LinearLayout tab2;
	/**
	 * userId is the profile whose lists are shown and is sent as "user_id"; user_name is only
	 * displayed in the header.
	 */
	private String userId,user_name;
	private	AutoRefreshListView followlist, fanlist;
	private ArrayList<Map<String, Object>> followData,fanData;
	private Map<String, String> fan_post,follow_post;
	/**
	 * Set in init to MS.userId and sent as "key" in both request maps, whoever's lists are shown.
	 */
	private String key;
	private int follow_count,fan_count;
	/**
	 * True when the shown user id equals MS.userId; it changes the page title and keeps this page
	 * open after a row tap.
	 */
	private boolean isMe=false;
	private Bitmap user_img;
	private final String url="friends/";
	/**
	 * follow_loaded becomes true in init because the follow list is built there, so the first
	 * switch to tab1 does not fetch it again. fan_loaded stays false until tab2 is first shown.
	 */
	private boolean follow_loaded=false,fan_loaded=false;
	@Override
	public void setContent() {
		setContentView(R.layout.follow_fans);
	}
	@Override
	public void passData() {
		Bundle getInfo = getIntent().getExtras();
		userId=getInfo.getString("userId");
		// The "userId" extra must be present, since equals is called on it.
		isMe=userId.equals(MS.userId);
		user_name=getInfo.getString("userName");
		// The picture arrives as a Parcelable Bitmap extra and is only shown in the header.
		user_img=getInfo.getParcelable("userImg");
		follow_count=getInfo.getInt("followCount");
		fan_count=getInfo.getInt("fanCount");
	}
	
	@Override
	public void findViews() {
		title = (TextView) findViewById(R.id.pageTittle);

		userPhoto = (ImageView) findViewById(R.id.userPhoto);
		userName = (TextView) findViewById(R.id.username);
	}
	
	@Override
	public void setListeners() {
		setBackButton(R.id.backWard);
		
	}
	@Override
	public void init() {
		key = MS.userId;
		// For another user's lists the title keeps the text from the layout.
		if(isMe)title.setText("我的好友");
		userPhoto.setImageBitmap(user_img);
		userName.setText(user_name);
		initFollow();
		initFans();	
		// Only the follow list is built now; the fan list waits for its tab to be selected.
		followlist.build();
		follow_loaded=true;
	}
	private void initFollow() {
		follow_post=new HashMap<String, String>();
		follow_post.put("user_id",userId);
		follow_post.put("operation","follow");
		// Same parameter names as fan_post; only "operation" tells the server which list to
		// return.
		follow_post.put("key", key);
		
		followData = new ArrayList<Map<String, Object>>();
		followlist=(AutoRefreshListView)findViewById(R.id.fflist1);
		followlist.setConnectParams(url, follow_post);
		followlist.enableFooter();
		// The click handler reads rows from followData by position, so this must be the data set
		// the widget displays.
		followlist.setOuterDataSet(followData);
		followlist.setAdapterBuilder(new AutoRefreshListView.AdapterBuilder() {
			@Override
			public ListAdapter buildAdapter(
					ArrayList<Map<String, Object>> data) {
				return new FriendsListAdapter(FollowOrFans.this, data, followlist);
			}
		});
		// Called only after connect parameters, data set and adapter builder are set.
		followlist.init();
		followlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(FollowOrFans.this, ThisUser.class);
				// user_id may be any object because it is turned into text, but hasFollowed must
				// hold a Boolean or the cast throws.
				intent.putExtra("user_id", followData.get(position).get("user_id").toString());
				intent.putExtra("hasFollowed", (Boolean)followData.get(position).get("hasFollowed"));
				mStartActivity(intent, MSActivity.AnimType.zoom);
				// When browsing one's own friends this page stays open behind ThisUser; otherwise
				// it closes.
				if (!isMe) {
					finish();
				}
			}
		});
	}
	/**
	 * Mirrors initFollow for the second tab, using operation "fan", fanData and the fflist2 view.
	 */
	private void initFans() {
		fan_post=new HashMap<String, String>();
		fan_post.put("user_id",userId);
		fan_post.put("operation","fan");
		fan_post.put("key", key);
		
		fanData = new ArrayList<Map<String, Object>>();
		fanlist=(AutoRefreshListView)findViewById(R.id.fflist2);
		fanlist.setConnectParams(url, fan_post);
		fanlist.setOuterDataSet(fanData);
		fanlist.enableFooter();
		
		fanlist.setAdapterBuilder(new AutoRefreshListView.AdapterBuilder() {
			@Override
			public ListAdapter buildAdapter(
					ArrayList<Map<String, Object>> data) {
				return new FriendsListAdapter(FollowOrFans.this, data, fanlist);
			}
		});
		fanlist.init();
		fanlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(FollowOrFans.this, ThisUser.class);
				// Same lookup as the follow list, but reading fanData, which backs fflist2.
				intent.putExtra("user_id", fanData.get(position).get("user_id").toString());
				intent.putExtra("hasFollowed", (Boolean)fanData.get(position).get("hasFollowed"));
				mStartActivity(intent, MSActivity.AnimType.zoom);
				if (!isMe) {
					finish();
				}
			}
		});
	}

	@Override
	protected void initTabs() {
		tabWidget = getTabWidget();
		LayoutInflater inflater = LayoutInflater.from(this);
		// Each indicator is inflated with tabWidget for its layout parameters but not attached,
		// because addTab attaches it.
		tab1 = (LinearLayout) inflater.inflate(R.layout.follow_fans_tab_widget,tabWidget, false);
		tab2 = (LinearLayout) inflater.inflate(R.layout.follow_fans_tab_widget,tabWidget, false);
		// The tab ids "tab1" and "tab2" must match the ids checked in the listener below.
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tab1)
				.setContent(R.id.fflist1));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tab2)
				.setContent(R.id.fflist2));
		((TextView) tab1.getChildAt(0)).setText(follow_count+"");
		((TextView) tab1.getChildAt(1)).setText("关注");
		((TextView) tab2.getChildAt(0)).setText(fan_count+"");
		((TextView) tab2.getChildAt(1)).setText("粉丝");
		// Lists on other tabs are loaded the first time their tab is shown
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The flag is set before refresh, so a repeated switch to this tab never starts a
				// second load.
				if(tabId.equals("tab1")){
					if(!follow_loaded){
						follow_loaded=true;
						followlist.refresh();
					}
				}
				if(tabId.equals("tab2")){
					if(!fan_loaded){
						fan_loaded=true;
						fanlist.refresh();
					}
				}
			}
		});
	}

}
