/*
 * Adds a pull-to-refresh header to a list. When the list is at its top and the user drags down,
 * the head view given to setHead appears and grows with the drag. On release, a listener hears
 * whether it was pulled far enough. dispatchTouchEvent feeds every touch to pullHeadDown before
 * normal list handling, so the list still scrolls, and hideHead is left to the caller after a
 * refresh.
 */
package ssyx.MiShang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class PullDownRefreshListView extends AutoRefreshListView {
	private LinearLayout header;
	private ViewGroup headView;
	private LinearLayout.LayoutParams lp;
	
	private boolean hasAdapter = false;
	private boolean hasHead;
	private boolean headShowed = false;
	
	private float originalY;
	private float originalX;
	private float showY;
	
	private PullDownListener pullDownListener;
	private Context context;
	
	
	public PullDownRefreshListView(Context context) {
		super(context);
		this.context = context;
	}
	
	public PullDownRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public PullDownRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public void setHead(ViewGroup head) {
		headView = head;
		// The head is wrapped in a container that stays in the list; showing and hiding only
		// toggle its visibility and whether it holds the head.
		header = new LinearLayout(context);
		header.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		header.setGravity(Gravity.CENTER);
		addHeaderView(header);
		header.setVisibility(View.GONE);
		postInvalidate();
		hasHead = true;
	}
	
	@Override
	public void setAdapter(ListAdapter adp) {
		super.setAdapter(adp);
		hasAdapter = true;
	}
	
	private void showHead() {
		header.setVisibility(View.VISIBLE);
		headShowed = true;
		if (header.getChildCount() <= 0)
			header.addView(headView, lp);
		postInvalidate();
	}
	
	public void hideHead() {
		header.removeAllViews();
		header.setVisibility(View.GONE);
		headShowed = false;
		postInvalidate();
	}
	private void pullHeadDown(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			originalX = ev.getX();
			originalY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			float thisY = ev.getY();
			float movedY = Math.abs(thisY - originalY);	
			float moveX = Math.abs(ev.getX() - originalX);
			// Shows the head only at the top of a list with real items (the adapter count includes
			// header and footer views), on a mostly vertical move more than 30 px down.
			if (!headShowed && getFirstVisiblePosition() == 0 && hasAdapter 
					&& getAdapter().getCount() > getHeaderViewsCount() + getFooterViewsCount() && movedY>moveX && ev.getY()-originalY>30) {
				showHead();
				showY = ev.getY();
			}
			if (headShowed) {
				if (thisY - showY > 0) {
					// The header grows at 1/1.7 of the drag past where it appeared: 85 px gives 50
					// px of padding, and the listener hears ready once padding passes 20, about 34
					// px of drag.
					header.setPadding(0, (int)((thisY - showY)/1.7), 0, 0);
				}
				if (pullDownListener != null) {
					if (header.getPaddingTop() > 20) {
						pullDownListener.onPullingDown(true);
					}else if(header.getBottom() < headView.getHeight() + 50){
						pullDownListener.onPullingDown(false);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (headShowed && pullDownListener != null) {
				header.setPadding(0, 0, 0, 0);
				setSelection(0);
				// The bottom read here comes from the last layout, which still has the pull
				// padding, so it measures how far the header was pulled; too short a pull aborts
				// and hides it.
				if (header.getBottom() >= headView.getHeight() + 20) {
					pullDownListener.PulledDown();
				} else {
					pullDownListener.onAbortPullDown();
					hideHead();
				}
			}
			break;

		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (hasHead)
			pullHeadDown(ev);
		super.dispatchTouchEvent(ev);
		// Always reports the event handled so later events of the gesture keep arriving.
		return true;
	}
	
	public void setPullDownListener(PullDownListener pullDownListener) {
		this.pullDownListener = pullDownListener;
	}
	
	public interface PullDownListener {
		public void PulledDown();
		public void onPullingDown(boolean ready);
		public void onAbortPullDown();
	}
	
}
