/*
 * Runs a three-way search screen for pins, boards and users, each in its own tab: a PuzzleView of
 * tiles, a list of boards and a grid of users. A query from the button or an ACTION_SEARCH intent
 * marks all three modes for refresh and starts SearchUtil. Its SearchDone callback stores the raw
 * result in dataString, and startBuild picks a BuildPin, BuildBoard or BuildUser thread for the
 * selected mode. Those threads parse off the UI thread and report through per-mode handlers,
 * replacing or appending data. Scrolling to the end asks for the next page, and an empty page
 * steps the page back.
 */
package ssyx.MiShang.UI;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.R;
import ssyx.MiShang.adapter.BoardListAdapter;
import ssyx.MiShang.adapter.UserGridAdapter;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.common.SearchUtil;
import ssyx.MiShang.mishang;
import ssyx.MiShang.model.BaseTabHostActivity;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.Verify;
import ssyx.MiShang.widget.Puzzle;
import ssyx.MiShang.widget.PuzzleView;

/**
 * 搜索界面，图片、图集、用户搜索
 */
public class Search extends BaseTabHostActivity {
	private AutoCompleteTextView edit;
	private ImageButton go;
	private RadioGroup radioGp;
	/**
	 * findViews gives these buttons the ids 0, 1 and 2, so the checked id is also the tab index
	 * and modelIndex.
	 */
	private RadioButton[] radios = new RadioButton[3];
	private PuzzleView sv;
	private ListView lv;
	private GridView gv;
	private ProgressBar loadingIndicator;

	private InputMethodManager imm;
	/**
	 * Selected mode: 0 pins, 1 boards, 2 users; startBuild switches on it.
	 */
	private int modelIndex;

	/**
	 * A true refresh flag means the next result for that mode replaces its data instead of
	 * appending to it; a new query sets all three, and startBuild clears each one as it builds.
	 */
	private boolean pinRefresh = true;
	private boolean boardRefresh = true;
	private boolean userRefresh = true;

	/**
	 * True only for a query typed or received by intent, so the blocking dialog shows for new
	 * searches but not for page loads.
	 */
	private boolean isSearching = false;

	private SearchUtil search;
	/**
	 * Last raw result from SearchDone; the build threads read it from here, so it holds one result
	 * at a time.
	 */
	private String dataString;
	private ArrayList<Map<String, Object>> pData, bData, uData, singlePin,
			newPins, newBoards, newUsers;
	private BoardListAdapter boardAdp;
	private UserGridAdapter gridAdp;
	private int screenWidth;

	/**
	 * Set when a page request is made for that mode, so startBuild appends the next result;
	 * cleared as the build starts.
	 */
	private boolean pinMore, boardMore, userMore;
	/**
	 * Blocks a second page request while the list or grid is still building; cleared by handler
	 * message 4.
	 */
	private boolean boardLoading, userLoading;
	private Handler pin_handler, board_handler, user_handler;

	private String searchString;

	@Override
	public void setContent() {
		setContentView(R.layout.search);

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// 获取键盘管理器
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

	}

	@Override
	public void passData() {
	}

	@Override
	public void findViews() {
		edit = (AutoCompleteTextView) findViewById(R.id.edit);
		go = (ImageButton) findViewById(R.id.go);
		radioGp = (RadioGroup) findViewById(R.id.options);
		radios[0] = (RadioButton) findViewById(R.id.option1);
		// Replaces the layout ids with 0 to 2 so onCheckedChanged receives the index directly.
		radios[0].setId(0);
		radios[1] = (RadioButton) findViewById(R.id.option2);
		radios[1].setId(1);
		radios[2] = (RadioButton) findViewById(R.id.option3);
		radios[2].setId(2);
		radioGp.check(0);

		sv = (PuzzleView) findViewById(R.id.scroll);
		lv = (ListView) findViewById(R.id.list);
		gv = (GridView) findViewById(R.id.grid);
		loadingIndicator = (ProgressBar) findViewById(R.id.progress);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.backWard);
		go.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 隐藏键盘
				imm.hideSoftInputFromWindow(Search.this.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				searchString = edit.getText().toString();
				// Blank input starts nothing and leaves the flags unchanged.
				if (!Verify.isEmptyString(searchString)) {
					isSearching = true;
					// All three modes become stale, so each one rebuilds from scratch the first
					// time its result arrives.
					userRefresh = boardRefresh = pinRefresh = true;
					search.startSearch(searchString);
				}
			}
		});
		radioGp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				modelIndex = checkedId;
				tabHost.setCurrentTab(modelIndex);
				search.setModelIndex(modelIndex);
				// Switching tabs re-runs the search only if that mode has not been built for the
				// current query; otherwise its results stay as they are.
				if (
				(checkedId == 0 && pinRefresh) || (checkedId == 1 && boardRefresh) || (checkedId == 2 && userRefresh)
						) {
					search.startSearch();
				}
			}
		});
	}

	@Override
	public boolean prepareProgressDialog(int id) {
		boolean re = true;
		switch (id) {
		case TASK_DIALOG:
			// TASK_DIALOG is the only one this screen prepares. Its text includes the current
			// query.
			setProgressDialogMessage(TASK_DIALOG, "正在搜索：\"" + searchString
					+ "\"");
			break;
		default:
			re = false;
			break;
		}
		return re;
	}

	@Override
	public void init() {
		initScroll();
		initList();
		initGrid();

		search = new SearchUtil();
		search.setLoadingEffect(new LoadingEffect() {
			@Override
			public void isLoading() {
				// Page loads also pass through this effect; the flag keeps the dialog to new
				// queries only.
				if (isSearching)
					mShowDialog(TASK_DIALOG);
			}

			@Override
			public void finishLoading() {
				if (isSearching) {
					isSearching = false;
					mDismissDialog(TASK_DIALOG);
				}
			}
		});
		search.setSearchDone(new SearchUtil.SearchDone() {
			@Override
			public void emptyResult() {
				Toast.makeText(getApplicationContext(),
						R.string.empty_more_data, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void normalResult(String dataStr, String numStr) {
				dataString = dataStr;
				// An empty result gives the same toast as emptyResult, but the counts are still
				// updated through setNum.
				if (Verify.isEmptyString(dataString)) {
					emptyResult();
				} else {
					startBuild();
				}
				setNum(numStr);
			}
		});
		// The system search delivers the query in SearchManager.QUERY; it is handled the same way
		// as the go button.
		if (getIntent() != null && getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_SEARCH)) {
			searchString = getIntent().getStringExtra(SearchManager.QUERY);
			edit.setText(searchString);
			edit.setSelection(searchString.length());
			isSearching = true;
			userRefresh = boardRefresh = pinRefresh = true;
			search.startSearch(searchString);
		}
	}

	/**
	 * SearchView onNewIntent这里处理
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent comes first so that getIntent below returns this new intent rather than the
		// launching one.
		setIntent(intent);
		if (intent != null && intent.getAction() != null
				&& intent.getAction().equals(Intent.ACTION_SEARCH)) {
			searchString = getIntent().getStringExtra(SearchManager.QUERY);
			edit.setText(searchString);
			edit.setSelection(searchString.length());
			isSearching = true;
			userRefresh = boardRefresh = pinRefresh = true;
			search.startSearch(searchString);
		}
	}

	private void startBuild() {
		// Refresh wins over more; if neither flag is set for the current mode, the result is
		// ignored. Example: after a new query on the board tab, boardRefresh is true, so
		// BuildBoard(true) replaces bData.
		switch (modelIndex) {
		case 0:
			if (pinRefresh) {
				// Cleared before the thread starts, so a later result for the same query appends
				// instead of rebuilding.
				pinRefresh = false;
				(new BuildPin(true)).start();
			} else if (pinMore) {
				pinMore = false;
				(new BuildPin()).start();
			}
			break;
		case 1:
			if (boardRefresh) {
				boardRefresh = false;
				(new BuildBoard(true)).start();
			} else if (boardMore) {
				boardMore = false;
				(new BuildBoard()).start();
			}
			break;
		case 2:
			if (userRefresh) {
				userRefresh = false;
				(new BuildUser(true)).start();
			} else if (userMore) {
				userMore = false;
				(new BuildUser()).start();
			}
			break;
		}
	}

	private void initScroll() {
		sv.setWidthSpec(screenWidth);
		sv.init();
		// BuildPin posts tile work to the PuzzleView's own handler.
		pin_handler = sv.getHandler();
		sv.setBuilder(new PuzzleView.Builder() {
			@Override
			public void build(int page) {
				// The view asks for the next page when it needs more; setting pinMore makes
				// startBuild append that page.
				pinMore = true;
				search.pageIncr();
			}
		});
		sv.setLoadingEffect(new LoadingEffect() {
			public void isLoading() {
				showProgress(true);
			}

			public void finishLoading() {
				showProgress(false);
			}
		});
		// A reused one-item list that holds the tapped pin for ItemDetail.
		singlePin = new ArrayList<Map<String, Object>>();
		sv.setPuzzleItemClickListener(new PuzzleView.PuzzleItemClickListener() {
			public boolean onClick(int id) {
				// 图片点击，查看大图
				singlePin.clear();
				// id is a tile sid, which BuildPin sets to the pin's index in pData.
				singlePin.add(pData.get(id));
				((mishang) getApplication()).setList(singlePin);
				((mishang) getApplication())
						.setMap(new HashMap<Integer, Bitmap>());
				Intent intent = new Intent(Search.this, ItemDetail.class);
				intent.putExtra(ItemDetail.extra.FROM_TYPE, ItemDetail.SINGLE_MODE);
				mStartActivity(intent, MSActivity.AnimType.zoom);
				return true;
			}
		});
	}

	private void initList() {
		board_handler = new Handler() {
			public void handleMessage(Message msg) {
				// Messages from BuildBoard and CacheView: 0 is an empty page, 1 attaches the new
				// adapter, 2 redraws, 3 shows progress, and 4 hides progress and releases
				// boardLoading.
				switch (msg.what) {
				case 0:
					// Undoes the page step that produced nothing, so the next scroll asks for the
					// same page again.
					search.pageDecr();
					// 空提示
					Toast.makeText(getApplicationContext(),
							R.string.empty_more_data, Toast.LENGTH_LONG).show();
					break;
				case 1:
					lv.setAdapter(boardAdp);
					break;
				case 2:
					boardAdp.notifyDataSetChanged();
					break;
				case 3:
					// 显示进度条
					showProgress(true);
					break;
				case 4:
					// 隐藏进度条
					boardLoading = false;
					showProgress(false);
					break;
				}
			}
		};
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			int totalCount;
			int firstVisible;
			int visibleCount;

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				firstVisible = firstVisibleItem;
				visibleCount = visibleItemCount;
				totalCount = totalItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// At rest with the last row in view, another page is requested. Example: first
					// 10, visible 5 and total 15 give 15 >= 15. With no rows, 0 + 0 >= 0 also
					// holds.
					if ((firstVisible + visibleCount >= totalCount)
							&& !boardLoading) {
						// 显示更多
						boardLoading = true;
						boardMore = true;
						search.pageIncr();
					}
					// Each time scrolling stops, covers are loaded for the rows around the visible
					// window and freed elsewhere.
					cacheView = new CacheView(firstVisible, visibleCount,
							totalCount);
					cacheView.start();
				}
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					// A new scroll stops the running cache pass; the pass exits at its next check
					// of its state flag.
					if (cacheView != null && cacheView.isAlive()) {
						cacheView.over();
						cacheView = null;
						System.gc();
					}
				}
			}
		});
	}

	private void initGrid() {
		user_handler = new Handler() {
			public void handleMessage(Message msg) {
				// Same message codes as board_handler; case 1 builds a new grid adapter over uData
				// each time.
				switch (msg.what) {
				case 0:
					search.pageDecr();
					// 空提示
					showToast(R.string.empty_more_data);
					break;
				case 1:
					gridAdp = new UserGridAdapter(Search.this, uData);
					gridAdp.setParent(gv);
					gridAdp.setHandler(user_handler);
					gv.setAdapter(gridAdp);
					break;
				case 2:
					gridAdp.notifyDataSetChanged();
					break;
				case 3:
					// 显示进度条
					showProgress(true);
					break;
				case 4:
					// 隐藏进度条
					userLoading = false;
					showProgress(false);
					break;
				}
			}
		};
		gv.setOnScrollListener(new AbsListView.OnScrollListener() {
			int totalCount;
			int firstVisible;
			int visibleCount;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				firstVisible = firstVisibleItem;
				visibleCount = visibleItemCount;
				totalCount = totalItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The same end-of-grid check as the list, without a cover cache.
					if ((firstVisible + visibleCount >= totalCount)
							&& !userLoading) {
						userLoading = true;
						userMore = true;
						search.pageIncr();
					}
				}
			}
		});
	}

	protected void initTabs() {
		// Tabs are added as pins, boards, users so they match the indices 0 to 2 used by
		// setCurrentTab.
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1")
				.setContent(R.id.scroll));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("tab2")
				.setContent(R.id.list));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("tab3")
				.setContent(R.id.grid));
	}

	class BuildPin extends Thread {
		// true为刷新
		private boolean state;

		public BuildPin() {
			this(false);
		}

		public BuildPin(boolean refresh) {
			this.state = refresh;
		}

		@Override
		public void run() {
			try {
				// An empty list and a JSONException both step the page back and send message 0.
				newPins = JSONConvert.getList(dataString);
				if (Verify.isEmptyList(newPins)) {
					search.pageDecr();
					pin_handler.sendEmptyMessage(0);
				} else {
					// 如果refresh为true或者当前数据为null则使用新数据替换当前数据
					int dataSize = 0;
					// Also replaces when nothing is held yet, so the first page after an empty
					// state becomes the base list.
					if (state || Verify.isEmptyList(pData)) {
						// The old tiles go before the new ones are added; their sids index the
						// old results.
						pin_handler.post(new Runnable() {
							public void run() {
								sv.clear();
							}
						});
						pData = newPins;
					} else {
						// New tiles get sids after the existing ones. Example: 20 pins held and 10
						// new give sids 20 to 29, which match their positions in pData.
						dataSize = pData.size();
						pData.addAll(newPins);
					}
					for (int i = 0; i < newPins.size(); i++) {
						(new Puzzle(Search.this, screenWidth)
								.sid(dataSize + i)
								.setHandler(pin_handler, 1, 2)
								.setData(newPins.get(i)))
								.init();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// 负面反馈：空提示
				search.pageDecr();
				pin_handler.sendEmptyMessage(0);
			} finally {
				// Runs on success and on failure, ending the view's refresh state and sending
				// message 4.
				sv.setRefreshState(false);
				pin_handler.sendEmptyMessage(4);
			}
		}
	}

	// 加载图片优化策略：动态装入，动态卸载
	private CacheView cacheView;

	/**
	 * A background pass over board rows that loads up to six cover bitmaps for rows near the
	 * visible window and recycles the covers of rows outside it; over() ends the pass at its next
	 * loop check.
	 */
	class CacheView extends Thread {
		private int totalCount;
		private int firstVisible;
		private int visibleCount;
		/**
		 * Run flag, cleared by over() from the UI thread.
		 */
		private boolean state;

		public CacheView(int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			this.firstVisible = firstVisibleItem;
			this.visibleCount = visibleItemCount;
			this.totalCount = totalItemCount;
			this.state = true;
		}

		public void over() {
			this.state = false;
		}

		@Override
		public void run() {
			for (int i = 0; i < totalCount && this.state; i++) {
				// 可见项及其前后两项的图片装入内存
				if (i >= firstVisible - 2 && i <= firstVisible + visibleCount + 2) {
					try {
						JSONArray jarray = new JSONArray(bData.get(i).get(
								"cover_imgs").toString());
						// Rows loaded before only fetch slots that are still null, so a revisit
						// does not download again.
						if (boardAdp.Images.containsKey(i)
								&& boardAdp.Images.get(i) != null) {
							// 用于滑屏但已缓存过的项，只填充null项
							for (int j = 0; j < jarray.length() && this.state
									&& j <= 5; j++) {
								if (boardAdp.Images.get(i)[j] == null)
									try {
										boardAdp.Images.get(i)[j] = HttpConnect
												.cacheFile(
														jarray.get(j)
																.toString(),
														1);
									} catch (IOException e) {
										e.printStackTrace();
									} finally {
										board_handler.sendEmptyMessage(2);
									}
							}
						} else {
							boardAdp.Images.put(i, new Bitmap[6]);
							for (int j = 0; j < jarray.length() && this.state
									&& j <= 5; j++)
								try {
									boardAdp.Images.get(i)[j] = HttpConnect
											.cacheFile(jarray.get(j).toString(),
													1);
								} catch (IOException e) {
									e.printStackTrace();
									boardAdp.Images.get(i)[j] = null;
								} catch (JSONException e) {
									e.printStackTrace();
									boardAdp.Images.get(i)[j] = null;
								} finally {
									board_handler.sendEmptyMessage(2);
								}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 范围外的项，图片引用置为null
				} else
					if (boardAdp.Images.containsKey(i)
							&& boardAdp.Images.get(i) != null) {
						for (int j = 0; j < boardAdp.Images.get(i).length
								&& this.state; j++) {
							if (boardAdp.Images.get(i)[j] != null) {
								// The reference is dropped from the array before recycling so the
								// adapter no longer draws it; each freed slot triggers a redraw.
								Bitmap bmp = boardAdp.Images.get(i)[j];
								boardAdp.Images.get(i)[j] = null;
								if (!bmp.isRecycled())
									bmp.recycle();
								board_handler.sendEmptyMessage(2);
							}
						}
					}
			}
		}
	}

	private void showProgress(boolean show) {
		if (show)
			loadingIndicator.setVisibility(View.VISIBLE);
		else
			loadingIndicator.setVisibility(View.INVISIBLE);
	}

	private void setNum(String numString) {
		try {
			// Expects pin_pin, board_board and account_user counts; a pin_pin of 12 labels the
			// first button 图片12. Any parse failure sets all three labels to zero.
			JSONObject nums = new JSONObject(numString);
			radios[0].setText("图片" + nums.getInt("pin_pin"));
			radios[1].setText("图集" + nums.getInt("board_board"));
			radios[2].setText("用户" + nums.getInt("account_user"));
		} catch (JSONException e) {
			e.printStackTrace();
			radios[0].setText("图片" + 0);
			radios[1].setText("图集" + 0);
			radios[2].setText("用户" + 0);
		}
	}

	class BuildBoard extends Thread {
		private boolean state;

		public BuildBoard() {
			this(false);
		}

		public BuildBoard(boolean refresh) {
			this.state = refresh;
		}

		@Override
		public void run() {
			// Progress shows before parsing; the finally block always sends 4 to hide it.
			board_handler.sendEmptyMessage(3);
			try {
				newBoards = JSONConvert.getList(dataString);
				if (Verify.isEmptyList(newBoards)) {
					board_handler.sendEmptyMessage(0);
				} else {
					if (state || Verify.isEmptyList(bData)) {
						bData = newBoards;
						// A refresh gets a new adapter, and message 1 attaches it to the list
						// before the covers load.
						boardAdp = new BoardListAdapter(Search.this, bData);
						board_handler.sendEmptyMessage(1);
						// Covers load for every row of the new page, with a redraw after each one.
						for (int i = 0; i < bData.size(); i++) {
							JSONArray jarray = new JSONArray(bData.get(i).get(
									"cover_imgs").toString());
							boardAdp.Images.put(i, new Bitmap[6]);
							for (int j = 0; j < jarray.length() && j <= 5; j++) {
								try {
									Bitmap bmp = HttpConnect
											.cacheFile(jarray.get(j).toString(),
													1);
									boardAdp.Images.get(i)[j] = bmp;
								} catch (IOException e) {
									e.printStackTrace();
									boardAdp.Images.get(i)[j] = null;
								} catch (JSONException e) {
									e.printStackTrace();
									boardAdp.Images.get(i)[j] = null;
								}
								board_handler.sendEmptyMessage(2);
							}
						}
					} else {
						// Appended boards get no covers here. CacheView fills them in after
						// scrolling stops near them. They join the shown list on the UI thread, as
						// the list requires.
						final ArrayList<Map<String, Object>> more = newBoards;
						board_handler.post(new Runnable() {
							public void run() {
								bData.addAll(more);
								boardAdp.notifyDataSetChanged();
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// 负面反馈
				board_handler.sendEmptyMessage(0);
			} finally {
				board_handler.sendEmptyMessage(4);
			}
		}
	}

	class BuildUser extends Thread {
		private boolean state;

		public BuildUser() {
			this(false);
		}

		public BuildUser(boolean refresh) {
			this.state = refresh;
		}

		@Override
		public void run() {
			// Progress shows first; message 4 in finally hides it and clears userLoading.
			user_handler.sendEmptyMessage(3);
			try {
				newUsers = JSONConvert.getList(dataString);
				if (Verify.isEmptyList(newUsers)) {
					user_handler.sendEmptyMessage(0);
				} else {
					if (state || Verify.isEmptyList(uData)) {
						uData = newUsers;
						// Message 1 makes the grid adapter over the new uData on the UI thread.
						user_handler.sendEmptyMessage(1);
					} else {
						// They join the shown grid on the UI thread, as the grid requires.
						final ArrayList<Map<String, Object>> more = newUsers;
						user_handler.post(new Runnable() {
							public void run() {
								uData.addAll(more);
								gridAdp.notifyDataSetChanged();
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// 负面反馈
				user_handler.sendEmptyMessage(0);
			} finally {
				user_handler.sendEmptyMessage(4);
			}
		}
	}
}
