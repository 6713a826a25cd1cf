/*
 * Lists picture boards of one of two kinds, chosen by the "type" extra: 0 loads "hotboards/" and 1
 * loads "theme_boards/". Each kind sets its own title and analytics event. An AutoRefreshListView
 * fetches rows into mData. Each time it builds a BoardListAdapter, a FillImage thread downloads up
 * to six cover images per row into that adapter's Images map. When scrolling stops, a CacheView
 * thread loads missing images near the visible rows and recycles bitmaps of distant rows. A new
 * scroll gesture stops a running CacheView through over().
 */
package ssyx.MiShang.UI;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ssyx.MiShang.R;
import ssyx.MiShang.adapter.BoardListAdapter;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.model.LoadingIndicator;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.widget.AutoRefreshListView;

public class HotBoards extends BaseActivity implements LoadingIndicator {
	/**
	 * Intent extra keys read by this screen.
	 */
	public final static class extra {
		public static final String TYPE = "type";
	}

	private TextView Board_txt;
	private AutoRefreshListView list;
	private BoardListAdapter myAdp;
	/**
	 * Only 0 and 1 match a case in init. Any other value leaves url unset and the title as laid
	 * out.
	 */
	private int type;
	private ArrayList<Map<String, Object>> mData;
	/**
	 * Kept so that the next touch or fling can stop the thread that is still caching.
	 */
	private Thread cacheView;
	private ProgressBar loadingIndicator;
	private String url;

	@Override
	public void setContent() {
		setContentView(R.layout.hot_board);
	}

	@Override
	public void passData() {
		type = getIntent().getIntExtra(extra.TYPE, 0);
	}

	@Override
	public void findViews() {
		Board_txt = (TextView) findViewById(R.id.board_txt);
		list = (AutoRefreshListView) findViewById(R.id.blist);
		loadingIndicator = getLoadingIndicator();
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.btn_back_class);
		list.setScrollListener(new AutoRefreshListView.ScrollListener() {
			// Updated by onScroll and copied into each new CacheView, which works on that
			// snapshot.
			int firstVisible, visibleCount, totalCount;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Cache images around the visible rows once scrolling stops, cancel while scrolling
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// With firstVisible 10 and visibleCount 5, the thread fills rows 8 through 17
					// and releases the rest.
					cacheView = new CacheView(firstVisible, visibleCount,
							totalCount);
					cacheView.start();
				} else if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
						&& cacheView != null && cacheView.isAlive()) {
					((CacheView) cacheView).over();
					// over() only clears a flag, so the thread ends at its next loop check rather
					// than at once.
					cacheView = null;
					System.gc();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				this.firstVisible = firstVisibleItem;
				this.visibleCount = visibleItemCount;
				this.totalCount = totalItemCount;
			}
		});

		// The progress bar follows the list's own load start and finish.
		list.setLoadingEffect(new LoadingEffect() {

			@Override
			public void isLoading() {
				toggleLoadingIndicator(true);
			}

			@Override
			public void finishLoading() {
				toggleLoadingIndicator(false);
			}
		});
		list.setAdapterBuilder(new AutoRefreshListView.AdapterBuilder() {
			@Override
			public ListAdapter buildAdapter(
					ArrayList<Map<String, Object>> data) {
				// myAdp is replaced by each new adapter, and the FillImage started on the next
				// line fills that adapter from mData.
				myAdp = new BoardListAdapter(HotBoards.this, data);
				(new FillImage()).start();
				return myAdp;
			}
		});

	}

	@Override
	public void init() {
		switch (type) {
		case 0:
			url = "hotboards/";
			Board_txt.setText("热门图集");
			MobclickAgent.onEvent(this, "ViewBoards", "Hot");
			break;
		case 1:
			url = "theme_boards/";
			Board_txt.setText("专题展");
			MobclickAgent.onEvent(this, "ViewBoards", "Theme");
			break;
		}
		// url and the shared data set must be given before init and build.
		list.setUrl(url);
		mData = new ArrayList<Map<String, Object>>();
		list.setOuterDataSet(mData);
		list.enableFooter();
		list.init();
		list.build();
	}

	class FillImage extends Thread {

		@Override
		public void run() {
			// The size is read once, so rows added while the thread runs are left to CacheView.
			int size = mData.size();
			for (int i = 0; i < size; i++) {
				try {
					JSONArray jarray = new JSONArray(mData.get(i)
							.get("cover_imgs").toString());
					// Each row gets a fresh six-slot array, which replaces any array CacheView
					// already stored for that row.
					myAdp.Images.put(i, new Bitmap[6]);
					// j <= 5 caps the loop at the six slots of the array, even if cover_imgs lists
					// more.
					for (int j = 0; j < jarray.length() && j <= 5; j++) {
						try {

							Bitmap bmp = HttpConnect.cacheFile(jarray
									.get(j).toString(), 1);
							myAdp.Images.get(i)[j] = bmp;

						} catch (IOException e) {
							e.printStackTrace();
							// A failed slot stays null; CacheView later retries null slots of rows
							// that already have an array.
							myAdp.Images.get(i)[j] = null;
						} catch (JSONException e) {
							e.printStackTrace();
							myAdp.Images.get(i)[j] = null;
						}
						// Notifying after each image lets a row's covers appear one by one.
						list.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					// A row whose cover_imgs is not a JSON array gets no Images entry and shows no
					// covers.
					e.printStackTrace();
				}
			}
		}
	}

	class CacheView extends Thread {
		/**
		 * volatile so that the flag cleared by over() on the UI thread is seen by this loop.
		 */
		private volatile boolean state;
		private int firstVisible, visibleCount, totalCount;

		public CacheView(int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			firstVisible = firstVisibleItem;
			visibleCount = visibleItemCount;
			totalCount = totalItemCount;
			state = true;
		}

		public void over() {
			state = false;
		}

		@Override
		public void run() {
			for (int i = 0; i < totalCount - 1 && state; i++) {
				// The window reaches two rows beyond each edge of the visible range, both ends
				// inclusive.
				if (i >= firstVisible - 2
						&& i <= firstVisible + visibleCount + 2) {
					try {
						JSONArray jarray = new JSONArray(mData.get(i)
								.get("cover_imgs").toString());
						// A row with no image array gets a new one and loads every slot.
						if (!myAdp.Images.containsKey(i)
								|| myAdp.Images.get(i) == null) {
							myAdp.Images.put(i, new Bitmap[6]);
							for (int j = 0; j < jarray.length() && state
									&& j <= 5; j++) {
								try {
									myAdp.Images.get(i)[j] = HttpConnect
											.cacheFile(jarray.get(j).toString(),
													1);
								} catch (IOException e) {
									e.printStackTrace();
									myAdp.Images.get(i)[j] = null;
								} catch (JSONException e) {
									e.printStackTrace();
									myAdp.Images.get(i)[j] = null;
								} finally {
									list.notifyDataSetChanged();
								}
							}
						} else {
							// A row that already has an array only retries slots that are still
							// null.
							for (int j = 0; j < jarray.length() && state
									&& j <= 5; j++) {
								if (myAdp.Images.get(i)[j] == null) {
									try {
										myAdp.Images.get(i)[j] = HttpConnect
												.cacheFile(jarray.get(j)
														.toString(),
														1);
									} catch (IOException e) {
										e.printStackTrace();

									} finally {
										list.notifyDataSetChanged();
									}

								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Release images of rows far from the visible range
					if (myAdp.Images.containsKey(i)
							&& myAdp.Images.get(i) != null) {
						// Each bitmap is cleared from its slot before being recycled so the
						// adapter stops drawing it; isRecycled guards against recycling twice.
						for (int j = 0; j < myAdp.Images.get(i).length && state; j++) {
							if (myAdp.Images.get(i)[j] != null) {
								Bitmap bmp = myAdp.Images.get(i)[j];
								myAdp.Images.get(i)[j] = null;
								if (!bmp.isRecycled()) {
									bmp.recycle();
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
		// Looks the view up each time; findViews stores the result once.
		return (ProgressBar) findViewById(R.id.loadingIndicator);
	}

	@Override
	public void toggleLoadingIndicator(boolean show) {
		// INVISIBLE hides the bar but keeps its space in the layout.
		if (show)
			loadingIndicator.setVisibility(View.VISIBLE);
		else
			loadingIndicator.setVisibility(View.INVISIBLE);
	}
}
