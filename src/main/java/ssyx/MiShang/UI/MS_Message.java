/*
 * Two-tab message screen: the left tab lists notifications and the right tab lists private-message
 * threads. Each tab is an AutoRefreshListView given an endpoint, post params carrying MS.userId,
 * an outer data list and an adapter builder. A tab loads when first selected, and the refresh
 * button reloads whichever tab is visible. msgLoad and pMsgLoad record whether a tab has loaded
 * and decide when the shared loading dialog appears; tabstate tracks the visible tab. Tapping a
 * notification opens a screen chosen by its type, and tapping a thread opens MessageView.
 */
package ssyx.MiShang.UI;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.adapter.AllMessageListAdapter;
import ssyx.MiShang.adapter.PMessageThreadAdapter;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.mishang;
import ssyx.MiShang.model.BaseTabHostActivity;
import ssyx.MiShang.widget.AutoRefreshListView;

/**
 * @category 消息页面
 */
public class MS_Message extends BaseTabHostActivity {
	private final String message_url = "get_allact/";
	private AutoRefreshListView messageList;
	private AutoRefreshListView pMsgList;
	private Map<String, String> msgPost, pMsgPost;
	private final String pmsg_url = "get_message_thread/";
	private RelativeLayout tab_spec1, tab_spec2;
	private ImageButton btn_refresh;
	/**
	 * false until a list first finishes loading; the refresh button sets them back to false.
	 */
	private boolean msgLoad = false, pMsgLoad = false;
	private boolean tabstate = false;
	/**
	 * Given to the lists as outer data sets; the click handlers read rows from these by the
	 * clicked position.
	 */
	private ArrayList<Map<String, Object>> messages, pMessages;

	@Override
	public void setContent() {
		setContentView(R.layout.message);
	}

	@Override
	public void passData() {
		
	}

	@Override
	public void findViews() {
		btn_refresh = (ImageButton)findViewById(R.id.refresh);
		messageList = (AutoRefreshListView) findViewById(R.id.msglist);
		pMsgList = (AutoRefreshListView) findViewById(R.id.pmsglist);
	}
	
	@Override
	protected void initTabs() {
		tabWidget = this.getTabWidget();
		
		// 选项卡的内容与指示器
		tab_spec1 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.msg_tab_left, tabWidget, false);
		tab_spec2 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.msg_tab_right, tabWidget, false);

		// The tags "tab1" and "tab2" are what onTabChanged and tabstate compare against.
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator(tab_spec1).setContent(R.id.msglist));
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator(tab_spec2).setContent(R.id.pmsglist));
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// A tab loads on first selection only. Later switches keep the loaded rows, and
				// tabstate always names the tab shown.
				tabstate = tabId.equals("tab2");
				if (tabId.equals("tab1") && !msgLoad) {
					MobclickAgent.onEvent(MS_Message.this, "MS_Message", "tab_left");
					messageList.refresh();
				} else if (tabId.equals("tab2") && !pMsgLoad) {
					MobclickAgent.onEvent(MS_Message.this, "MS_Message", "tab_right");
					pMsgList.refresh();
				}
			}
		});
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.btn_msg_back);

		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MobclickAgent.onEvent(MS_Message.this, "MS_Message", "tab_left_clickitem");
				// Marks the notification read locally and redraws before leaving the screen.
				messages.get(position).put("readed", "yes");
				messageList.notifyDataSetChanged();
				String objId = messages.get(position).get("obj_id").toString();
				String from_user_id = messages.get(position).get("from_user_id").toString();
				String img_url = messages.get(position).get("img_url").toString();
				Intent intent = new Intent();
				// Types 1, 2 and 7 open the pin in ItemDetail; 3 and 4 open the sender's profile;
				// 5 and 8 open MS_Comments with from 1 so it downloads the picture; 6 opens the
				// conversation. Any other value leaves the intent without a target class.
				int type = new Integer(messages.get(position)
						.get("notification_type").toString());
				switch (type) {
				case 1:
				case 2:
				case 7:
					// Same single-pin handoff through the application that MS_Comments uses.
					ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
					Map<String, Object> mi = new HashMap<String, Object>();
					mi.put("pin_id", objId);
					mData.add(mi);
					((mishang) getApplication()).setList(mData);
					((mishang) getApplication())
							.setMap(new HashMap<String, Object>());
					intent.setClass(MS_Message.this, ItemDetail.class);
					intent.putExtra(ItemDetail.extra.FROM_TYPE, ItemDetail.SINGLE_MODE);
					break;
				case 3:
				case 4:
					intent.setClass(MS_Message.this, ThisUser.class);
					intent.putExtra("user_id", from_user_id);
					break;
				case 5:
				case 8:
					intent.setClass(MS_Message.this, MS_Comments.class);
					intent.putExtra("user_id", objId);
					intent.putExtra("from", 1); // means : from is not 0
					intent.putExtra("img_url", img_url);
					intent.putExtra("pin_id", objId);
					break;
				case 6:
					String body = messages.get(position).get("content")
							.toString();
					String toName = messages.get(position).get("from_user_name")
							.toString();
					String toImg = messages.get(position).get("from_user_img")
							.toString();
					intent.setClass(MS_Message.this, MessageView.class);
					intent.putExtra("thread_id", objId);
					intent.putExtra("toName", toName);
					intent.putExtra("toId", from_user_id);
					intent.putExtra("body", body);
					intent.putExtra("toImg", toImg);
					break;
				default:
					break;
				}
				MS_Message.this.mStartActivity(intent);
			}
		});
		pMsgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				MobclickAgent.onEvent(MS_Message.this, "MS_Message", "tab_right_clickitem");
				Intent intent = new Intent(MS_Message.this, MessageView.class);
				// Passes the current user plus the thread's id, sender name, recipient id and
				// sender image.
				intent.putExtra("user_id", MS.userId);
				intent.putExtra("thread_id", pMessages.get(position)
						.get("thread_id").toString());
				intent.putExtra("toName", pMessages.get(position)
						.get("sender_name").toString());
				intent.putExtra("toId", pMessages.get(position)
						.get("recipient_id").toString());
				intent.putExtra("toImg", pMessages.get(position)
						.get("sender_img").toString());
				MS_Message.this.mStartActivity(intent);
			}
		});
		
		btn_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the flag makes the loading dialog show and close again for this reload.
				if (!tabstate) {
					MobclickAgent.onEvent(MS_Message.this, "MS_Message", "tab_left_refresh");
					msgLoad = false;
					messageList.refresh();
				} else {
					MobclickAgent.onEvent(MS_Message.this, "MS_Message", "tab_right_refresh");
					pMsgLoad = false;
					pMsgList.refresh();
				}
			}
		});
	}

	@Override
	public void init() {
		initMessageList();
		initPrivateMsgList();
		// Only the notification list is built here; the thread list loads when its tab is first
		// selected.
		messageList.build();
	}

	/**
	 * Configures params, data set, adapter and loading effect before init.
	 */
	private void initMessageList() {
		msgPost = new HashMap<String, String>();
		msgPost.put("user_id", MS.userId);
		messages = new ArrayList<Map<String, Object>>();
		messageList.setConnectParams(message_url, msgPost);
		messageList.setOuterDataSet(messages);
		messageList.setAdapterBuilder(new AutoRefreshListView.AdapterBuilder() {
			@Override
			public ListAdapter buildAdapter(
					ArrayList<Map<String, Object>> data) {
				return new AllMessageListAdapter(MS_Message.this, data);
			}
		});
		messageList.setLoadingEffect(new LoadingEffect() {
			@Override
			public void isLoading() {
				// Both lists share LOADING_DIALOG. It is shown only for the first load or after the
				// refresh button clears the flag.
				if (!msgLoad)
					MS_Message.this.mShowDialog(LOADING_DIALOG);
			}
			
			// Dismisses only if isLoading showed the dialog under the same flag; setting the flag
			// afterwards keeps later page loads quiet.
			@Override
			public void finishLoading() {
				if (!msgLoad)
					MS_Message.this.mDismissDialog(LOADING_DIALOG);
				msgLoad = true;
			}
		});
		messageList.enableFooter();
		messageList.init();
	}
	
	private void initPrivateMsgList() {
		pMsgPost = new HashMap<String, String>();
		pMsgPost.put("user_id", MS.userId);
		pMessages = new ArrayList<Map<String, Object>>();
		pMsgList.setConnectParams(pmsg_url, pMsgPost);
		pMsgList.setOuterDataSet(pMessages);
		pMsgList.setAdapterBuilder(new AutoRefreshListView.AdapterBuilder() {
			@Override
			public ListAdapter buildAdapter(
					ArrayList<Map<String, Object>> data) {
				// PMessageThreadAdapter also receives the list view it is shown in.
				return new PMessageThreadAdapter(MS_Message.this, data, pMsgList);
			}
		});
		pMsgList.setLoadingEffect(new LoadingEffect() {
			@Override
			public void isLoading() {
				if (!pMsgLoad)
					MS_Message.this.mShowDialog(LOADING_DIALOG);
			}
			
			// Same rule as the notification list, keyed on pMsgLoad.
			@Override
			public void finishLoading() {
				if (!pMsgLoad)
					MS_Message.this.mDismissDialog(LOADING_DIALOG);
				pMsgLoad = true;
			}
		});
		pMsgList.enableFooter();
		pMsgList.init();
	}
	
}
