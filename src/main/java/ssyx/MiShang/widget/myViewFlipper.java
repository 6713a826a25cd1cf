/*
 * Turns horizontal swipes over a ViewFlipper into next or previous events for a
 * ViewSwitchListener. onInterceptTouchEvent takes the gesture from the children once the finger
 * has moved past the touch slop more sideways than up or down. onTouchEvent then feeds the events
 * to a GestureDetector, whose onFling reports fast horizontal flings. A fling does not itself
 * change the page; showLeft and showRight do that with their animations.
 */
package ssyx.MiShang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ViewFlipper;

import ssyx.MiShang.R;

public class myViewFlipper extends ViewFlipper implements GestureDetector.OnGestureListener {
	private GestureDetector gestureDetector;
	/**
	 * In pixels per second, the unit of GestureDetector's fling velocities.
	 */
	public static final int MIN_VELOCITY = 600;
	/**
	 * ViewFlipper 切换事件
	 * */
	public static interface ViewSwitchListener {
		public void onSwitched(boolean isNext); // isNext为true 则代表下一个View 
	}
	private ViewSwitchListener vslistener;
	private float mLastMotionX,mLastMotionY; //记录上次滑动的坐标
	/***********
	 * mTouchSlop为系统所能识别出的被认为是滑动的最小距离 
	 * 当移动距离 < mTouchSlop， 则不视为滑动事件
	 * 即 onInterceptTouchEvent 返回false
	 ***********/
	public int mTouchSlop;
	public myViewFlipper(Context context) { super(context);  init(); }
	public myViewFlipper(Context context, AttributeSet attrs) { super(context, attrs); init(); }
	private void init() {
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();  
		// This view is the detector's listener, so onFling below handles flings;
		// setGestureDetector replaces it, and onFling then receives nothing.
		gestureDetector = new GestureDetector(this);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		//将Touch 事件交由自己控制
		float x = ev.getX();	    //获取当前坐标  
        float y = ev.getY();
        switch (ev.getAction()) {  
        case MotionEvent.ACTION_DOWN:  
            mLastMotionX = x;  
            mLastMotionY = y;  
            break;  
        case MotionEvent.ACTION_MOVE:  
            // Distances are measured from the down point, which is the only place the last
            // position is set. With a slop of 16, a move of 30 sideways and 10 down is
            // intercepted, while 10 sideways and 30 down stays with the child.
            float difX = Math.abs(mLastMotionX -x);  
            float difY =  Math.abs(mLastMotionY-y);  
             
            //如果Touch事件满足滑动条件则截断事件的传递， 由自己判断ontouch 事件  
            if(difX > mTouchSlop && difX > difY)  
                return true;   
        }  
		
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector's result decides whether the event counts as consumed.
		return gestureDetector.onTouchEvent(ev);
	}
	
	/**
	 * 设置手势检测器
	 * @param gd
	 * */
	public void setGestureDetector(GestureDetector gd){
		this.gestureDetector = gd;
	}
	/**
	 * 设置ViewSwitchListener 对象
	 * @param vsl 
	 * */
	public void setViewSwitchListener(ViewSwitchListener vsl){
		this.vslistener = vsl;
	}
	/**
	 * 设置被系统识别为移动手势的最小偏移量 
	 * */
	public void setTouchSlop(int mTouchSlop){ this.mTouchSlop = mTouchSlop; }
	// Taking the down lets the rest of the gesture, and so a fling, reach this view when no child
	// takes it.
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	/** 显示前一页 */
	public void showLeft(){
		this.setInAnimation(this.getContext(), R.anim.right_in);
		this.setOutAnimation(this.getContext(), R.anim.right_out);
		this.showPrevious();
	}
	/** 显示下一页 */
	public void showRight(){
		this.setInAnimation(this.getContext(), R.anim.left_in);
		this.setOutAnimation(this.getContext(), R.anim.left_out);
		this.showNext();
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The fling must be more horizontal than vertical and faster than MIN_VELOCITY. A negative
		// velocityX is a leftward swipe and means next, e.g. -900 with 200 vertical calls
		// onSwitched(true). It returns true even with no listener set.
		if(Math.abs(velocityX) > Math.abs(velocityY)){
			if(velocityX < -MIN_VELOCITY){
				if(vslistener != null)
					vslistener.onSwitched(true); //快速向左滑动
				return true;
			}else if(velocityX > MIN_VELOCITY){
				if(vslistener != null) vslistener.onSwitched(false); //快速向右滑动
				return true;
            } 
		} 
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
