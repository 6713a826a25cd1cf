/*
 * Feeds a Gallery with three navigation titles repeated cyclically over a very long range, so the
 * strip seems endless. toggle swaps the middle title between its plain form and one with a red
 * "has updates" HTML marker and then redraws. hasNew reports the last value passed to toggle.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import ssyx.MiShang.R;

public class NavAdapter extends BaseAdapter {
	private Context c;
	private final String norm_f = "我的关注";
	private final String new_f = "我的关注<font color=\"red\">(有更新)</font>";
	private boolean has_new = false;

	/**
	 * Only titles[1] changes at runtime, through toggle; the other two entries stay fixed.
	 */
	private String[] titles = new String[] { "首页", norm_f, "分类" };

	private int width;

	public NavAdapter(Context _c, int _width) {
		c = _c;
		width = _width;
	}

	public int getCount() {
		// The count is large so scrolling seldom reaches an end. Positions map to titles modulo 3;
		// for example, position 7 shows titles[1].
		return 65535;// maxsize
	}

	public Object getItem(int position) {
		return titles[position % 3];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 创建一个View，简单TextView，并返回。
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView tv;
		if (convertView == null) {
			tv = new TextView(c);
			tv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.FILL_PARENT));
			tv.setGravity(Gravity.CENTER);
			// Each title is at least a third of the given width, so three fill the bar; for
			// example, a width of 480 gives a minimum of 160.
			tv.setMinWidth(width / 3);
			tv.setSingleLine(true);
			tv.setTextColor(c.getResources().getColor(R.color.nav_bar));
			tv.setTextSize(11);
		} else {
			tv = (TextView) convertView;
		}
		// The title is parsed as HTML on every bind, so the font tag in the updated title renders
		// as red text.
		tv.setText(Html.fromHtml(titles[position % 3]));
		return tv;
	}
	/**
	 * Replaces the title string itself rather than changing the view, so every visible copy of
	 * position 1, 4, 7 and so on updates on the redraw.
	 */
	public void toggle(boolean toggle)
	{
		if(toggle)
		{
			titles[1]=new_f;
		}
		else
		{
			titles[1]=norm_f;
		}
		has_new = toggle;
		notifyDataSetChanged();
	}
	public boolean hasNew()
	{
		return has_new;
	}
}
