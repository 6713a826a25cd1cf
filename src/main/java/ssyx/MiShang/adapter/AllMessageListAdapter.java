/*
 * Adapter for the notification list: each row shows an icon and a colored HTML line chosen by the
 * item's notification type, plus an unread marker. Rows reuse their child views through a
 * ViewHolder stored in the row view's tag.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ssyx.MiShang.R;

public class AllMessageListAdapter extends MSBaseAdapter {
	
	/**
	 * Indexed by notification_type minus one, in step with descs; both hold eight entries, so
	 * types 1 to 8 are valid.
	 */
	private int[] icon_ids = { R.drawable.msg_repin,
			R.drawable.msg_like, R.drawable.msg_fan,
			R.drawable.msg_followboard, R.drawable.msg_com,
			R.drawable.msg_pmsg, R.drawable.msg_pinm,
			R.drawable.msg_comm };
	
	private String[] descs = { "收集了你的图片", "喜欢了你的图片",
			"成为了您的新粉丝", "关注了你的图集", "评论了你的图片", "发了一封私信", "在他的的图片里@了你", "在评论里@了你" };

	private class ViewHolder {
		TextView body, unread_notice;
		ImageView icon;
	}

	public AllMessageListAdapter(Context context, ArrayList<Map<String, Object>> mData) {
		super(context, mData);
		initInflater();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getViewHolder(R.layout.all_msg_list_item);
			holder.icon = (ImageView) convertView.findViewById(R.id.img);
			holder.unread_notice = (TextView) convertView.findViewById(R.id.unread);
			holder.body = (TextView) convertView.findViewById(R.id.body);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Map<String, Object> item = mData.get(position);
		// Type 2, for example, picks icon_ids[1] and descs[1] for the icon and the phrase after
		// the sender's name.
		int type = new Integer(item.get("notification_type").toString());
		holder.icon.setImageResource(icon_ids[type - 1]);
		holder.body.setText(Html.fromHtml("<font color=#3399cc>"
				+ item.get("from_user_name") + "</font>" + descs[type - 1]
				+ "<font color=#3399cc>"
				+ (item.get("item_name") == null ? "" : item.get(
						"item_name") + "</font>")));

		// The marker appears only on the first num rows, and only when the item has no readed
		// entry; with num 3, rows 0 to 2 can show it. num must be stored as an Integer.
		if ( (position < ((Integer) item.get("num")).intValue()) && item.get("readed") == null){
			holder.unread_notice.setText("(新)");
		}else{
			holder.unread_notice.setText("");
		}
		return convertView;
	}

}
