/*
 * Base for list adapters whose rows are string-keyed maps: getCount treats a null list as empty,
 * and each row's id is its position. initInflater must run before getViewHolder, or getViewHolder
 * meets a null inflater.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Map;

public abstract class MSBaseAdapter extends BaseAdapter {
	protected Context context;
	protected ArrayList<Map<String, Object>> mData;
	private LayoutInflater inflater;
	
	public MSBaseAdapter(Context context, ArrayList<Map<String, Object>> mData) {
		this.context = context;
		this.mData = mData;
	}
	
	protected void initInflater() {
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * With no parent given, the inflated root gets no layout parameters from its XML.
	 */
	protected View getViewHolder(int layoutResId) {
		return inflater.inflate(layoutResId, null);
	}
	
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}
	
	public Object getItem(int position) {
		return mData.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
}
