/*
 * A ListView that loads its rows page by page from a POST request and fetches the next page when
 * the user scrolls to the bottom or taps the optional footer. The caller sets the URL, parameters
 * and adapter builder, then must call init() before build() or refresh(), because init creates the
 * handler, connection manager and result dealer those use. Parsed pages reach the handler, which
 * either builds a new adapter (BUILD) or appends and notifies (NOTIFY_DATASET_CHANGED). pageNum,
 * isRefreshing and isLocked are shared by scroll events, the footer and the result callbacks to
 * keep one load at a time and to stop paging once a page comes back empty.
 */
package ssyx.MiShang.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import ssyx.MiShang.R;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.common.MessageDeal;
import ssyx.MiShang.common.ToastHandler;
import ssyx.MiShang.net.BaseConnectManager;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.Verify;

public class AutoRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Set before each next-page request and cleared in finallyDo; while true, scroll and footer
	 * loads are ignored.
	 */
	private boolean isRefreshing = false;

	/**
	 * mData holds the rows shown; newList is the most recently parsed page.
	 */
	private ArrayList<Map<String, Object>> mData, newList;

	/**
	 * Page last requested; it is incremented before a next-page load and decremented again when
	 * that page is empty or fails to parse.
	 */
	private int pageNum = 1;

	private Handler handler;

	private Builder builder;

	private ScrollListener scroll;

	private LoadingEffect loadingEffect;

	private BaseConnectManager connectManager;

	private ListAdapter mAdp;

	private Map<String, String> post;

	/**
	 * Last values from onScroll, read by onScrollStateChanged once scrolling stops.
	 */
	private int firstVisibleItem, visibleItemCount, totalItemCount;

	private String url;

	private TextView footer;

	private ExtraPost extraPost;

	private AdapterBuilder adapterBuilder;

	private AsyncDataLoader extraLoader;

	private MessageDeal msgDeal;

	private BaseConnectManager.BaseConnectInfoDealer connectDealer;

	private boolean hasFooter = false;

	/**
	 * When true, each page is added into the caller's list instead of mData being replaced by the
	 * parsed list.
	 */
	private boolean hasOuterDataSet = false;

	/**
	 * When true, an empty later page or a parse failure sets isLocked, so scrolling stops starting
	 * loads.
	 */
	private boolean autoLock = true;

	public static final int BUILD = 100;

	public static final int NOTIFY_DATASET_CHANGED = 101;

	/**
	 * 表示加载是否已锁定，锁定后滚动到底部不再自动加载
	 */
	private boolean isLocked = false;

	public AutoRefreshListView(Context ctx) {
		super(ctx);
	}

	public AutoRefreshListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public AutoRefreshListView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * A null map becomes a new empty one; otherwise the caller's map itself is kept, so build
	 * later writes the page key into it.
	 */
	public void setPostParam(Map<String, String> post) {
		if (post == null) {
			this.post = new HashMap<String, String>();
		} else {
			this.post = post;
		}
	}

	public void setConnectParams(String url, Map<String, String> post) {
		setUrl(url);
		setPostParam(post);
	}

	public void putPostParam(String key, String value) {
		if (post == null) {
			this.post = new HashMap<String, String>();
		}

		post.put(key, value);
	}

	public void setPage(int page) {
		if (page <= 0) {
			throw new IllegalStateException("only positive integer value enabled");
		}

		this.pageNum = page;
	}

	/**
	 * 设置外部数据容器，供使用者使用
	 */
	public void setOuterDataSet(ArrayList<Map<String, Object>> data) {
		if (data == null) {
			throw new IllegalStateException("can not give a null reference");
		} else {
			this.mData = data;
			hasOuterDataSet = true;
		}
	}

	public ArrayList<Map<String, Object>> getDataSet() {
		return mData;
	}

	public void enableFooter() {
		footer = (TextView) LayoutInflater.from(getContext()).inflate(
				R.layout.list_footer, null);
		// Tapping the footer loads the next page even when auto-loading is locked, unless a load
		// is already running.
		footer.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (!isRefreshing) {
					isRefreshing = true;
					
					// 强制打开锁定
					isLocked = false;
					
					build(++pageNum);
				}
			}
		});
		addFooterView(footer);

		hasFooter = true;
	}

	/**
	 * Needs enableFooter to have run first, since footer is only created there; true shows
	 * load_more while a later page loads and false shows to_load when it ends.
	 */
	public void toggleFooterState(boolean toggle) {
		if (toggle) {
			footer.setText(R.string.load_more);
		} else {
			footer.setText(R.string.to_load);
		}
	}

	public void init() {
		setOnScrollListener(this);

		if (post == null) {
			post = new HashMap<String, String>();
		}

		// Handler
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BUILD:
					// A loaded page's rows (obj) join the data here, on the UI thread, as the list
					// requires.
					if (msg.obj != null) {
						// With an outer list the page is added to it; otherwise mData becomes the
						// parsed list itself, the same object given to the async loader.
						if (hasOuterDataSet) {
							mData.addAll((ArrayList<Map<String, Object>>) msg.obj);
						} else {
							mData = (ArrayList<Map<String, Object>>) msg.obj;
						}
					}
					// Without an adapter builder, the adapter built last time, or null, is set
					// again.
					if (adapterBuilder != null) {
						mAdp = adapterBuilder.buildAdapter(mData);
					}

					setAdapter(mAdp);
					break;
				// Appends without rebuilding the adapter, which must be a BaseAdapter for the
				// cast; notifyDataSetChanged() sends this with no rows, so it only refreshes the
				// view.
				case NOTIFY_DATASET_CHANGED:
					if (msg.obj != null) {
						mData.addAll((ArrayList<Map<String, Object>>) msg.obj);
					}
					((BaseAdapter) mAdp).notifyDataSetChanged();
					break;
				// Any other message code goes to the MessageDeal if one is set, so callers can
				// post their own messages through getHandler().
				default:
					if (msgDeal != null) {
						msgDeal.dealMessage(msg);
					}
				}
			}
		};

		connectManager = new BaseConnectManager(getContext());

		// Network errors and empty pages both go to emptyNotice with the current page number.
		connectDealer = new BaseConnectManager.BaseConnectInfoDealer() {
			public void networkError() {
				emptyNotice(pageNum);
			}

			public void resultDeal(String res) {
				try {
					newList = JSONConvert.getList(res);

					if (Verify.isEmptyList(newList)) {
						emptyNotice(pageNum);
					} else {
						/*
						 * 这里，只刷新第一页的时候不添数据，其它都添加
						 * 如果有外部设置的容器则不另开内存空间
						 */
						if (!Verify.isEmptyList(mData) && pageNum != 1) {
							handler.sendMessage(handler.obtainMessage(NOTIFY_DATASET_CHANGED, newList));
							if (extraLoader != null) {
								extraLoader.load(newList);
							}
						} else {
							handler.sendMessage(handler.obtainMessage(BUILD, newList));
							if (extraLoader != null) {
								extraLoader.load(newList);
							}
						}
					}
				} catch (JSONException e) {
					// The next load then asks for the same page again; as in emptyNotice, the
					// context must implement ToastHandler for the cast below.
					e.printStackTrace();

					// 解析失败，页码回退
					pageNum--;

					((ToastHandler) getContext()).showToast(R.string.json_error_load);

					if (autoLock) {
						isLocked = true;
					}
				}
			}

			// Clears the in-progress flag so scroll or footer can start another load, ends the
			// loading effect and resets the footer text.
			public void finallyDo() {
				isRefreshing = false;

				if (loadingEffect != null) {
					loadingEffect.finishLoading();
				}

				if (hasFooter) {
					toggleFooterState(false);
				}
			}
		};
	}

	public void build() {
		build(1);
	}

	/**
	 * With a Builder set, the built-in request is skipped and the Builder must deliver rows
	 * itself, e.g. through getHandler(). Otherwise the page goes into post as a string before
	 * ExtraPost runs, so ExtraPost sees it and may override it.
	 */
	public void build(int page) {
		if (loadingEffect != null) {
			loadingEffect.isLoading();
		}

		if (builder != null) {
			builder.build(page);
		} else {
			post.put("page", page + "");

			if (extraPost != null) {
				extraPost.makePost(post);
			}

			connectManager.doConnect(url, post, connectDealer);
		}

		// A page 1 load leaves the footer text as it is.
		if (page > 1 && hasFooter) {
			toggleFooterState(true);
		}
	}

	public void setBuilder(Builder builder) {
		this.builder = builder;
	}

	/**
	 * Clears the rows in place, so an outer list is emptied too, then reloads from page 1.
	 */
	public void refresh() {
		if (mData != null) {
			mData.clear();
		}

		pageNum = 1;

		build();
	}

	public void setLoadingEffect(LoadingEffect loadingEffect) {
		this.loadingEffect = loadingEffect;
	}

	public void setScrollListener(ScrollListener scroll) {
		this.scroll = scroll;
	}

	public void setMessageDeal(MessageDeal deal) {
		this.msgDeal = deal;
	}

	public void setExtraPostMaker(ExtraPost extraPost) {
		this.extraPost = extraPost;
	}

	public void setAdapterBuilder(AdapterBuilder adapterBuilder) {
		this.adapterBuilder = adapterBuilder;
	}

	public void setAsyncDataLoader(AsyncDataLoader loader) {
		this.extraLoader = loader;
	}

	/**
	 * Throws until init() has run.
	 */
	public Handler getHandler() {
		if (this.handler == null) {
			throw new IllegalStateException(
					"handler must be initialized, call init() first");
		}

		return this.handler;
	}

	public void notifyDataSetChanged() {
		handler.sendEmptyMessage(NOTIFY_DATASET_CHANGED);
	}

	public void setRefreshState(boolean refreshing) {
		this.isRefreshing = refreshing;
	}

	/**
	 * Turning auto-lock off also releases any current lock; turning it on does not lock by itself.
	 */
	public void setAutoLock(boolean lock) {
		this.autoLock = lock;

		if (!lock) {
			this.isLocked = false;
		}
	}

	/**
	 * 使用者手动锁定
	 */
	public void setLock(boolean lock) {
		this.isLocked = lock;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;

		if (scroll != null) {
			scroll.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	/**
	 * Loads only when scrolling stops, no load is running, the list is longer than the screen, the
	 * last row is visible and loading is unlocked: e.g. first 10, visible 8, total 18 gives 18 >=
	 * 18 and requests pageNum + 1, while total 8 with visible 8 loads nothing.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			if (!isRefreshing) {
				if (totalItemCount > visibleItemCount
						&& (firstVisibleItem + visibleItemCount) >= totalItemCount
						&& !isLocked) {
					isRefreshing = true;
					build(++pageNum);
				}
			}
		}

		if (scroll != null) {
			scroll.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * The parameter shadows the field: page 1 only shows the empty-data toast, while a later page
	 * rolls the field back and, with autoLock, locks further auto-loading.
	 */
	private void emptyNotice(int pageNum) {
		if (pageNum == 1) {
			((ToastHandler) getContext())
					.showToast(R.string.empty_build_data);
		} else {
			this.pageNum--;
			((ToastHandler) getContext())
					.showToast(R.string.empty_more_data);

			if (autoLock) {
				isLocked = true;
			}
		}
	}

	/**
	 * 异步数据加载，供外部使用
	 */
	public interface AsyncDataLoader {

		/**
		 * Receives each non-empty parsed page right after it is queued to the handler.
		 */
		public void load(ArrayList<Map<String, Object>> data);
	}

	public interface ScrollListener {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount);

		public void onScrollStateChanged(AbsListView view, int scrollState);
	}

	public interface Builder {

		/**
		 * Replaces the built-in POST request in build(int) with the given page number.
		 */
		public void build(int page);
	}

	public interface ExtraPost {

		/**
		 * Called with the post map after page is put into it, before each built-in request.
		 */
		public void makePost(Map<String, String> post);
	}

	public interface AdapterBuilder {

		/**
		 * Called on each BUILD message with the current rows; its adapter is set on the list and
		 * must be a BaseAdapter for later appends.
		 */
		public ListAdapter buildAdapter(ArrayList<Map<String, Object>> data);
	}
}
