/*
 * An abstract ImageView that tints itself with one shared color-matrix filter while it is pressed.
 * Each constructor registers the view as its own touch listener and creates the static filter on
 * first use; onTouch sets the filter on ACTION_DOWN and removes it on ACTION_UP or ACTION_CANCEL.
 */
package ssyx.MiShang.widget;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class ColorFilterImageView extends ImageView implements View.OnTouchListener {

	// 由于静态过滤器总是有一个，因此为了方便，直接定为静态类型
	private static ColorMatrixColorFilter pressFilter;

	// 按下时使用的颜色矩阵
	private static final float[] PRESSED = { 0.9F, 0, 0, 0, -50, 0, 0.9F, 0, 0, -50, 0, 0, 0.9F, 0, -50, 0, 0, 0, 5, 0f };

	public ColorFilterImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFilter();
	}

	public ColorFilterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFilter();
	}

	public ColorFilterImageView(Context context) {
		super(context);
		initFilter();
	}

	private void initFilter() {
		if (pressFilter == null) {
			pressFilter = new ColorMatrixColorFilter(PRESSED);
		}
		// Setting another OnTouchListener on this view replaces this one, and the press tint with
		// it.
		setOnTouchListener(this);
	}

	public boolean onTouch(View v, MotionEvent event) {
		// 设计一个过滤器，使得图像touch时原有状态 变亮or变暗
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setColorFilter(pressFilter);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setColorFilter(null);
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch and click handling
		// still runs.
		return false;
	}
}
