/*
 * A ViewFlipper that reads every touch through a GestureDetector. A mostly horizontal fling moves
 * one page, with no wrap at either end. Each completed move sends the set handler an empty message
 * with the given what. Set the handler before page changes need reporting; with none set, pages
 * still change silently.
 */
package ssyx.MiShang.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

/**
 * Holds Board's pages and shows one at a time; a horizontal fling flips to the next or previous
 * page, and each page change sends the handler's message.
 */
public class FlipView extends ViewFlipper {
	private Handler handler;
	private int what;
	private GestureDetector detector;
	
	public FlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context,
		            new GestureDetector.SimpleOnGestureListener() {
			            @Override
			            public boolean onFling(MotionEvent e1, MotionEvent e2,
			                        float velocityX, float velocityY) {
				            // A fling more vertical than horizontal is left unconsumed.
				            if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					            return false;
				            }
				            // A leftward fling (negative velocityX) goes to the next page, and a
				            // rightward one to the previous page.
				            return flip(velocityX < 0 ? 1 : -1);
			            }
		            });
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (detector.onTouchEvent(ev)) {
			// A fling is a page turn, not a tap on the pin under the finger
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		super.dispatchTouchEvent(ev);
		// Always true, so this view keeps receiving the rest of every gesture that reaches it.
		return true;
	}
	
	// Moves by step pages when that page exists
	public boolean flip(int step) {
		int next = getDisplayedChild() + step;
		if (next < 0 || next >= getChildCount()) {
			return false;
		}
		setDisplayedChild(next);
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
		return true;
	}
	
	public int getCurrent() {
		return getDisplayedChild();
	}
	
	public void setHandler(Handler h, int what) {
		this.handler = h;
		this.what = what;
	}
}
