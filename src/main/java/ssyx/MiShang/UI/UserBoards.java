/*
 * Shows a user's boards in an auto-refreshing list and loads each board's cover images on
 * background threads. passData picks the user. findViews and init give the list view its request
 * path, post parameters and the shared mData list, and setListeners gives it an adapter builder
 * and a scroll listener. Building an adapter starts FillImage, which fetches up to six covers per
 * board into the adapter's Images map. Each time scrolling stops, a CacheView thread reloads
 * covers near the visible rows and recycles the rest, and a new touch scroll or fling stops it;
 * onResume refreshes MyHome's tab after an account switch.
 */
package ssyx.MiShang.UI;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.adapter.BoardListAdapter;
import ssyx.MiShang.model.BaseTabSpecActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.widget.AutoRefreshListView;

public class UserBoards extends BaseTabSpecActivity{

	private String userId;
	private AutoRefreshListView lv;
	private BoardListAdapter myAdp;
	private Map<String, String> post;
	private ArrayList<Map<String, Object>> mData;
	/**
	 * Request path the list view posts to, together with the post map built in init.
	 */
	private String url = "user_boards/";
	/**
	 * Current CacheView thread, kept so that a new scroll can stop it; null when none has started
	 * or the last one was stopped.
	 */
	private Thread cacheView;

	@Override
	protected void setTabSpecContent() {
		setContentView(R.layout.board_list);
		MobclickAgent.onEvent(this, "MyHome_Tab", "Board");
	}
	
	@Override
	public void passData() {
		userId = this.getIntent().getStringExtra("userId");
		// MyHome's boards tab shows the signed-in user, whom an account switch may have changed since
		// MyHome made it; built for that user, it needs no reload in onResume.
		if (getParent() instanceof MyHome) {
			userId = MS.userId;
			MS.isReloadBoards = false;
		}
	}
	
	@Override
	public void findViews() {
		lv = (AutoRefreshListView) this.findViewById(R.id.boardlist);
	}
	@Override
	public void setListeners() {
		lv.setScrollListener(new AutoRefreshListView.ScrollListener() {
			
			// These fields keep the latest onScroll values so that onScrollStateChanged, which
			// gets no positions, can pass them to CacheView.
			int firstVisibleItem,visibleItemCount,totalItemCount;

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				this.firstVisibleItem = firstVisibleItem;
				this.visibleItemCount = visibleItemCount;
				this.totalItemCount = totalItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					// Scrolling has stopped, so a thread starts work on the rows around the last
					// reported position.
					cacheView = new CacheView(firstVisibleItem,visibleItemCount,totalItemCount);
					cacheView.start();
				}
					
				// Once the user scrolls again the stopped position is stale, so a running
				// CacheView is told to quit through its state flag.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
					if(cacheView!=null && cacheView.isAlive())
					{
						((CacheView) cacheView).over();
						cacheView = null;
						System.gc();
					}
			}			
		});
		lv.setAdapterBuilder(new AutoRefreshListView.AdapterBuilder() {
			
			public ListAdapter buildAdapter(ArrayList<Map<String, Object>> data) {
				myAdp = new BoardListAdapter(UserBoards.this,data);
				// Covers are fetched off the UI thread; the adapter is returned at once and
				// redrawn as each bitmap arrives.
				new FillImage().start();
				return myAdp;
			}
		});
	}
	
	@Override
	public void init() {
		// The post map is kept in a field so that onResume can replace user_id and send it again.
		post = new HashMap<String, String>();
		post.put("user_id", userId);
		mData = new ArrayList<Map<String, Object>>();
		lv.setConnectParams(url, post); 
		lv.setOuterDataSet(mData);
		lv.enableFooter();
		lv.init();
		lv.build();
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		// Only MyHome's boards tab reloads, for MS.userId, after an account switch. Clearing the flag
		// afterwards makes the refresh happen once per setting.
		if (MS.isReloadBoards && getParent() instanceof MyHome) {
			post.put("user_id", MS.userId);
			lv.setPostParam(post);
			lv.refresh();
			MS.isReloadBoards = false;
		}
	}
	
	class FillImage extends Thread {

		@Override
		public void run() {

			// The size is read once, so boards added to mData while the thread runs get no covers
			// here.
			int size = mData.size();
			for (int i = 0; i < size; i++) {
				try {

					JSONArray jarray = new JSONArray(mData.get(i).get(
							"cover_imgs").toString());
					// Each board gets six slots, matching the six cover views of a row; the j<=5
					// bound keeps the loop inside them.
					myAdp.Images.put(i, new Bitmap[6]);
					for (int j = 0; j < jarray.length() && j <= 5; j++) {
						try {
							Bitmap bmp = HttpConnect.cacheFile(jarray
									.get(j).toString(), 1);
							myAdp.Images.get(i)[j] = bmp;
						} catch (IOException e) {
							e.printStackTrace();
							myAdp.Images.get(i)[j] = null;
						} catch (JSONException e) {
							e.printStackTrace();
							myAdp.Images.get(i)[j] = null;
						} finally {
							// Runs after each cover whether or not it loaded, so a row shows its
							// images one at a time.
							lv.notifyDataSetChanged();
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Thread that, for one stopped scroll position, fills missing covers in a window around the
	 * visible rows and recycles the covers of rows outside it. over() clears state, which every
	 * loop checks, so the thread stops between bitmaps.
	 */
	class CacheView extends Thread {

		private int firstVisibleItem,visibleItemCount,totalItemCount;
		private boolean state;

		public CacheView(int firstVisibleItem,int visibleItemCount,int totalItemCount){
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			this.totalItemCount = totalItemCount;
			state = true;
		}
		
		public void over(){
			  state=false;
		}

		@Override
		public void run() {
			int size = totalItemCount;
			for (int i = 0; i < size-1 && state; i++) {
				
				// The window reaches two rows past each side; for firstVisibleItem 10 and
				// visibleItemCount 5 it covers rows 8 to 17.
				if(i >= firstVisibleItem -2 && i <= (firstVisibleItem + visibleItemCount + 2)) {
					try {
						JSONArray jarray = new JSONArray(mData.get(i).get(
								"cover_imgs").toString());
						// Rows that already have a slot array reload only the slots that are still
						// null, such as ones recycled earlier or whose download failed.
						if(myAdp.Images.containsKey(i) && myAdp.Images.get(i)!=null){
							for (int j = 0; j < jarray.length() && state && j<=5; j++){
								if(myAdp.Images.get(i)[j] == null){
									Log.e("Cache", "Reload: "+i+" : "+j);
									try {
										Bitmap bmp = HttpConnect.cacheFile(jarray.get(j).toString(),1);
										myAdp.Images.get(i)[j] = bmp;
									} catch (IOException e) {
										e.printStackTrace();
									}finally{
										lv.notifyDataSetChanged();
									}
								}
							}
						}else{
							// With no slot array yet, six slots are created and every cover is
							// downloaded, the same way FillImage does it.
							myAdp.Images.put(i, new Bitmap[6]);
							for (int j = 0; j < jarray.length() && state && j<=5; j++) {
								Log.e("Cache", "Reload: "+i+" : "+j);
								try {
									Bitmap bmp = HttpConnect.cacheFile(jarray.get(j).toString(),1);
									myAdp.Images.get(i)[j] = bmp;
								} catch (IOException e) {
									e.printStackTrace();
									myAdp.Images.get(i)[j] = null;
								} catch (JSONException e) {
									e.printStackTrace();
									myAdp.Images.get(i)[j] = null;
								}finally{
									lv.notifyDataSetChanged();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
					
				else{
						// Rows outside the window give up their bitmaps, and each slot is cleared
						// before the recycle so the adapter stops pointing at that bitmap.
						if(myAdp.Images.containsKey(i) && myAdp.Images.get(i)!=null){
							for(int j=0; j < myAdp.Images.get(i).length && state; j++){
								if(myAdp.Images.get(i)[j] != null){
									Log.e("Cache", "Recycle: "+i+" : "+j);
									Bitmap bmp = myAdp.Images.get(i)[j];
									myAdp.Images.get(i)[j] = null;
									if(!bmp.isRecycled()){
										bmp.recycle();
										System.gc();
									}
									lv.notifyDataSetChanged();
								}
							}
						}
				}
			}
		}

	}
}
