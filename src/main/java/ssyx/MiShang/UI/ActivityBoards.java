/*
 * Shows the activity board list. On the first build DataGet downloads the whole list once into
 * tmpData, and makeData copies it into mData eight rows at a time for the first page and every
 * later one. Worker threads post message codes to handler, which creates the adapter, refreshes it
 * or hides the loading indicator. FillImage then fetches up to six cover images per row into the
 * adapter's Images map. CacheView, started when scrolling stops, fetches images near the visible
 * rows and recycles those of rows far from view.
 */
package ssyx.MiShang.UI;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ssyx.MiShang.R;
import ssyx.MiShang.adapter.BoardListAdapter;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.model.LoadingIndicator;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.Verify;
import ssyx.MiShang.widget.AutoRefreshListView;

public class ActivityBoards extends BaseActivity implements LoadingIndicator {
	private TextView title;
	private AutoRefreshListView list;
	private BoardListAdapter myAdp;
	/**
	 * tmpData holds the full downloaded list; mData is the shown prefix the adapter reads, grown
	 * by makeData.
	 */
	private ArrayList<Map<String,Object>> mData ,tmpData;
	private String result;
	private LinearLayout head,foot;
	private Handler handler;
	private Thread cacheView;
	/**
	 * total is the size of tmpData, set once the first download yields a non-empty list.
	 */
	private int total;
	private ProgressBar loadingIndicator;
	private String url="activity_boards/";
	
	@Override
	public void setContent() {
		setContentView(R.layout.hot_board);
	}

	@Override
	public void passData() {	
		
	}

	@Override
	public void findViews() {
		title=(TextView)findViewById(R.id.board_txt);
		list=(AutoRefreshListView)findViewById(R.id.blist);
		loadingIndicator=getLoadingIndicator();
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.btn_back_class);
		
		list.setScrollListener(new AutoRefreshListView.ScrollListener(){
			// The latest scroll position is kept here so that onScrollStateChanged can hand it to
			// a new CacheView once scrolling stops.
			int firstVisibleItem, visibleCount, totalCount;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleCount, int totalCount) {
				this.firstVisibleItem=firstVisibleItem;
				this.visibleCount=visibleCount;
				this.totalCount=totalCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Each time scrolling goes idle a new CacheView thread starts, and the field keeps
				// only the most recent one.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					cacheView=new CacheView(firstVisibleItem,visibleCount,totalCount);
					cacheView.start();
				}
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || 
						scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING){
		            // When the user starts scrolling again, the running cache pass is told to stop
		            // and is dropped, so it does not fetch images for a window that is no longer
		            // on screen.
		            if(cacheView!=null&&cacheView.isAlive()){
		            	((CacheView)cacheView).over();
		            	cacheView=null;
		            	System.gc();
		            }
				}
			}			
		});
		
        list.setBuilder(new AutoRefreshListView.Builder() {
			@Override
			public void build(int page) {
				// Only page 1 goes to the network; later pages are sliced out of the tmpData
				// already downloaded.
				if(page==1) new DataGet().start();
				else new NewGroupGet(page).start();
			}        	
        });
	}

	@Override
	public void init() {
		title.setText("新年专题");	
		head=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.activity_list_head,null);
		foot=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.activity_list_foot,null);
		list.addHeaderView(head);
		list.addFooterView(foot);
        list.init();		
		// Codes: 0 builds the adapter over mData and starts FillImage, 1 refreshes the list, 2
		// hides the loading indicator, and 3 shows the footer's no-more view.
		handler=new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch(msg.what){
				case 0:	//第一次
					myAdp=new BoardListAdapter(ActivityBoards.this,mData);
					list.setAdapter(myAdp);
					new FillImage().start();
					break;
				case 1: //通知列表更新
					myAdp.notifyDataSetChanged();
					break;
				case 2:	//刷新完毕
					ActivityBoards.this.toggleLoadingIndicator(false);
					break;
				case 3: //加载完毕
					foot.findViewById(R.id.nomore).setVisibility(View.VISIBLE);
					foot.invalidate();
					break;
				}
			};
		};
		// LOADING_DIALOG is dismissed in DataGet's finally, whether the load succeeds or fails.
		mShowDialog(LOADING_DIALOG);
        list.build();
	}
	
	/**
	 * CacheView keeps bitmaps only for rows within two positions of the visible window, and it
	 * checks state between steps so that over() can stop it partway.
	 */
	class CacheView extends Thread{
		private int firstVisibleItem,visibleCount,totalCount;
		private boolean state;
		public CacheView(int firstVisibleItem, int visibleCount, int totalCount){
			this.firstVisibleItem=firstVisibleItem;
			this.visibleCount=visibleCount;
			this.totalCount=totalCount-2;	//除去头尾		
			state=true;
		}
		public void over(){
			state=false;
		}
		@Override
		public void run() {
			for(int i=0;i<totalCount&&state;i++){
				// Example: with firstVisibleItem 5 and visibleCount 4, rows 3 through 11 get
				// images and every other row has its bitmaps recycled.
				if(i>=firstVisibleItem-2 && i<=firstVisibleItem+visibleCount+2){
					try {
						JSONArray jarray=new JSONArray(mData.get(i).get("cover_imgs").toString());
						// A row that already has an array only has its empty slots filled, so
						// bitmaps already held are not fetched again.
						if(myAdp.Images.containsKey(i)&&myAdp.Images.get(i)!=null){
							for(int j=0;j<jarray.length()&&state&&j<=5;j++){
								if(myAdp.Images.get(i)[j]==null){
									try {
										myAdp.Images.get(i)[j]=HttpConnect.cacheFile(jarray.get(j).toString(),1);
									} catch (IOException e) {
										e.printStackTrace();
									}finally{
										handler.sendEmptyMessage(1);
									}
								}
							}
						}
						else{
							// The first visit to a row allocates six slots; a failed fetch leaves
							// its slot null, and a refresh is still sent in finally.
							myAdp.Images.put(i, new Bitmap[6]);
							for(int j=0;j<jarray.length()&&state&&j<=5;j++){	//最多显示6张图
								try {
									myAdp.Images.get(i)[j]=HttpConnect.cacheFile(jarray.get(j).toString(),1);	//应该是cache图片
								} catch (IOException e) {
									e.printStackTrace();
									myAdp.Images.get(i)[j]=null;
								} catch (JSONException e) {
									e.printStackTrace();
									myAdp.Images.get(i)[j]=null;
								}finally{
									handler.sendEmptyMessage(1);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// Each slot is cleared before its bitmap is recycled, and a refresh follows so
					// the list redraws without that image.
					if(myAdp.Images.containsKey(i)&&myAdp.Images.get(i)!=null){
						for(int j=0;j<myAdp.Images.get(i).length&&state;j++){
							if(myAdp.Images.get(i)[j]!=null){
								Bitmap bmp=myAdp.Images.get(i)[j];
								myAdp.Images.get(i)[j]=null;
								if(!bmp.isRecycled()) bmp.recycle();
								handler.sendEmptyMessage(1);
							}
						}
					}
				}
			}
		}		
	}
	class FillImage extends Thread{
		@Override
		public void run() {
			// FillImage loads images for every row in mData, not just the visible ones, with at
			// most six per row, and sends a refresh after each attempt.
			for(int i=0;i<mData.size();i++){ 
				try {
					JSONArray jarray=new JSONArray(mData.get(i).get("cover_imgs").toString());					
					myAdp.Images.put(i, new Bitmap[6]);	//最多6张图
					for(int j=0;j<jarray.length()&&j<=5;j++){
						try{
							Bitmap bmp=HttpConnect.cacheFile(jarray.get(j).toString(),1);		//应该是cache图片
							myAdp.Images.get(i)[j]=bmp;
						}catch(IOException e){
							e.printStackTrace();
							myAdp.Images.get(i)[j]=null;
						} catch (JSONException e) {
							e.printStackTrace();
							myAdp.Images.get(i)[j]=null;
						}
						handler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {  
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public ProgressBar getLoadingIndicator() {
		return (ProgressBar)findViewById(R.id.loadingIndicator);
	}
	
	@Override
	public void toggleLoadingIndicator(boolean state) {
		// INVISIBLE hides the bar but keeps its layout space.
		if(state) loadingIndicator.setVisibility(ProgressBar.VISIBLE);
		else loadingIndicator.setVisibility(ProgressBar.INVISIBLE);
	}
	
	/**
	 * Example: with total 20 and size 0, rows 0 to 7 are added and 8 < 20 returns true; with size
	 * 16, only 4 rows are left, so those are added and 24 < 20 returns false.
	 */
	private boolean makeData(int page,int size){	//size 是当前list已有的数据个数
		int left=total-size;
		for(int i=0;i<8&&i<left;i++){
			mData.add(tmpData.get(size+i));
		}
		return size+8<total;
	}
	
	class DataGet extends Thread{	//第一次加载数据
		@Override
		public void run() {	
			try {
				result=HttpConnect.httpGet(url);
				// An empty response or an empty parsed list shows a toast and returns before mData
				// is created, so no adapter is built.
				if(Verify.isEmptyString(result)){
					showToast(R.string.network_error);
					return;
				}
				tmpData=JSONConvert.getList(result);
				if(Verify.isEmptyList(tmpData)){
					showToast(R.string.empty_build_data);
					return;
				}
				mData=new ArrayList<Map<String,Object>>();
				total=tmpData.size();
				// The list is locked at once when the first eight rows already hold everything.
				list.setLock(makeData(1,0)?false:true);
				handler.sendEmptyMessage(0);
			} catch (IOException e) {
				e.printStackTrace();
				showToast(R.string.network_error);
			}catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.json_error_load);
			}finally{
				mDismissDialog(LOADING_DIALOG);
			}
		}
	}
	
	class NewGroupGet extends Thread{
		private int page;
		public NewGroupGet(int page){
			this.page=page;
		}
		@Override
		public void run() {
			// A later page joins the shown list on the UI thread, as the list requires. Same rule
			// for later pages: lock once makeData reports nothing left.
			handler.post(new Runnable() {
				public void run() {
					list.setLock(!makeData(page,mData.size())?true:false);
					myAdp.notifyDataSetChanged();
				}
			});
			try {
				// After the 300 ms pause the refresh state is cleared and code 2 hides the loading
				// indicator.
				sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			list.setRefreshState(false);
			handler.sendEmptyMessage(2);
		}
	}
}
