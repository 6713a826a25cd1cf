/*
 * Shows data rows as tiles (Puzzle views) in three vertical columns inside a ScrollView, loading
 * them page by page over HTTP. init() must run first: it inflates the columns, creates the Handler
 * that every step from the loader thread goes through, and creates the per-column height maps.
 * build() hands a page to a Builder or starts a Build thread, which posts the page number with the
 * request parameters, turns the JSON into rows and tiles, and gives them to the UI thread. The
 * handler places each tile it receives under code 1 in a column, keeping lineHeight, lineIndex and
 * puzzleMark in step. onScrollChanged reads those marks to recycle and reload tiles far from the
 * viewport and to ask for the next page at the bottom.
 */
package ssyx.MiShang.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import ssyx.MiShang.R;
import ssyx.MiShang.UI.ItemDetail;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.common.MessageDeal;
import ssyx.MiShang.mishang;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.Mathes;
import ssyx.MiShang.util.Verify;

/**
 * <h1> 瀑布流组件 </h1>
 * <p> 包含了 每行可添加Puzzle 、 允许长按、允许分页请求数据、滑动事件处理 </p>
 * </br>
 * <p> 使用前必须先调用 init()，并设置 url地址 </p>
 * <p> 对于数据表里面的每个物件，尺寸可以不一样。 当push一个布局放入的时候，将遍历总高度，选最小的放进去</p>
 * </br>
 * <p> 可通过setPagable(boolean pagable)设置是否允许分页，默认为true </p>
 * <p> 可通过setFullScrollListener 添加全部滚动事件（设置后将代替默认的回收与重载处理）</p>
 * <p> 可通过setRefreshState(boolean refreshState)设置更新状态，默认为false</p>
 * <p> 可通过setLongClick(LongClickEvent lce)设置长按事件 </p>
 * </br>
 * <p> 可通过setWidthSpec(int widthSpec)设置宽度大小，默认为当前视图的宽度 </p>
 * </br>
 * <p> init() 将 inflate R.layout.puzzle_view 来填充本视图，布局总共有3行，其id依次为：line1,line2,line3</p>
 * <br/>
 * <h2> 事件处理 </h2>
 * <p>  默认的事件处理： 1、点击，默认为跳转至 ItemDetail ， </br>
 * 			其中 position、pageNum、url 以 intent 的形式给出</br>
 * 					2、长按，默认不做处理， 请通过setLongClick(LongClickEvent lce)设置长按事件</br>
 * 					3、更新事件，调用 refresh() 时 pageNum将被置为1 
 * 			  		此时页面将从第一页数据起开始刷新。
 * </p>
 * */

public class PuzzleView extends ScrollView {
	/**
	 * Created in init(); getHandler() throws until then.
	 */
	private Handler 	handler ;
	/**
	 * Last page requested: raised when scrolling reaches the bottom, lowered again by code 0 when
	 * that page brings nothing, and set back to 1 by clear().
	 */
	private int pageNum = 1;
	/**
	 * Request parameters sent with every page; Build writes "page" into this map, and a click
	 * hands it, with mData, to the application object.
	 */
	private HashMap<String, String> post;
	private Context context ;
	/**
	 * Each flag turns true only in its matching setter and makes the code use the listener or
	 * effect set there.
	 */
	private boolean isLongClickDeal = false , isScrollDeal = false , hasLoadingEffect = false , isItemClickDeal;
	private LongClickEvent longClickEvent;
	private FullScrollListener scrollListener;
	/**
	 * mData holds the rows of all shown tiles, so a tile's id (sid) is its position here; newData
	 * is the last page parsed.
	 */
	public ArrayList<Map<String, Object>> mData , newData;
	/**
	 * refreshing allows one page load at a time: onScrollChanged sets it, and Build.run clears it.
	 * isRefreshDone stays false from refresh() until the load ends, and scroll handling is skipped
	 * meanwhile.
	 */
	private boolean pagable = true , isWidthSpecSet = false,
			refreshing = false,	inited = false , isRefreshDone = true;
	/**
	 * Position in mData of the first row of the page being added, used to number its tiles.
	 */
	private int widthSpec , dataSize;
	// How often the tiles were cleared: a page load started before the last clear is dropped
	private int clears;
	
	private Builder builder;
	private String url = "";	
	private LinearLayout[] lineLayouts  = new LinearLayout[3]; //三行
	/**
	 * For each column, maps a tile's position to the column height up to and including that tile,
	 * i.e. the tile's bottom edge; tiles of heights 200 and 150 give {0:200, 1:350}.
	 */
	private HashMap<Integer,Integer> [] puzzleMark = new HashMap[3]; 
	/**
	 * lineHeight is each column's total height; lineIndex is its last tile (-1 when empty);
	 * headIndex is its first tile not recycled at the top; footIndex is its last tile loaded at
	 * the bottom.
	 */
	private int[] lineHeight = new int[3] , lineIndex = new int[] {-1,-1,-1} ,
			headIndex = new int[3] , footIndex = new int[]{-1,-1,-1};
	private View contentView; 
	/**
	 * Viewport height and total scroll range, refreshed on each measure and layout for the scroll
	 * checks.
	 */
	private int height ,range;
	private LoadingEffect loadingEffect;
	private PuzzleItemClickListener itemClickListener;
	private MessageDeal msgDeal;
	
	// constructor.
	
	public PuzzleView (Context context) {
		super (context); 
		this.context = context;
	}
	public PuzzleView (Context context, AttributeSet attrs) {
		super (context, attrs);
		this.context = context;
	}
	public PuzzleView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		this.context = context;
	}
	
	@Override
	public void onMeasure (int widthMeasureSpec ,
			int heightMeasureSpec ) {
		super.onMeasure(widthMeasureSpec,heightMeasureSpec) ; 
		height =  this.getMeasuredHeight();
		range =  computeVerticalScrollRange();
		// Unless setWidthSpec fixed it, the measured width becomes the width given to each new
		// Puzzle.
		if(!isWidthSpecSet)
			widthSpec = this.getMeasuredWidth();
	}
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b){
		super.onLayout(changed, l, t, r, b);
		height =  b - t;		range =  computeVerticalScrollRange();
		if(!isWidthSpecSet)
			widthSpec = r-l;
	}
	public void init() {
		// Inflating with this view as root makes the layout's content the ScrollView's child.
		contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.puzzle_view, this);
		lineLayouts[0] = (LinearLayout) contentView.findViewById(R.id.line1);
		lineLayouts[1] = (LinearLayout) contentView.findViewById(R.id.line2);
		lineLayouts[2] = (LinearLayout) contentView.findViewById(R.id.line3);
		// Built without a Looper argument, so its messages run on the thread that calls init(),
		// where the tiles are added to the views.
		handler = new Handler()  {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 0 : 
								// A page came back empty or failed, so the page number goes back
								// to the last page that loaded.
								PuzzleView.this.pageNum --;
								Toast.makeText(context, R.string.empty_more_data, Toast.LENGTH_SHORT).show();
								break;
							case 1: 
								// msg.obj is the tile and arg2 its height. For example, a column
								// at height 250 whose last index is 1 takes a tile of 180: its
								// height becomes 430, its index 2, and puzzleMark gets 2→430.
								// footIndex follows the new tile because it arrives loaded.
								int index = Mathes.getMin(lineHeight);
								lineLayouts[index].addView((Puzzle)msg.obj);
								lineHeight[index] += msg.arg2;  
								lineIndex[index] ++;
								// Column and position are stored on the tile only when long click
								// is on; deletePuzzle reads them back.
								if(isLongClickDeal){
									((Puzzle)msg.obj).setLineId(index);
									((Puzzle)msg.obj).setLineIndex(lineIndex[index]);
								}
								puzzleMark[index].put(lineIndex[index], lineHeight[index]);
								footIndex[index] = lineIndex[index];
								((Puzzle)msg.obj).anim();
								break; 
							case 2 : 
								// msg.obj is the tile's data position. A PuzzleItemClickListener
								// returning true stops the default; otherwise the rows and
								// parameters go to the application object and ItemDetail opens
								// with position, current page and url, which needs the context to
								// be an MSActivity.
								boolean state = false ; 
								if(isItemClickDeal)
									state = itemClickListener.onClick((Integer)msg.obj);
								if(!state){
									((mishang)((Activity)context).getApplication())
										.setList(mData);
									((mishang)((Activity)context).getApplication())
										.setMap(post);
									Intent intent = new Intent (context, ItemDetail.class);
									intent.putExtra(ItemDetail.extra.POSITION,(Integer) msg.obj);
									intent.putExtra(ItemDetail.extra.PAGE, pageNum);
									intent.putExtra(ItemDetail.extra.URL, url);
									((MSActivity) context).mStartActivity(intent, MSActivity.AnimType.zoom);
								}
								break;
								
							case 3:
								// Code 3 is the long-click code given to each tile when
								// setLongClick has set longClickEvent.
								longClickEvent.longClick((Puzzle)msg.obj);
								break;
							
							case 4:
								// Sent at the end of Build.run when a loading effect is set.
								loadingEffect.finishLoading();
								break;

							default : 
								// Codes not handled above go to the MessageDeal when one is set.
								if(msgDeal != null)
									msgDeal.dealMessage(msg);
								break;
						}
					}
		};
		// putPostParam may already have created the map before init(), and its entries are kept.
		if(post == null)
			post = new HashMap<String, String>(); 
		puzzleMark[0] = new HashMap<Integer, Integer>();
		puzzleMark[1] = new HashMap<Integer, Integer>();
		puzzleMark[2] = new HashMap<Integer, Integer>();
		inited = true;
	}
	/**
	 * 必须设置，为数据表地址，
	 * */
	public void setUrl(String url) {this.url = url; }
	/**
	 * 数据表设置
	 * */
	public void setDataSet(ArrayList<Map<String, Object>> data) {this.mData = data; }
	/**
	 * Once set, onMeasure and onLayout no longer overwrite the width.
	 */
	public void setWidthSpec(int widthSpec) { this.widthSpec = widthSpec ; isWidthSpecSet = true;}
	public void putPostParam(String key,String value ) {
		if(post == null)
			post = new HashMap<String, String>(); 
		post.put(key, value); 
	}
	/**
	 * 请求第 page 页数据：若设置了 Builder 则交由其处理，否则启动 Build 线程<br/>
	 * 未调用 init() 时抛出 IllegalStateException
	 *	*/
	public void build (int page) {
		if(!inited)
			throw new IllegalStateException("View not initialized!");
		if(hasLoadingEffect){
			loadingEffect.isLoading();
		}
		if(builder != null)
			builder.build(page);
		else
			(new Build(page)).start();
	}
	public void build() {
		build(1) ;
	}
	/**
	 * 更新数据，取 首页数据
	 * */
	public void refresh() {
		// Keeps scroll recycling and paging off until the new first page has finished loading.
		isRefreshDone=false;
		clear();
		build();
	}
	/**
	 * Removes every tile and starts the columns afresh, from the top: the scroll back runs while
	 * the old tiles' marks are still there.
	 */
	public void clear() {
		clears ++;
		scrollTo(0, 0);
		pageNum = 1; height = 0; range = 0;
		lineLayouts[0].removeAllViews();
		lineLayouts[1].removeAllViews();
		lineLayouts[2].removeAllViews();
		if(mData != null)	mData.clear();
		if(newData != null)	newData.clear();
		puzzleMark[0].clear();
		puzzleMark[1].clear();
		puzzleMark[2].clear();
		// The indexes return to the empty state of the field initializers: heads at 0, last and
		// foot at -1.
		headIndex = new int [3];
		lineHeight = new int[3];
		footIndex = new int[]{-1,-1,-1};
		lineIndex = new int[]{-1,-1,-1};
	}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// A FullScrollListener takes over all scroll handling, so no recycling, reloading or
		// paging happens here. On scrolls down, tiles ending more than two viewport heights above
		// the top are recycled, and tiles ending within three heights below are reloaded;
		// scrolling up reverses this. Each event moves a column's head or foot by at most one
		// tile.
		if(!isScrollDeal){	
			if(isRefreshDone){
				if(t > oldt){
					if(t > height * 2){
						for(int i = 0 ;i < 3 ;i ++){
							// Example: height 800 and t 2000 recycle the head tile if its bottom
							// is under 400, then step the head past it.
							if(puzzleMark[i].get(headIndex[i]).intValue() < t-height*2){
								((Puzzle)lineLayouts[i].getChildAt(Math.max(headIndex[i],0))).recycle();
								headIndex[i] ++ ;
							}
						}
					}
					if(range - t > height* 3){
						for(int i = 0;i < 3 ;i ++){
							// Only while more than three heights of content remain below: the tile
							// after the foot, held at the column's last tile, is reloaded when its
							// bottom lies within t + 3·height.
							if(puzzleMark[i].get(Math.min(footIndex[i]+1, lineIndex[i])).intValue() <= height*3 + t ){
								((Puzzle) lineLayouts[i].getChildAt(Math.min(footIndex[i]+1, lineIndex[i]))).reload();
								footIndex[i] = Math.min(footIndex[i]+1, lineIndex[i]);
							}
						}
					}
				}else{
					if(t > height * 2){
						for(int i = 0;i < 3;i ++){
							// Scrolling up, the tile just above the head, never before index 0, is
							// reloaded once its bottom is back inside the band above the top.
							if((puzzleMark[i].get(Math.max(headIndex[i]-1, 0))).intValue() >= t - height* 2){
								((Puzzle)lineLayouts[i].getChildAt(Math.max(headIndex[i]-1, 0))).reload();
								headIndex[i] = Math.max(headIndex[i]-1, 0);
							}
						}
					}
					if(range -t > height* 3){
						for(int i = 0;i < 3;i ++){
							// The foot tile is recycled when its bottom is more than three heights
							// below the top, and the foot steps back.
							if(puzzleMark[i].get(footIndex[i]).intValue() > height*3 + t)
							{
								((Puzzle) lineLayouts[i].getChildAt(Math.min(footIndex[i],lineIndex[i]))).recycle();
								footIndex[i] -- ;
							}
						}
					}
				}
				// The next page is requested when the viewport bottom reaches the end of content
				// taller than the view, e.g. height 800, range 5000 and t 4200. Setting refreshing
				// first stops further scroll events from requesting again.
				if(pagable &&!refreshing && range > height && height + t >=range ) {
					refreshing = true;
					pageNum ++;build(pageNum);
				}
			}
		}else scrollListener.scroll(l, t, oldl, oldt, height, range);
	}
	public void setPagable(boolean pagable) { this.pagable = pagable; }
	public void setRefreshState(boolean refreshing) {
		// When a Builder does the loading, nothing in this class clears refreshing or
		// isRefreshDone, so these setters are how a loaded page is reported.
		this.refreshing = refreshing;
	}
	public void setIsRefreshDone(boolean isRefreshDone) {
		this.isRefreshDone = isRefreshDone;
	}
	/**
	 * 设置长按事件
	 * @param longClickEvent 传进来一个LongClickEvent对象、将触发其中方法{@link LongClickEvent#longClick(Puzzle)}
	 * */
	public void setLongClick(LongClickEvent longClickEvent) {
		this.longClickEvent = longClickEvent;
		isLongClickDeal=true;
	}
	public void setBuilder(Builder builder){ this.builder = builder;}
	public void setFullScrollListener(FullScrollListener listener){
		this.scrollListener = listener; isScrollDeal = true;
	}
	public void setLoadingEffect(LoadingEffect le){
		this.loadingEffect = le; hasLoadingEffect = true;
	}
	public void setMessageDeal(MessageDeal msgDeal){
		this.msgDeal = msgDeal;
	}
	public void setPuzzleItemClickListener(PuzzleItemClickListener picl) {
		this.itemClickListener = picl; isItemClickDeal = true;
	}
	/**
	 * 长按事件接口类，实现longClick方法，在其中处理相应事件
	 * */
	public static interface LongClickEvent  {
		public void longClick(Puzzle piece);
	}
	/**
	 * build 接口类，在其中实现build 事件
	 * */
	public static interface Builder {
		public void build(int page);
	}
	/**
	 * 说明：当滚动事件发生，传入 当前offsets 、当前视图的高度，以及视图总高
	 */
	public static interface FullScrollListener {
		public void scroll(int x, int y, int oldx, int oldy, int height , int range );
	}
	/**
	 * 说明：PuzzleItem点击事件接口类，其参数为当前点击的 item Position，
	 * 实现onClick 方法，其返回值为 true 时，不进行默认的跳转
	 */
	public static interface PuzzleItemClickListener {
		boolean onClick(int pos);
	}
	@Override
	public Handler getHandler() {
		// Overrides View.getHandler(), so every caller gets the handler made by init().
		if(handler == null)
			throw new IllegalStateException("Handler not initialized, call init() first");
		return handler;
	}
	public Puzzle getPuzzle(int lineId, int lineIndex){
		// lineIndex is the position stored on the tile, matching its child index in that column.
		return (Puzzle) lineLayouts[lineId].getChildAt(lineIndex);
	}
	/**
	 * delete a puzzle
	 * 
	 * @param puzzle
	 */
	public void deletePuzzle(Puzzle puzzle) {
		// Relies on the column and position set on the tile when long click is on.
		int line_index = puzzle.gLineIndex() ;
		int line_id = puzzle.gLineId();
		int view_id = puzzle.gid();
		lineLayouts[line_id].removeView(puzzle);
		mData.remove(view_id);
		puzzleMark[line_id].remove(line_index);
		
		// Tiles after the deleted row get their id lowered by one, so ids stay equal to positions
		// in mData.
		for(int i = 0 ;i < 3 ;i ++) {
			int count = lineLayouts[i].getChildCount() ;
			for(int j=0 ;j<count; j ++){
				int temp_id = ((Puzzle) lineLayouts[i].getChildAt(j)).gid();
				if( temp_id > view_id ) {
					((Puzzle) lineLayouts[i].getChildAt(j)).sid(temp_id - 1);
				}
			}
		}
		int height = puzzle.gHeight() ;
		// Marks after the removed one drop by its height and shift down one key. For example,
		// {0:200, 1:350, 2:600} minus index 1 (height 150) gives {0:200, 2:600}, then i=1 puts
		// 1→450 and removes 2. The loop ends because the size is now 2.
		for(int i = line_index ;i < puzzleMark[line_id].size() ;i ++) {
			puzzleMark[line_id].put(i, puzzleMark[line_id].get(i + 1) - height);
			puzzleMark[line_id].remove(i + 1) ;
			((Puzzle) lineLayouts[line_id].getChildAt(i)).setLineIndex(i);
		}
		lineIndex[line_id] -- ;
		lineHeight[line_id] -= height;

		// Keeps the foot from pointing past the column's new last tile.
		if(footIndex[line_id] > lineIndex[line_id])
			footIndex[line_id] --  ;
	}
	/**
	 * build 线程
	 * 
	 * */
	class Build extends Thread {
		private Integer page;
		// The clear() this load follows: a load that a later clear() overtook is dropped.
		private final int cleared = clears;
		public Build() { this(1) ;}
		public Build(int page){ this.page = page; }
		@Override
		public void run() {
			try { 
				String result;
				// The page number is written into the shared post map, so ItemDetail receives the
				// last page requested; one request at a time carries it.
				synchronized (post) {
					post.put("page", page.toString()); 
					result = HttpConnect.httpPost(url, post);
				}
				if(Verify.isEmptyString(result))
					handler.sendEmptyMessage(0);
				else{
					final ArrayList<Map<String, Object>> got = JSONConvert.getList(result);
					newData = got;
					if(Verify.isEmptyList(got))
						handler.sendEmptyMessage(0);
					else{
						final ArrayList<Puzzle> tiles = new ArrayList<Puzzle>();
						for(int i = 0 ;i < got. size() ;i ++){
							// Each tile gets the column width, codes 1 and 2 for placing and
							// clicking, and code 3 when long click is on.
							tiles.add((new Puzzle (context, widthSpec))
							.setHandler(handler, 1, 2)
							.setData(got.get(i))
							.setLongClick(isLongClickDeal , 3));
						}
						// The data changes and the tiles go in on the UI thread, which also clears
						// them.
						handler.post(new Runnable() {
							public void run() {
								if(cleared != clears)
									return;
								// Page 1, or an empty list, replaces the rows so ids start at 0;
								// otherwise the page is appended, e.g. 20 rows plus 10 gives ids
								// 20 to 29.
								if(page == 1 || Verify.isEmptyList(mData)){
									dataSize = 0;
									mData = got;
								}else{
									dataSize = mData.size();
									mData.addAll(got);
								}
								for(int i = 0 ;i < tiles. size() ;i ++)
									tiles.get(i).sid(dataSize+i).init();
							}
						});
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failed request or unreadable JSON is reported like an empty page.
				handler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			} 
			try {
				// Keeps refreshing set 300 ms longer, so the next page can't be requested in that
				// window.
				sleep(300);
			} catch (InterruptedException e) {			e.printStackTrace();			}
			// Reached on every path, including failures, so paging and scroll handling resume.
			refreshing = false;
			isRefreshDone = true;
			if(hasLoadingEffect)
				handler.sendEmptyMessage(4);
		}
	}
}
