/*
 * Lists the users returned by the "tastemaker/" endpoint in an auto-loading list and fills each
 * row with up to six pin thumbnails. init hands the list an outer data set, the user id post and
 * the endpoint. Each time the list builds an adapter, FillImage starts loading thumbnails for
 * every row into recAdp.Images, keyed by row index. When scrolling stops, CacheView loads
 * thumbnails for rows near the screen and recycles those of rows far from it, and a new scroll
 * stops it. Both threads write into recAdp.Images and call notifyDataSetChanged after each slot.
 */
package ssyx.MiShang.UI;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.adapter.RedsListAdapter;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.model.LoadingIndicator;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.widget.AutoRefreshListView;

public class Reds extends BaseActivity implements LoadingIndicator{

	private AutoRefreshListView list;
	private final String url = "tastemaker/";
	private Map<String,String> post;
	private ArrayList<Map<String,Object>> mData;
	private RedsListAdapter recAdp;
	private ProgressBar loadingIndicator;
	/**
	 * False until the first load finishes. Only that load shows the blocking dialog; later page
	 * loads show just the progress bar.
	 */
	private boolean loaded = false;
	/**
	 * The CacheView started by the last idle scroll, or null once a new scroll has stopped it.
	 */
	private Thread cacheView;

	@Override
	public void setContent() {
		setContentView(R.layout.reds);
		MobclickAgent.onEvent(Reds.this,"Class Select","Reds");
	}

	@Override
	public void passData() {}

	@Override
	public void findViews() {
		list = (AutoRefreshListView)findViewById(R.id.redslist);
		loadingIndicator = getLoadingIndicator();
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.btn_msg_back);
		list.setScrollListener(new AutoRefreshListView.ScrollListener() {
			// The latest scroll position, kept so that an idle state can hand it to CacheView.
			int firstVisible, visibleCount, totalCount;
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
					cacheView = new CacheView(firstVisible, visibleCount, totalCount);
					cacheView.start();
				}
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ||
					scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// A CacheView that is still running is told to stop. It checks its flag
					// between rows and between slots, so it ends after its current download.
					if (cacheView!=null && cacheView.isAlive()) {
						((CacheView) cacheView).over();
						cacheView = null;
						System.gc();
					}
				}
			}
		});
		list.setLoadingEffect(new LoadingEffect(){
			@Override
			public void isLoading() {
				toggleLoadingIndicator(true);
				if (!loaded)
					mShowDialog(LOADING_DIALOG);
			}

			@Override
			public void finishLoading() {
				toggleLoadingIndicator(false);
				if (!loaded) {
					loaded = true;
					mDismissDialog(LOADING_DIALOG);
				}
			}
		});
		list.setAdapterBuilder(new AutoRefreshListView.AdapterBuilder(){
			@Override
			public ListAdapter buildAdapter(ArrayList<Map<String, Object>> data) {
				recAdp = new RedsListAdapter(Reds.this,data,list);
				new FillImage().start();
				return recAdp;
			}
		});
	}

	@Override
	public void init() {
		post = new HashMap<String, String>();
		post.put("user_id", MS.userId);
		mData = new ArrayList<Map<String,Object>>();
		list.setOuterDataSet(mData);
		list.setConnectParams(url, post);
		list.enableFooter();
		list.init();
		list.build();
	}

	class FillImage extends Thread {
		public void run() {
			// Rows added after this count is read are not filled here; CacheView fills them once
			// scrolling stops near them.
			int size = mData.size();
			for (int i=0; i<size; i++) {
				try {
					JSONArray jarray = new JSONArray(mData.get(i).get("pins").toString());
					// Each row gets a fresh six-slot array, and a pins array of eight URLs fills
					// slots 0 to 5 while the rest are ignored. A failed fetch leaves its slot
					// null, and CacheView later retries it.
					recAdp.Images.put(i, new Bitmap[6]);
					for (int j=0; j<jarray.length() && (j<=5); j++) {
						try {
							Bitmap bmp = HttpConnect.cacheFile(jarray.get(j).toString(),1);
							recAdp.Images.get(i)[j] = bmp;
						} catch (IOException e) {
							e.printStackTrace();
							recAdp.Images.get(i)[j] = null;
						} catch (JSONException e) {
							e.printStackTrace();
							recAdp.Images.get(i)[j] = null;
						}
						list.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	class CacheView extends Thread {
		private int firstVisible, visibleCount, totalCount;
		private boolean state;
		public CacheView(int firstVisibleItem,int visibleItemCount,int totalItemCount) {
			this.firstVisible = firstVisibleItem;
			this.visibleCount = visibleItemCount;
			this.totalCount = totalItemCount;
			this.state = true;
		}
		public void over() {
			this.state = false;
		}
		public void run() {
			// Walks positions 0 to totalCount-2 while state holds, so the last reported position
			// is never touched.
			for (int i=0; i<totalCount-1 && state; i++) {
				// Rows from two before the first visible row to two past the last visible row are
				// kept loaded. With firstVisible 10 and visibleCount 5, rows 8 to 17 are filled
				// and all others are recycled.
				if (i>=firstVisible-2 && i<=firstVisible+visibleCount+2) {
					try {
						JSONArray jarray = new JSONArray(mData.get(i).get("pins").toString());
						// Rows that FillImage or an earlier pass already reached only have their
						// empty slots fetched.
						if (recAdp.Images.containsKey(i) && recAdp.Images.get(i)!=null) {
							for (int j=0; j<jarray.length() && state && (j<=5); j++) {
								if (recAdp.Images.get(i)[j] == null) {
									try {
										recAdp.Images.get(i)[j] = HttpConnect.cacheFile(jarray.get(j).toString(), 1);
									} catch (IOException e) {
										e.printStackTrace();
									} finally {
										list.notifyDataSetChanged();
									}
								}
							}
						} else {
							recAdp.Images.put(i, new Bitmap[6]);
							for (int j=0; j<jarray.length() && state && (j<=5); j++) {
								try {
									recAdp.Images.get(i)[j] = HttpConnect.cacheFile(jarray.get(j).toString(), 1);
								} catch (IOException e) {
									e.printStackTrace();
									recAdp.Images.get(i)[j] = null;
								} catch (JSONException e) {
									e.printStackTrace();
									recAdp.Images.get(i)[j] = null;
								} finally {
									list.notifyDataSetChanged();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Outside the window, each cached bitmap is cleared from its slot before it is
					// recycled, so the map no longer holds a recycled bitmap.
					if (recAdp.Images.containsKey(i) && recAdp.Images.get(i)!=null) {
						for (int j=0; j<recAdp.Images.get(i).length && state; j++) {
							if (recAdp.Images.get(i)[j] != null) {
								Bitmap bmp = recAdp.Images.get(i)[j];
								recAdp.Images.get(i)[j] = null;
								if (!bmp.isRecycled()) {
									bmp.recycle();
									System.gc();
								}
								list.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public ProgressBar getLoadingIndicator() {
		return (ProgressBar)findViewById(R.id.loadingIndicator);
	}

	@Override
	public void toggleLoadingIndicator(boolean show) {
		// INVISIBLE is used rather than GONE, so hiding the bar keeps its space in the layout.
		if(show)
			loadingIndicator.setVisibility(View.VISIBLE);
		else
			loadingIndicator.setVisibility(View.INVISIBLE);
	}
}
