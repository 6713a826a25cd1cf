/*
 * Shows adapter items as full-size pages laid side by side and lets the user swipe one page at a
 * time. Only the selected item and up to mBufferSize neighbours on each side exist as children. A
 * drag scrolls the content directly; on release a fling or halfway test picks a page, and the
 * Scroller animates to it. When that animation ends, computeScroll calls switchView. It shifts the
 * window of views one step, reusing the view that drops off one edge for the item entering the
 * other, then jumps the scroll to the selected page without animation.
 */
package ssyx.MiShang.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;

public class GalleryView extends AdapterView<Adapter> {
	private Adapter mAdapter;
	/**
	 * Number of neighbouring items kept on each side of the selected one; with 1, at most three
	 * views exist, e.g. items 1, 2 and 3 while item 2 is shown.
	 */
	private int mBufferSize = 1;
	
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Index of the page scrolled to among the children, not an adapter position; scroll X is this
	 * times the view width.
	 */
	private int mCurrentScreen = 0;
	/**
	 * Page change of the last snap; switchView uses only its sign and shifts the window by a
	 * single item.
	 */
	private int mDirection;
	private int mTouchState;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mMotionDownX;
	private float mMotionDownY;
	
	/**
	 * Children in left-to-right layout order, so mBufferIndex indexes both this list and
	 * getChildAt; mAdapterIndex is the adapter position of the view at mBufferIndex.
	 */
	private LinkedList<View> mExistViews;
	private int mBufferIndex = 0;
	private int mAdapterIndex = 0;
	
	/**
	 * Set when a snap animation starts and cleared by computeScroll when it ends, so switchView
	 * runs once per snap.
	 */
	private boolean isSwitched = false;
	private boolean isFirstLayout = true;
	
	private GalleryDataObserver mDataSetObserver;
	
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private static final int TOUCH_STATE_LONGCLICK = 2;
	/**
	 * Fling speed in pixels per second (the tracker is computed per 1000 ms) above which a release
	 * moves to the neighbouring page whatever the drag distance.
	 */
	private static final int MIN_SNAP_VELOCITY = 600;
	
	/**
	 * Posted on touch down when a long-click listener exists, and removed by endTouch or once the
	 * finger passes the slop. If it runs while still REST, it sets LONGCLICK, which makes
	 * onInterceptTouchEvent take the gesture and stops the release from also clicking.
	 */
	private Runnable mLongClickRunnable = new Runnable() {		
		@Override
		public void run() {
			if (mTouchState == TOUCH_STATE_REST) {
				mTouchState = TOUCH_STATE_LONGCLICK;
				getOnItemLongClickListener().onItemLongClick(
						GalleryView.this,
						getSelectedView(), 
						mAdapterIndex, 
						mAdapter.getItemId(mAdapterIndex));
			}
		}
	};
	
	public GalleryView(Context context) {
		super(context);
		init();
	}
	
	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		mScroller = new Scroller(getContext());
		// Half the system slop, so a drag turns into a scroll, and cancels the pending long click,
		// sooner than in standard views.
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop()/2;
		mExistViews = new LinkedList<View>();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Children are measured with this view's own specs, so each page is exactly as large as
		// the gallery; pages sit at multiples of a definite width.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("only EXACTLY mode is available");
		}
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("only EXACTLY mode is available");
		}
		
		final int childCount = getChildCount();
		for (int i=0; i<childCount; ++i) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The width is first known here, so the initial scroll to mCurrentScreen happens on the
		// first measure only.
		if (isFirstLayout) {
			scrollTo(mCurrentScreen * width, 0);
			isFirstLayout = false;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Places visible children in a row, each starting where the previous one ended, so page i
		// starts at i times the width.
		int childLeft = 0;
		final int childCount = getChildCount();
		for (int i=0; i<childCount; ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft+childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new size is not known yet; the one-shot listener waits for the next layout and
		// rebuilds the window around the current item.
		getViewTreeObserver().addOnGlobalLayoutListener(mOrientationChangedListener);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Once a scroll or long click has begun, all further moves go to onTouchEvent.
		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}
		
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startTouch(x, y);
			// A touch down while a snap is still running counts as a scroll at once, so the finger
			// catches the moving page.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING; 
			break;
		case MotionEvent.ACTION_MOVE:
			startMove(x, y);
			break;
		default:
			endTouch();
			break;
		}
		
		return mTouchState != TOUCH_STATE_REST;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getChildCount() == 0) {
			return false;
		}
		
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			startTouch(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_REST) {
				startMove(x, y);
			}
			// Content follows the finger: moving right by 10 px scrolls left by 10 px. Within the
			// slop it still scrolls; only the state decides clicking.
			final int deltaX = (int) (x - mLastMotionX);
			mLastMotionX = x;
			scrollBy(-deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, towards the previous page. A fling
			// goes one page unless at the first or last child; otherwise the nearest page wins,
			// which for a tap is the current one.
			if (velocityX > MIN_SNAP_VELOCITY && mCurrentScreen > 0) {
				snapToScreen(mCurrentScreen - 1);
			} else if (velocityX < -MIN_SNAP_VELOCITY && mCurrentScreen < getChildCount()-1) {
				snapToScreen(mCurrentScreen + 1);
			} else {
				snapToDestination();
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			// Still REST means the finger never passed the slop and no long click fired, so the
			// release is a tap on the selected item.
			if (mTouchState == TOUCH_STATE_REST) {
				performItemClick(getSelectedView(), mAdapterIndex, mAdapter.getItemId(mAdapterIndex));
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		
		return true;
	}
	
	private ViewTreeObserver.OnGlobalLayoutListener mOrientationChangedListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Removes itself first so the rebuild runs once per configuration change, not on every
			// layout.
			getViewTreeObserver().removeGlobalOnLayoutListener(mOrientationChangedListener);
			setSelection(mAdapterIndex);
		}
	};
	
	private void startTouch(float x, float y) {
		mLastMotionX = x;
		mMotionDownX = x;
		mMotionDownY = y;
		if (getOnItemLongClickListener() != null) {
			postDelayed(mLongClickRunnable, ViewConfiguration.getLongPressTimeout());
		}
	}
	
	private void endTouch() {
		removeCallbacks(mLongClickRunnable);
		mTouchState = TOUCH_STATE_REST;
	}
	
	private void startMove(float x, float y) {
		if (Math.abs(x - mMotionDownX) > mTouchSlop || Math.abs(y - mMotionDownY) > mTouchSlop) {
			removeCallbacks(mLongClickRunnable);
			mTouchState = TOUCH_STATE_SCROLLING;
		}
	}
	
	private void snapToScreen(int whichScreen) {
		// Clamps to the children present and animates for 2 ms per pixel: from scroll X 200 to
		// page 1 on a 480-wide view, delta is 280 and the snap lasts 560 ms.
		final int screen = Math.max(0, Math.min(whichScreen, getChildCount()-1));
		mDirection = screen - mCurrentScreen;
		final int newX = screen * getWidth();
		final int delta = newX - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		mCurrentScreen = screen;
		isSwitched = true;
		invalidate();
	}
	
	private void snapToDestination() {
		final int width = getWidth();
		// Rounds to the nearest page: with width 480, scroll X 250 gives (250+240)/480 = 1, while
		// 230 gives 470/480 = 0.
		final int whichScreen = (getScrollX() + width / 2) / width;
		snapToScreen(whichScreen);
	}
	
	/**
	 * Moves through a zero-length Scroller run, so the jump lands at the next computeScroll; the
	 * flag picks invalidate or postInvalidate by calling thread.
	 */
	private void setCurrentScreen(int index, boolean isUIThread) {
		mCurrentScreen = Math.max(0, Math.min(index, getChildCount()-1));
		final int newX = mCurrentScreen * getWidth() - mScroller.getCurrX();
		mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), newX, 0, 0);
		if (isUIThread) {
			invalidate();
		} else {
			postInvalidate();
		}
	}
	
	private void setCurrentScreen(int index) {
		mCurrentScreen = Math.max(0, Math.min(index, getChildCount()-1));
		scrollTo(mCurrentScreen*getWidth(), 0);
	}
	
	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame scrolls and asks for another; on the frame after it
		// ends, a finished snap triggers the window shift.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (isSwitched) {
			isSwitched = false;
			switchView(mDirection);
		}
	}
	
	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		return mExistViews.get(mBufferIndex);
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mDataSetObserver = new GalleryDataObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		
		// The old adapter's views go; none is left for a null or empty adapter.
		mExistViews.clear();
		removeAllViewsInLayout();
		if (mAdapter == null || mAdapter.getCount() == 0) 
			return;
		
		// Fills from position 0 rightwards: item 0 and up to mBufferSize items after it, fewer
		// when the adapter is shorter.
		for (int i=0; i<Math.min(mAdapter.getCount(), mBufferSize+1); ++i) {
			mExistViews.addLast(makeAndAddChild(i, true, null));
		}
		mBufferIndex = 0;
		mAdapterIndex = 0;
		requestLayout();
		setCurrentScreen(0);
	}

	@Override
	public int getSelectedItemPosition() {
		return mAdapterIndex;
	}

	@Override
	public void setSelection(int position) {
		if (mAdapter == null || position >= mAdapter.getCount())
			return;
		ArrayList<View> tmpViews = new ArrayList<View>();
		// Old views are detached rather than removed so they can be handed back to the adapter as
		// convertViews for the new window.
		while(!mExistViews.isEmpty())  {
			View tmpView = mExistViews.remove();
			tmpViews.add(tmpView);
			detachViewFromParent(tmpView);
		}
		// Builds the window from position minus mBufferSize to position plus mBufferSize, clipped
		// to the adapter; e.g. position 0 with 5 items gives items 0 and 1, with the selection at
		// buffer index 0.
		for (int i=Math.max(0, position-mBufferSize); i<Math.min(mAdapter.getCount(), mBufferSize+position+1); ++i) {
			mExistViews.addLast(makeAndAddChild(i, true, tmpViews.isEmpty() ? null : tmpViews.remove(0)));
			if (i == position) {
				mBufferIndex = mExistViews.size() - 1;
			}
		}
		mAdapterIndex = position;
		// Detached views not reused, e.g. when the new window is shorter, are removed for good.
		for (View view : tmpViews) {
			removeDetachedView(view, false);
		}
		requestLayout();
		setCurrentScreen(mBufferIndex);
		performSelection();
	}
	
	private View makeAndAddChild(int position, boolean addToEnd, View convertView) {
		View child = mAdapter.getView(position, convertView, GalleryView.this); 
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.FILL_PARENT);
		}
		// A reused view is still detached from this parent, so it is reattached instead of added;
		// index -1 appends, 0 prepends.
		if (convertView == null) {
			addViewInLayout(child, addToEnd ? -1 : 0, lp, true);
		} else {
			attachViewToParent(child, addToEnd ? -1 : 0, lp);
		}
		return child;
	}
	
	private void switchView(int direction) {
		if (direction == 0)
			return;
		View tmpView = null;
		if (direction > 0) {
			mBufferIndex ++;
			mAdapterIndex ++;
			
			// With buffer 1, moving from item 1 to 2 makes the window 1..3, so item 0 at the front
			// is dropped and its view reused for item 3. Moving from item 0 to 1, nothing leaves
			// the front.
			if (mAdapterIndex > mBufferSize) {
				tmpView = mExistViews.removeFirst();
				detachViewFromParent(tmpView);
				mBufferIndex --;
			}
			int bufferEdgeIndex = mAdapterIndex + mBufferSize;
			if (bufferEdgeIndex < mAdapter.getCount()) {
				mExistViews.addLast(makeAndAddChild(bufferEdgeIndex, true, tmpView));
			} else if (tmpView != null) {
				// No view at the edge to reuse it for: it is removed for good.
				removeDetachedView(tmpView, false);
			}
		} else {
			mBufferIndex --;
			mAdapterIndex --;
			
			// A view past the new right edge exists only if an item lies beyond mAdapterIndex plus
			// mBufferSize; e.g. with 5 items, going from 2 to 1 drops item 3.
			if (mAdapterIndex + mBufferSize < mAdapter.getCount() - 1) {
				tmpView = mExistViews.removeLast();
				detachViewFromParent(tmpView);
			}
			int bufferEdgeIndex = mAdapterIndex - mBufferSize;
			if (bufferEdgeIndex >= 0) {
				mExistViews.addFirst(makeAndAddChild(bufferEdgeIndex, false, tmpView));
				mBufferIndex ++;
			} else if (tmpView != null) {
				removeDetachedView(tmpView, false);
			}
		}
		requestLayout();
		// Children have just shifted, so the scroll is reset to the selected view's new slot at
		// mBufferIndex.
		setCurrentScreen(mBufferIndex, true);
		performSelection();
	}
	
	private void performSelection() {
		if (getOnItemSelectedListener() != null) {
			getOnItemSelectedListener().onItemSelected(
					GalleryView.this, 
					getSelectedView(), 
					mAdapterIndex, 
					mAdapter.getItemId(mAdapterIndex));
		}
	}

	private class GalleryDataObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			// Looks for the shown view among the adapter items by equals, so the selection can
			// follow its item; without a match the old position is kept.
			View v = getChildAt(mBufferIndex);
			if (v != null)  {
				for (int i=0; i<mAdapter.getCount(); ++i) {
					if (v.equals(mAdapter.getItem(i))) {
						mAdapterIndex = i;
						break;
					}
				}
			}
			// A shrunk adapter keeps the selection within it.
			mAdapterIndex = Math.max(0, Math.min(mAdapterIndex, mAdapter.getCount() - 1));
			// All views are rebuilt around the clamped position; an empty adapter leaves no
			// children.
			mExistViews.clear();
			removeAllViewsInLayout();
			for (int i=Math.max(0, mAdapterIndex-mBufferSize); 
					i<Math.min(mAdapterIndex+mBufferSize+1, mAdapter.getCount()); ++i) {
				mExistViews.add(makeAndAddChild(i, true, null));
				if (mAdapterIndex == i) {
					mBufferIndex = mExistViews.size() - 1;
				}
			}
			requestLayout();
		}
	}
}
