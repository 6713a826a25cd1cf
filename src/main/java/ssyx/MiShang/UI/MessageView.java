/*
 * Shows one two-person private message thread: it reads the other user's id, name, avatar and
 * thread id from the intent, then loads pages of messages on background pMsgGet threads. Each
 * thread posts to the shared msgParam and adjusts pageNum, then hands its rows to the UI handler.
 * What 0 installs page one as a new adapter, and what 1 prepends an older page. Scrolling to the
 * top asks for the next page, and the refresh button starts over from page one. A successful send
 * through MSMessenger calls back into onSucceed, which appends the message locally.
 */
package ssyx.MiShang.UI;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.adapter.PMessageAdapter;
import ssyx.MiShang.common.MSMessenger;
import ssyx.MiShang.common.OperationUtil;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.Verify;

/**
 * 两人私信界面
 * 
 * @function 1、私信内容展示获取（refresh） 2.带回复功能
 * 
 */
public class MessageView extends BaseActivity implements OperationUtil.OperationCallback {

	private TextView pmsg_detail_txt;
	private ListView list;
	/**
	 * Rows shown by the adapter, oldest first: page one replaces the list and each older page is
	 * inserted at index 0.
	 */
	private ArrayList<Map<String, Object>> mData;
	private ArrayList<Map<String, Object>> newData;
	private PMessageAdapter mAdp;
	private Map<String, String> msgParam;
	private ImageButton btn_send;
	private ImageButton btn_refresh;
	private EditText edt_content;

	private String pmsg_url = "get_message_thread_detail/";

	private Handler handler;
	/**
	 * Cleared while a pMsgGet runs and set again in its finally block, so the scroll listener
	 * starts no second load meanwhile; volatile because the worker writes it and the UI thread
	 * reads it.
	 */
	private volatile boolean loadNew = true;
	/**
	 * Highest page asked for: raised before a load, lowered again on a network, JSON or empty
	 * result so the next scroll retries that page. For example, at 2 a scroll makes it 3, the
	 * server sends an empty list, and it drops back to 2.
	 */
	private Integer pageNum = 1;
	private String content;

	private String thread_id;
	private String toId, toName, toImg;
	private MSMessenger messenger;

	// 1.设置界面布局
	@Override
	public void setContent() {
		setContentView(R.layout.p_message);
	}

	// 2.从前一界面的Bundle包取对方的ID和头像资源
	@Override
	public void passData() {
		Bundle info = getIntent().getExtras();
		toId = info.getString("toId");
		toName = info.getString("toName");
		toImg = info.getString("toImg");
		thread_id = info.getString("thread_id");
	}

	// 3.获取界面控件
	@Override
	public void findViews() {
		list = (ListView) findViewById(R.id.list);
		pmsg_detail_txt = (TextView) findViewById(R.id.pmsg_detail_txt);
		btn_send = (ImageButton) findViewById(R.id.submit);
		btn_refresh = (ImageButton) findViewById(R.id.refresh);
		edt_content = (EditText) findViewById(R.id.edt);
	}

	// 4.设置监听器
	@Override
	public void setListeners() {
		// 返回按钮
		setBackButton(R.id.btn_back);

		// 发送按钮
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MessageView.this, "MessageView",
						"btn_reply");
				// Kept in a field because onSucceed later appends this same text as the sent row.
				content = edt_content.getText().toString();
				messenger.sendPrivateMessage(toId, content, MessageView.this);
			}
		});

		//刷新按钮
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MessageView.this, "MessageView",
						"btn_refresh");
				refresh();
			}
		});

		// 滑动到顶部，加载更多
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			int firstItem;
			int visibleCount;
			int totalCount;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				this.firstItem = firstVisibleItem;
				this.visibleCount = visibleItemCount;
				this.totalCount = totalItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 满足这些条件就可以加载第page+1页数据啦
				if (firstItem == 0
						&& totalCount > visibleCount
						&& loadNew
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Fires only when scrolling stops with the first row at the top and the list
					// taller than the screen. If every message already fits, nothing more is
					// loaded.
					pageNum++;
					showToast(R.string.load_more);
					new pMsgGet(pageNum).start();
				}
			}

		});

	}

	// 5.初始化
	@Override
	public void init() {
		messenger = new MSMessenger(this);
		// 动态修改界面上对方的名字
		pmsg_detail_txt.setText("与" + toName + "私信中");

		// One map shared by every fetch thread, built here because init relies on passData having
		// set thread_id; each fetch overwrites "page" before posting.
		msgParam = new HashMap<String, String>();
		msgParam.put("user_id", MS.userId);
		msgParam.put("thread_id", thread_id);

		// 管理获得的数据在界面上的显示
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					mAdp = new PMessageAdapter(MessageView.this, mData, toImg,
							toId);
					list.setAdapter(mAdp);
					// Jumps to the last row, the newest message.
					list.setSelection(mData.size() - 1);
					break;
				case 1:
					// An older page goes in on this thread, just as the list is told; one that a
					// refresh overtook is dropped.
					if (msg.arg1 == pageNum) {
						mData.addAll(0, (ArrayList<Map<String, Object>>) msg.obj);
						mAdp.notifyDataSetChanged();
					}
					break;
				case 3:
					pageNum--;
					Toast.makeText(getApplicationContext(),
							R.string.empty_more_data, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		// 开启线程获取第一页数据
		new pMsgGet(pageNum).start();
	}

	// 新消息刷新方法
	private void refresh() {
		// The old rows are cleared and the adapter told, so the screen empties before page one
		// arrives.
		pageNum = 1;
		if (mData != null ){
			mData.clear();
			if (mAdp != null) mAdp.notifyDataSetChanged();
		}
		if (newData != null ){
			newData.clear();
		}
		System.gc();
		new pMsgGet(pageNum).start();
	}

	// 私信获取线程
	class pMsgGet extends Thread {
		Integer page;

		public pMsgGet(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			loadNew = false;
			try {
				msgParam.put("page", "" + page);
				String jsonData = HttpConnect.httpPost(pmsg_url, msgParam);
				if (Verify.isEmptyString(jsonData)) {
					// Written from the worker thread, like the toasts below, which showToast is
					// relied on to deliver.
					pageNum--;
					showToast(R.string.network_error);
				} else {
					newData = JSONConvert.getList(jsonData);
					if (Verify.isEmptyList(newData)) {
						pageNum--;
						if (page == 1) {
							showToast(R.string.empty_build_data);
						} else {
							showToast(R.string.empty_more_data);
						}
					}else if (page == 1) {
						// Assigned on the worker thread; what 0 then builds the adapter over it on
						// the UI thread.
						mData = newData;
						handler.sendEmptyMessage(0);
					} else {
						// arg1 carries the page fetched so the handler can check it against
						// pageNum; obj carries the rows.
						handler.sendMessage(handler.obtainMessage(1, page, 0, newData));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				pageNum--;
				showToast(R.string.network_error);
			} catch (JSONException e) {
				e.printStackTrace();
				pageNum--;
				showToast(R.string.json_error_load);
			} finally {
				loadNew = true;
			}
		}
	}

	//发送私信成功的回调方法
	@Override
	public void onSucceed() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ctime", "刚刚更新");
		map.put("message", content);
		map.put("sender_id", MS.userId);
		// The sent message is appended locally with placeholder time text instead of reloading the
		// thread. A thread that showed nothing yet gets its list now.
		if (mData == null) {
			mData = new ArrayList<Map<String, Object>>();
			mAdp = new PMessageAdapter(this, mData, toImg, toId);
			list.setAdapter(mAdp);
		}
		mData.add(map);
		mAdp.notifyDataSetChanged();
		list.setSelection(mData.size() - 1);
		edt_content.setText("");
	}

	/**
	 * Nothing happens when sending fails; the typed text stays in the box.
	 */
	@Override
	public void onFail() {
		
	}

}
