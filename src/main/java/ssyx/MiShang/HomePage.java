/*
 * Runs the app's main screen, a three-page flipper holding a grid of six shortcuts with a pushed
 * picture, a pull-to-refresh feed of followed users' items, and a searchable category list. A
 * looping nav gallery and two arrow buttons stay in step with the flipper: swipes move the gallery
 * selection, and its selection listener maps position % 3 to a page and flips only when the two
 * differ. The feed's items live in fData, which is shared by the list widget, its adapter, the
 * refresh thread and the item detail screen, and is kept newest-first. Two broadcast receivers
 * update the message badge, the new-feed mark, the pushed board id and the picture. Everything
 * registered or bound in init is released in onDestroy, and every dialog is built by id in
 * onCreateDialog.
 */
package ssyx.MiShang;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import ssyx.MiShang.UI.About;
import ssyx.MiShang.UI.Board;
import ssyx.MiShang.UI.ClassDetail;
import ssyx.MiShang.UI.EditDetail;
import ssyx.MiShang.UI.EditOption;
import ssyx.MiShang.UI.Help;
import ssyx.MiShang.UI.HotBoards;
import ssyx.MiShang.UI.ItemDetail;
import ssyx.MiShang.UI.MS_Message;
import ssyx.MiShang.UI.MyHome;
import ssyx.MiShang.UI.Nearby;
import ssyx.MiShang.UI.Reds;
import ssyx.MiShang.UI.Search;
import ssyx.MiShang.adapter.MyFollowListAdapter;
import ssyx.MiShang.adapter.NavAdapter;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.common.MessageDeal;
import ssyx.MiShang.model.BaseEntryActivity;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.PictureDecorator;
import ssyx.MiShang.util.SDCard;
import ssyx.MiShang.util.Verify;
import ssyx.MiShang.widget.AutoRefreshListView;
import ssyx.MiShang.widget.PullDownRefreshListView;
import ssyx.MiShang.widget.myGallery;
import ssyx.MiShang.widget.myViewFlipper;

/**
 * 主界面Activity
 */
public class HomePage extends BaseEntryActivity {
	/* 为true时表示好友动态列表尚未加载，首次切换到该页时才加载 */
	private boolean v2state = true;
	/**
	 * 好友动态控件
	 */
	private PullDownRefreshListView lv;
	/**
	 * 导航控件
	 */
	private myGallery nav;
	/**
	 * Holds the three pages, whose view ids 0, 1 and 2 are set by initHomePage, initFriendAct and
	 * initCategoryList; loadViews, the nav listener and the head bar all branch on those ids.
	 */
	private myViewFlipper vf;
	/**
	 * 导航切换事件控件
	 */
	private ImageView pl, pr;
	/**
	 * 分类列表控件
	 */
	private ListView categoryList;
	// 好友动态Adapter
	private MyFollowListAdapter listAdp;
	
	/**
	 * Arrow in the pull-down head, turned by rot and turned back by rot_reverse.
	 */
	private ImageView arrow;
	/**
	 * 刷新提示容器
	 */
	private RelativeLayout listhead;
	/**
	 * 分类列表布局
	 */
	private LinearLayout classView;
	/**
	 * 顶栏布局
	 */
	private LinearLayout headbar;
	// 动态从服务器获取，暂存数据的存储位置地址
	private ArrayList<Map<String, Object>> fData;
	// 分类列表存放集合
	private ArrayList<HashMap<String, Object>> cateData;
	// POST请求参数
	private Map<String, String> fpost;
	// 刷新请求POST参数
	private Map<String, String> headpost;
	// 网络访问地址
	private String f_url = "user_follows/";
	/**
	 * Endpoint for pull-down refresh, posted with headpost to fetch only items newer than
	 * first_pin.
	 */
	private String f_refresh_url = "user_follows_refresh/";
	/**
	 * Nothing in this class changes it, so it stays 1; it is passed to ItemDetail as the page
	 * number.
	 */
	private int fpageNum = 1;
	/**
	 * Its callbacks do nothing; it is kept so onDestroy can unbind the same connection that init
	 * bound.
	 */
	private ServiceConnection serviceConn;
	// 分类列表名字
	private String[] categoryListItem;
	/**
	 * Both animations keep their end pose (setFillAfter), so the arrow stays turned until the
	 * other one runs.
	 */
	private Animation rot;
	private Animation rot_reverse;
	/**
	 * True while the arrow is in the turned pose, so onPullingDown starts each animation once per
	 * threshold crossing rather than on every move.
	 */
	private boolean roted = false;
	/**
	 * The list widget's handler, read after lv.init(); the refresh thread posts data changes and
	 * message 3 through it, and the adapter sends message 2 through it.
	 */
	private Handler h2;
	/**
	 * False until the first feed load finishes; it decides whether the blocking loading dialog is
	 * shown.
	 */
	private boolean f_loaded = false;
	private TextView headText, msgText;
	private ImageView msgEmpty;
	private ProgressBar headLoading;
	private RelativeLayout homeView;
	/**
	 * Badge container whose two views, msgEmpty and msgText, are swapped by
	 * toggleLocalNotificationState and by a tap on the badge.
	 */
	private RelativeLayout msg_num;
	/**
	 * Created with EXIT_DIALOG and read by that dialog's positive button.
	 */
	private CheckBox ischeck;
	private NotificationManager nm;
	private NotificationReceiver mNotificationReceiver;
	private PushDataReceiver mPushDataReceiver;
	/**
	 * Decoded by changeAdPic from a temp file; it stays null when the file is missing, and the
	 * wallpaper dialogs check for that.
	 */
	private Bitmap pushImg;
	/**
	 * Empty when no board has been pushed, which makes a tap on the picture open PUSH_DATA_DIALOG
	 * instead of SCREEN_DIALOG.
	 */
	private String pushBoardId;
	private ImageView pushPic;
	private GridView grid;
	private ImageButton selectPic, toMyHome;
	/**
	 * Set only for a camera pick; onActivityResult prefers it over the returned data and then
	 * clears it.
	 */
	private Uri fileUri;
	/**
	 * Besides the nav cells, it holds the new-feed mark read by hasNew and set by toggle.
	 */
	private NavAdapter navAdp;

	/**
	 * Sets the layout, calls the MobclickAgent error and update hooks, turns on feedback reply
	 * notices, and sets up spHelper, which init and the dialogs read and write.
	 */
	@Override
	public void setContent() {
		setContentView(R.layout.home);
		
		MobclickAgent.onError(this);
		MobclickAgent.update(this);

		// 开启新回复通知
		UMFeedbackService.enableNewReplyNotification(
				this, NotificationType.AlertDialog);
		
		initSPHelper();
	}

	/**
	 * Looks up the head bar, buttons, badge, nav gallery, arrows and flipper that init and
	 * setListeners use.
	 */
	@Override
	public void findViews() {
		headbar = (LinearLayout) this.findViewById(R.id.headbar);
		selectPic = (ImageButton) findViewById(R.id.selectpic);
		toMyHome = (ImageButton) findViewById(R.id.edit);
		msgEmpty = (ImageView) findViewById(R.id.emptymsg);
		msgText = (TextView) findViewById(R.id.txt_num);
		msg_num = (RelativeLayout) findViewById(R.id.msg_num);
		nav = (myGallery) findViewById(R.id.gal);
		pl = (ImageView) findViewById(R.id.pl);
		pr = (ImageView) findViewById(R.id.pr);
		vf = (myViewFlipper) findViewById(R.id.vf);
	}

	@Override
	public void init() {
		// Draws the head bar above its sibling views so the pages never cover it.
		headbar.bringToFront();

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		mNotificationReceiver = new NotificationReceiver();
		mPushDataReceiver = new PushDataReceiver();

		int screenWidth = this.getWindowManager().getDefaultDisplay()
				.getWidth();

		// The adapter is given the screen width read just above.
		navAdp = new NavAdapter(this, screenWidth);
		nav.setAdapter(navAdp);

		// 导航默认选中位置
		nav.setSelection(32769);

		// 初始化首页
		initHomePage();
		// 初始化好友动态显示
		initFriendAct();
		// 初始化分类列表显示
		initCategoryList();

		// Pages are added in id order 0, 1, 2, matching position % 3 in the nav listener; the
		// default selection 32769 gives 32769 % 3 = 0, the home page.
		vf.addView(homeView);
		vf.addView(lv);
		vf.addView(classView);
		// A swipe only moves the gallery selection, and the nav listener then compares position %
		// 3 with the current page id and flips only when they differ.
		vf.setViewSwitchListener(new myViewFlipper.ViewSwitchListener() {
			@Override
			public void onSwitched(boolean direction) {
				if (direction)
					switchRight();
				else
					switchLeft();
			}
		});
		
		// Only the very first launch shows GUIDE_DIALOG. The profile prompt
		// FULLFILL_NOTICE_DIALOG for a new registration is then deferred until the guide is
		// dismissed.
		boolean startGuid = spHelper.get("startGuid", true);
		// The key defaults to true, so a device with no stored value counts as a first launch, and
		// the flag is cleared before the guide is shown.
		if (startGuid) {
			spHelper.store("startGuid", false);
			showDialog(GUIDE_DIALOG);
		} else {
			if (MS.isRegister) {
				MS.isRegister = false;
				showDialog(FULLFILL_NOTICE_DIALOG);
			}
		}
		
		// The same preference is read again by PushDataReceiver when background data arrives.
		SharedPreferences sp = getSharedPreferences("push_data", Context.MODE_PRIVATE);
		pushBoardId = sp.getString("push_key", "");
		
		// init ad pic
		changeAdPic();
		
		// Both receivers are unregistered in onDestroy, so they must be registered exactly once,
		// here.
		registerReceiver(mPushDataReceiver, mPushDataReceiver.filter);
		
		serviceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {}
			
			public void onServiceConnected(ComponentName name, IBinder service) {}
		};
		
		// Uses the same action string that NotificationReceiver listens for.
		Intent serviceIntent = new Intent("com.mishang.service.NOTIFICATION_AND_NEW_FEED");
		
		registerReceiver(mNotificationReceiver, mNotificationReceiver.filter);
		
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(serviceIntent, serviceConn, BIND_AUTO_CREATE);
	}

	// 按当前视图统计跳转，首次进入好友动态时加载列表
	private void loadViews() {
		// Runs after every showLeft or showRight and logs a labelled event for the page now shown;
		// the feed's list is built only on its first visit, and the options menu's refresh shares
		// the v2state flag.
		switch (vf.getCurrentView().getId()) {
		case 0:
			sendLabelEvent("HomePage_JumpWhere", "Jump_Class");
			break;

		case 1:
			sendLabelEvent("HomePage_JumpWhere", "Jump_FriendAct");
			if(v2state){
				v2state = false;
				lv.build();
			}
			break;
		case 2:
			sendLabelEvent("HomePage_JumpWhere", "Jump_MyHome");
			break;

		default:
			break;
		}
	}

	/**
	 * Builds page id 0: a six-cell shortcut grid and the pushed picture.
	 */
	private void initHomePage() {
		homeView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.homepage, null);
		homeView.setId(0);

		pushPic = (ImageView) homeView.findViewById(R.id.adpic);
		// 分类列表字体
		String[] channels = { "最新", "最热", "图集", "迷人", "专题", "位置" };
		// 首页
		grid = (GridView) homeView.findViewById(R.id.ClassGridView);
		grid.setVerticalScrollBarEnabled(false);
		// A transparent selector, so tapped cells show no highlight.
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));

		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Icons are looked up by name, class1 to class6, in the same order as channels, so cell i
		// uses class(i+1) and channels[i].
		for (int i = 0; i < 6; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", getResources().getIdentifier("class" + (i + 1),
					"drawable", getPackageName()));
			map.put("itemName", channels[i]);
			lstImageItem.add(map);
		}
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(
				getApplicationContext(), lstImageItem,
				R.layout.home_grid_item, 
				new String[] {
						"itemImage", "itemName" },
				new int[] { 
						R.id.itemImage, R.id.itemName });
		grid.setAdapter(mSimpleAdapter);

		// Each position starts a different screen with the zoom animation, and ClassDetail and
		// HotBoards also receive an int extra that picks their content.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;
				switch (position) {
				case 0:
					sendLabelEvent("HomeButton", "LatestPins");
					intent = new Intent(HomePage.this,
							ClassDetail.class);
					// 设置为"最新"的参数
					intent.putExtra("category", 18);
					mStartActivity(intent, MSActivity.AnimType.zoom);
					break;
				case 1:
					sendLabelEvent("HomeButton", "HotPins");
					intent = new Intent(HomePage.this,
							ClassDetail.class);
					// 设置为"最热"的参数
					intent.putExtra("category", 17);
					mStartActivity(intent, MSActivity.AnimType.zoom);
					break;
				case 2:
					sendLabelEvent("HomeButton", "HotBoards");
					intent = new Intent(HomePage.this,
							HotBoards.class);
					intent.putExtra("type", 0);
					mStartActivity(intent, MSActivity.AnimType.zoom);
					break;
				case 3:
					sendLabelEvent("HomeButton", "Icons");
					intent = new Intent(HomePage.this, Reds.class);
					mStartActivity(intent, MSActivity.AnimType.zoom);
					break;
				case 4:
					sendLabelEvent("HomeButton", "Special");
					intent = new Intent(HomePage.this,
							HotBoards.class);
					intent.putExtra("type", 1);
					mStartActivity(intent, MSActivity.AnimType.zoom);
					break;
				case 5:
					sendLabelEvent("HomeButton", "NearBy");
					mStartActivity(new Intent(
							HomePage.this, Nearby.class),
							MSActivity.AnimType.zoom);
					break;
				default:
					break;
				}
			}
		});
		
		// The dialog is picked on every tap, so a board id that arrives later changes the choice
		// without rebuilding anything.
		pushPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// PUSH_DATA_DIALOG offers only the wallpaper option; SCREEN_DIALOG also links to
				// the pushed board.
				showDialog(Verify.isEmptyString(pushBoardId) ? PUSH_DATA_DIALOG : SCREEN_DIALOG);
			}
		});
	}

	/**
	 * Called only from SCREEN_DIALOG, after it has checked that pushBoardId is not empty.
	 */
	private void toPushBoard() {
		Intent intent = new Intent(this, Board.class);
		intent.putExtra("board_id", pushBoardId);
		mStartActivity(intent, MSActivity.AnimType.zoom);
	}

	/**
	 * Builds page id 2, where both the search box and its button open Search.
	 */
	private void initCategoryList() {
		classView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.class_list, null);
		classView.setId(2);
		classView.findViewById(R.id.search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mStartActivity(new Intent(HomePage.this,
								Search.class), MSActivity.AnimType.zoom);
					}
				});
		classView.findViewById(R.id.search_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mStartActivity(new Intent(HomePage.this,
								Search.class), MSActivity.AnimType.zoom);
					}
				});
		// 分类列表内容设置
		categoryList = (ListView) classView.findViewById(R.id.myclasslist);
		categoryListItem = getResources().getStringArray(R.array.class_list);
		cateData = new ArrayList<HashMap<String, Object>>();
		// Row i gets the string class_list[i] and the drawable named "a" + i, so row 0 uses a0.
		for (int i = 0; i < categoryListItem.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("classname", categoryListItem[i].toString());
			map.put("cicon",
					getResources().getIdentifier("a" + i, "drawable", getPackageName()));
			cateData.add(map);
		}
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(this,
				cateData, R.layout.class_list_item, new String[] {
						"cicon", "classname" }, new int[] { R.id.cicon,
						R.id.classname });
		categoryList.setAdapter(mSimpleAdapter);

		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				sendLabelEvent("HomeClass", cateData.get(position).get("classname").toString());
				Intent intent = new Intent(getApplicationContext(),
						ClassDetail.class);
				// The row position itself is sent as the category, so reordering
				// R.array.class_list changes which category each row opens.
				intent.putExtra("category", position);
				mStartActivity(intent);
			}
		});
	}

	// 初始化好友动态显示
	private void initFriendAct() {
		// Builds page id 1, the followed-users feed, and wires its paging, loading effect,
		// messages and pull-down head before lv.init().
		lv = (PullDownRefreshListView) getLayoutInflater().inflate(
				R.layout.my_follow, null);
		lv.setId(1);
		listhead = (RelativeLayout) LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.head, null);
		// 好友动态 拉动刷新UI
		headText = (TextView) listhead
				.findViewById(R.id.head_refresh);
		headLoading = (ProgressBar) listhead.findViewById(R.id.loading);
		arrow = (ImageView) listhead.findViewById(R.id.arrow);

		// 拉动刷新listView必须执行的
		lv.setHead(listhead);

		// Turns on the list's footer, used when loading further pages.
		lv.enableFooter();

		// 拉动刷新旋转动画
		rot = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.rot);
		rot_reverse = AnimationUtils.loadAnimation(
				getApplicationContext(),
				R.anim.rot_reverse);

		rot.setFillAfter(true);
		rot_reverse.setFillAfter(true);

		// fData is handed to the widget as its data set here and to the adapter below, and the
		// refresh thread prepends to it, so all of them share one list.
		this.fData = new ArrayList<Map<String, Object>>();
		fpost = new HashMap<String, String>();
		fpost.put("user_id", MS.userId);
		headpost = new HashMap<String, String>();
		headpost.put("user_id", MS.userId);
		// The first and later pages post fpost to f_url, and makePost adds the paging cursor.
		lv.setConnectParams(f_url, fpost);
		lv.setOuterDataSet(fData);
		// The data argument is not used, since the adapter is bound to the shared fData; h2 must
		// already be set (it is assigned at the end of this method) so item taps arrive as message
		// 2.
		lv.setAdapterBuilder(new AutoRefreshListView.AdapterBuilder() {
			
			@Override
			public ListAdapter buildAdapter(ArrayList<Map<String, Object>> data) {
				listAdp = new MyFollowListAdapter(HomePage.this, fData, lv);
				listAdp.setHandler(h2, 2);
				initTempValue();
				return listAdp;
			}
		});
		lv.setLoadingEffect(new LoadingEffect() {

			@Override
			public void isLoading() {
				// f_loaded limits blocking LOADING_DIALOG to the first load. Later page loads show
				// no dialog.
				if (!f_loaded)
					mShowDialog(LOADING_DIALOG);
			}

			@Override
			public void finishLoading() {
				if (!f_loaded) {
					f_loaded = true;
					mDismissDialog(LOADING_DIALOG);
				}
			}
		});
		// Since fData is newest-first, the last element is the oldest item, so its pin_id is the
		// cursor for the next older page; an empty list drops the key so the first page is
		// fetched.
		lv.setExtraPostMaker(new AutoRefreshListView.ExtraPost() {
			
			@Override
			public void makePost(Map<String, String> post) {
				if (fData.size() > 0) {
					post.put("last_pin", fData.get(fData.size() - 1).get("pin_id").toString());
				} else {
					if (post.containsKey("last_pin"))
						post.remove("last_pin");
				}
			}
		});
		// Message 2 is a tapped item, with its position as an Integer in msg.obj; message 3 comes
		// from the refresh thread when it ends.
		lv.setMessageDeal(new MessageDeal() {
			
			@Override
			public void dealMessage(Message msg) {
				switch (msg.what) {
				case 2: // 从好友动态转到主模块详细页
					((mishang) getApplication()).setList(fData);
					((mishang) getApplication()).setMap(fpost);
					Bundle info = new Bundle();
					info.putInt(ItemDetail.extra.POSITION, (Integer) msg.obj);
					info.putInt(ItemDetail.extra.PAGE, fpageNum);
					info.putString(ItemDetail.extra.URL, f_url);
					Intent intent = new Intent(HomePage.this,
							ItemDetail.class);
					intent.putExtras(info);
					mStartActivity(intent, MSActivity.AnimType.zoom);
					break;

				case 3: // 刷新完毕
					// Message 3 is sent from the refresh thread's finally block, so the head
					// resets after new items, an empty reply or a failure.
					headText.setText(R.string.pull_to_refresh);
					headLoading.setVisibility(View.INVISIBLE);
					arrow.setVisibility(View.VISIBLE);
					roted = false;
					lv.hideHead();
					// Scrolls to position 1, the same as a head bar tap on this page.
					lv.setSelection(1);
					break;
				default:
					break;
				}
			}
		});
		// Pulling past the threshold and releasing starts a FriendActRefreshHead thread; the head
		// stays in its loading state until message 3 arrives.
		lv.setPullDownListener(new PullDownRefreshListView.PullDownListener() {
			
			@Override
			public void PulledDown() {
				arrow.clearAnimation();
				arrow.setVisibility(View.INVISIBLE);
				headLoading.setVisibility(View.VISIBLE);
				headText.setText(R.string.pull_to_refresh_loading);
				new FriendActRefreshHead().start();
				// 如果未取消显示，则取消显示
				if (navAdp.hasNew()) navAdp.toggle(false);
			}
			
			@Override
			public void onPullingDown(boolean direction) {
				// direction true means the pull has passed the release point; roted keeps the
				// arrow from turning again on each move.
				if (direction && !roted) {
					headText.setText(R.string.pull_to_refresh_ready);
					arrow.clearAnimation();
					arrow.startAnimation(rot);
					roted = true;
				} else if (!direction && roted) {
					headText.setText(R.string.pull_to_refresh);
					arrow.clearAnimation();
					arrow.startAnimation(rot_reverse);
					roted = false;
				}
			}
			
			@Override
			public void onAbortPullDown() {
				// An aborted pull never starts a thread, so the head is reset here rather than by
				// message 3.
				headText.setText("下拉刷新");
				headLoading.setVisibility(View.INVISIBLE);
				arrow.setVisibility(View.VISIBLE);
				roted = false;
			}
		});
		lv.init();
		// Needs lv.init() to have run first.
		h2 = lv.getHandler();
	}

	// 获取好友动态最新内容的线程
	class FriendActRefreshHead extends Thread {
		@Override
		public void run() {
			if (fData != null && fData.size() > 0) {
				// With fData as [P9, P8], first_pin is P9; an empty list sends an empty first_pin.
				headpost.put("first_pin", fData.get(0).get("pin_id").toString());
			} else {
				headpost.put("first_pin", "");
			}
			try {
				ArrayList<Map<String, Object>> newestList;
				
				String newestResult = HttpConnect.httpPost(f_refresh_url, headpost);
				// An empty reply, a null list, an empty list, an IOException and a JSONException
				// all end with the same "nothing new" toast.
				if (Verify.isEmptyString(newestResult)) {
					showToast(R.string.pull_to_refresh_empty);
				} else {
					newestList = JSONConvert.getList(newestResult);
					
					if (newestList != null && newestList.size() != 0) {
						// New items are put at index 0, ahead of the older ones, so fData stays
						// newest-first. makePost and initTempValue rely on that order. The list's
						// data changes on the UI thread, as the list requires.
						h2.post(new Runnable() {
							// Example: a reply of [P11, P10] added at index 0 of [P9, P8] gives
							// [P11, P10, P9, P8], and initTempValue then stores P11.
							public void run() {
								if (fData == null)
									fData = newestList;
								else
									fData.addAll(0, newestList);
								lv.notifyDataSetChanged();
								initTempValue();
							}
						});
						showToast("刷新完毕," + newestList.size() + "条新内容");
					} else {
						showToast(R.string.pull_to_refresh_empty);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				showToast(R.string.pull_to_refresh_empty);
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.pull_to_refresh_empty);
			} finally {
				// Always sent, so the pull-down head is reset on every path.
				h2.sendEmptyMessage(3);
			}
		}
	}

	// 标准导航切换事件处理
	private void showLeft() {
		// Flips the page and then runs loadViews for the page now shown; the arrow buttons call
		// these two methods.
		vf.showLeft();
		loadViews();
	}

	private void showRight() {
		vf.showRight();
		loadViews();
	}

	// 除了初始化好友动态外全部控件点击时间监听初始化
	@Override
	public void setListeners() {
		// Tapping the badge cancels the message notification, opens the message list and shows the
		// empty badge right away, without waiting for a new count.
		msg_num.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLabelEvent("toMessage");
				nm.cancel(MS.nid.msg);
				Intent intent = new Intent(HomePage.this, MS_Message.class);
				mStartActivity(intent);
				msgEmpty.setVisibility(View.VISIBLE);
				msgText.setVisibility(View.INVISIBLE);
			}
		});

		// Opens the photo source dialog through tryPub, the same path as the menu's publish item.
		selectPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tryPub();
			}
		});

		// 跳转到MyHome页
		toMyHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLabelEvent("toMyHome");

				Intent intent = new Intent(HomePage.this, MyHome.class);
				mStartActivity(intent);
			}
		});

		// 加载视图导航控件事件
		nav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Maps position % 3 to page ids 0, 1, 2 and flips toward the target page; for example,
			// position 32770 gives 1, so it flips right from page 0 and left from page 2.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position % 3) {
				case 0:
					if (vf.getCurrentView().getId() == 2)
						showRight();

					if (vf.getCurrentView().getId() == 1)
						showLeft();
					break;
				case 1:
					if (vf.getCurrentView().getId() == 2) {
						showLeft();
					}
					if (vf.getCurrentView().getId() == 0) {
						showRight();
					}
					break;
				case 2:
					if (vf.getCurrentView().getId() == 1)
						showRight();
					if (vf.getCurrentView().getId() == 0)
						showLeft();
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 导航左右切换控件事件
		pl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips first and then moves the selection, so the listener finds the page already
				// matching; 0 wraps to 65534, and 65534 % 3 = 2, the page left of 0.
				showLeft();
				int pos = nav.getSelectedItemPosition() - 1;
				if (pos < 0)
					pos = 65534;
				nav.setSelection(pos);
			}
		});
		pr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 65535 wraps to 0, and both give 0 when taken modulo 3, so the wrap leaves the
				// page the same.
				showRight();
				int pos = nav.getSelectedItemPosition() + 1;
				if (pos == 65535)
					pos = 0;
				nav.setSelection(pos);
			}
		});

		// A tap on the head bar scrolls whichever list is showing back to its top; the home page
		// has no list and is left as it is.
		headbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (vf.getCurrentView().getId() == 1 && lv != null
						&& lv.getAdapter() != null)
					lv.setSelection(1);
				if (vf.getCurrentView().getId() == 2 && categoryList != null
						&& categoryList.getAdapter() != null)
					categoryList.setSelection(0);
			}
		});
	}

	/**
	 * Called after a swipe to move the gallery one step, with the same wrap as the left arrow.
	 */
	private void switchLeft() {
		int pos = nav.getSelectedItemPosition() - 1;
		if (pos < 0)
			pos = 65534;
		nav.setSelection(pos);
	}

	/**
	 * Same wrap as the right arrow: 65535 becomes 0, which has the same page.
	 */
	private void switchRight() {
		int pos = nav.getSelectedItemPosition() + 1;
		if (pos == 65535)
			pos = 0;
		nav.setSelection(pos);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 0 and 1 are the album and camera picks started by PHOTO_OPTION_DIALOG.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
			case 1:
				// For a camera pick fileUri is set and passed on; for an album pick it was
				// cleared, so the Uri returned in data is used instead.
				Intent intent = new Intent(this, MS_Photo_Pub.class);
				if(fileUri != null){
					intent.putExtra("uri", fileUri);
				}
				else{
					intent.putExtra("uri", data.getData());
				}
				// Cleared so a later album pick cannot reuse an old camera file.
				fileUri = null;
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 显示头像
		if (getMSApplication().getAvatar() != null) {
			Bitmap bmp = getMSApplication().getAvatar();
			toMyHome.setImageBitmap(PictureDecorator.fitBitmap(bmp, 40, 40));
		}
	}
	
	/**
	 * Releases the binding and both receivers from init, in the same pairs.
	 */
	public void onDestroy() {
		unbindService(serviceConn);
		unregisterReceiver(mNotificationReceiver);
		unregisterReceiver(mPushDataReceiver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		switch (id) {
		// The checkbox starts from the stored AlwaysDelCache value and stores each change at once;
		// confirming starts the cache-delete service action only when it is checked, then
		// finishes.
		case EXIT_DIALOG: // 退出确认
			builder.setTitle(R.string.exit_confirm);
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.exit_confirm_dialog,
					(ViewGroup) findViewById(R.id.logoutdialog));
			builder.setView(layout);
			// 检查是否选中checkbox
			ischeck = (CheckBox) layout.findViewById(R.id.delcache);
			ischeck.setChecked(spHelper.get("AlwaysDelCache", false));
			ischeck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					spHelper.store("AlwaysDelCache", isChecked);
				}
			});
			builder.setPositiveButton(R.string.dialog_positive,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							if (ischeck.isChecked()) {
								Intent intent = new Intent();
								intent.setAction("com.mishang.service.DEL_CACHE");
								startService(intent);
							}
							finish();
						}
					});
			builder.setNegativeButton(R.string.dialog_nagtive, null);
			dialog = builder.create();
			break;
		case PHOTO_OPTION_DIALOG: // 选择图片来源
			builder.setTitle(R.string.photo_option_title);
			builder.setItems(R.array.photo_option,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							// Album pick with request code 0; fileUri is cleared so the result's
							// own Uri is used.
							case 0:
								sendLabelEvent("HomePage_Share", "Album");
								Intent getImage = new Intent(
										Intent.ACTION_GET_CONTENT);
								getImage.addCategory(Intent.CATEGORY_OPENABLE);
								getImage.setType("image/*");
								fileUri = null;
								startActivityForResult(getImage, 0);
								break;
							case 1:
								sendLabelEvent("HomePage_Share", "TakePic");
								Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
								// The camera saves its photo where it is told to, and its result
								// then carries no data.
								fileUri = SDCard.newCameraPhoto();
								intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
								startActivityForResult(intent, 1);
								break;
							}
						}
					});
			dialog = builder.create();
			break;
		// Stores the checkbox state under publis_dialog_alert, and its positive button leads on to
		// the photo source dialog.
		case PUB_ALERT_DIALOG: // 发布提示
			builder.setTitle(R.string.pub_alert_title);
			View v = getLayoutInflater().inflate(R.layout.pub_alert_dialog,
					null);
			CheckBox cb = (CheckBox) v.findViewById(R.id.alert_check);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					spHelper.store("publis_dialog_alert", isChecked);
				}
			});
			((TextView) v.findViewById(R.id.alert_txt))
					.setText(getString(R.string.pub_dialog_alert));
			builder.setView(v);
			builder.setPositiveButton(R.string.dialog_positive,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showDialog(PHOTO_OPTION_DIALOG);
						}
					}).setNegativeButton(R.string.dialog_nagtive, null);
			dialog = builder.create();
			break;
		// The whole guide view is tappable; dismissing it then shows the profile prompt for a new
		// registration, finishing the deferral that init set up.
		case GUIDE_DIALOG: // 首次启动引导
			dialog = new Dialog(this, R.style.GuidDialog);
			LinearLayout dialogFace = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.first_guid_dialog, null);
			dialog.setContentView(dialogFace);
			dialogFace.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(GUIDE_DIALOG);
					if (MS.isRegister) {
						MS.isRegister = false;
						showDialog(FULLFILL_NOTICE_DIALOG);
					}
				}
			});
			break;
		// With no pushed picture, the wallpaper falls back to a bundled drawable; the event is
		// logged in finally, so it is sent even when the wallpaper call fails.
		case PUSH_DATA_DIALOG: // 无推送画板时的壁纸设置
			builder.setTitle("屏幕控制").setItems(
					R.array.empty_push_dialog_items,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								try {
									if (pushImg != null) {
										((WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE))
											.setBitmap(pushImg);
									} else {
										((WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE))
											.setResource(R.drawable.test);
									}
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									sendLabelEvent("SetWallPaper");
								}
								break;
							}
						}
					});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
		// Here the wallpaper is set only when a picture exists, and item 1 opens the pushed board.
		case SCREEN_DIALOG: // 有推送画板时的壁纸设置
			builder.setTitle("屏幕控制").setItems(
					R.array.norm_push_dialog_items,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								sendLabelEvent("SetWallPaper");
								if (pushImg != null) {
									try {
										((WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE))
											.setBitmap(pushImg);
									} catch (IOException e) {
										e.printStackTrace();
									} 
								}
								break;
							case 1:
								sendLabelEvent("ToPushBoard");
								if (!Verify.isEmptyString(pushBoardId))
									toPushBoard();
								break;
							}
						}
					});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
		// Both the positive button and a tap on the picture open EditDetail; the picture is not a
		// dialog button, so it dismisses the dialog itself.
		case FULLFILL_NOTICE_DIALOG: // 提示完善资料
			View view = getLayoutInflater().inflate(
					R.layout.fullfill_notice_dialog, null);
			builder.setTitle(
					R.string.fullfill_title)
					.setView(view)
					.setNegativeButton(R.string.fullfill_negative, null)
					.setPositiveButton(R.string.fullfill_positive, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 前往编辑资料页
							Intent intent = new Intent(HomePage.this, EditDetail.class);
							mStartActivity(intent, MSActivity.AnimType.zoom);
						}
					});
			view.findViewById(R.id.userpic).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissDialog(FULLFILL_NOTICE_DIALOG);
					// 前往编辑资料页
					Intent intent = new Intent(HomePage.this, EditDetail.class);
					mStartActivity(intent, MSActivity.AnimType.zoom);
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids run from Menu.FIRST + 1 to + 5 and must match the cases in
		// onOptionsItemSelected.
		menu.add(0, Menu.FIRST + 1, 1, "刷新").setIcon(R.drawable.menu_ref);
		menu.add(0, Menu.FIRST + 2, 2, "发布").setIcon(R.drawable.menu_pub);
		menu.add(0, Menu.FIRST + 3, 3, "设置").setIcon(R.drawable.menu_set);
		menu.add(0, Menu.FIRST + 4, 4, "帮助").setIcon(R.drawable.menu_help);
		menu.add(0, Menu.FIRST + 5, 5, "关于").setIcon(R.drawable.menu_about);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false after handling any item.
        switch (item.getItemId()) {
        case Menu.FIRST + 1:
        	// The feed's list is built the first time, as the page switch does
        	if (v2state) {
        		v2state = false;
        		lv.build();
        	} else
        		new FriendActRefreshHead().start();
            break;
        case Menu.FIRST + 2:
        	tryPub();
            break;
        case Menu.FIRST + 3:
        	sendLabelEvent("Menu_toMyHome");
			Intent editIntent = new Intent(this, EditOption.class);
			mStartActivity(editIntent, MSActivity.AnimType.zoom);
            break;
        case Menu.FIRST + 4:
        	sendLabelEvent("Menu_toHelp");
        	// 跳转到帮助页
        	Intent helpIntent = new Intent(this, Help.class);
			mStartActivity(helpIntent, MSActivity.AnimType.zoom);
            break;
        case Menu.FIRST + 5:
        	sendLabelEvent("Menu_toAbout");
        	// 跳转到关于页
        	Intent aboutIntent = new Intent(this, About.class);
        	mStartActivity(aboutIntent, MSActivity.AnimType.zoom);
            break;
        }
        return false;
	}
	
	/**
	 * Opens the photo source dialog directly.
	 */
	private void tryPub() {
		showDialog(PHOTO_OPTION_DIALOG);
	}
	
	/**
	 * Loads the picture saved by the background service; if there is no temp directory, or
	 * decodeFile returns null for a missing or unreadable file, the current picture is kept.
	 */
	private void changeAdPic() {
		String dir = SDCard.getPath("temp");
        if (dir != null) {
        	String filePath = dir + Verify.MD5("tempwallpaperimg") + ".msh";
        	pushImg = BitmapFactory.decodeFile(filePath);
        	if (pushImg != null)
        		pushPic.setImageBitmap(pushImg);
        } 
	}
	
	/**
	 * Stores the newest item's pin_id under "last_pin" in the application's temp values; makePost
	 * uses the same key name for the oldest item in the request. Nothing is stored when fData is
	 * empty.
	 */
	private void initTempValue() {
		if (!Verify.isEmptyList(fData)) {
			String last_pin = (String) fData.get(0).get("pin_id");
			getMSApplication().setTempValue("last_pin", last_pin);
		}
	}
	
	/**
	 * A msg_num of 3 shows "3" on the badge, and 0 or less shows the empty icon; hasNewFeed is
	 * cleared after setting the nav mark, so each flag shows the mark once.
	 */
	private void toggleLocalNotificationState() {
		if (MS.msg_num > 0) {
			msgEmpty.setVisibility(View.INVISIBLE);
			msgText.setVisibility(View.VISIBLE);
			msgText.setText("" + MS.msg_num);
		} else {
			msgEmpty.setVisibility(View.VISIBLE);
			msgText.setVisibility(View.INVISIBLE);
		}
		
		if (MS.hasNewFeed) {
			MS.hasNewFeed = false;
			navAdp.toggle(true);
		}
	}
	
	/**
	 * Fires on the same action the bound service is started with, and hands the badge update to
	 * the UI thread.
	 */
	private class NotificationReceiver extends BroadcastReceiver {
		
		public IntentFilter filter;
		
		public NotificationReceiver() {
			filter = new IntentFilter("com.mishang.service.NOTIFICATION_AND_NEW_FEED");
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					toggleLocalNotificationState();
				}
			});
		}
	}
	
	/**
	 * An image-done broadcast reloads the picture; any other action it receives, which here means
	 * data-done, rereads the board id that decides which dialog the picture opens.
	 */
	private class PushDataReceiver extends BroadcastReceiver {
		
		public IntentFilter filter;
		
		public PushDataReceiver() {
			filter = new IntentFilter();
			filter.addAction("com.mishang.action.BACKGROUND_DATA_DONE");
			filter.addAction("com.mishang.action.BACKGROUND_IMAGE_DONE");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.mishang.action.BACKGROUND_IMAGE_DONE")) {
				changeAdPic();
			} else {
				SharedPreferences sp = getSharedPreferences("push_data", Context.MODE_PRIVATE);
				pushBoardId = sp.getString("push_key", "");
			}
		}
		
	}
}
