/*
 * Lists private-message threads, one row per thread, showing the latest message, its time, the
 * thread's total count and a lazily loaded avatar. The header text depends on whether the
 * signed-in user sent the latest message. Tapping the avatar opens a profile using the row's
 * recipient_id, read at click time.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.ThisUser;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.util.Verify;

public class PMessageThreadAdapter extends LazyAdapter {
	class ViewHolder {
		ImageView img;
		TextView name_desc;
		TextView ctime;
		TextView message;
		TextView msg_num;
	}

	public PMessageThreadAdapter(Context c, ArrayList<Map<String, Object>> _data, View footer) {
		super(c, _data, footer);
		initInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A reused view already holds its ViewHolder in its tag, so the findViewById lookups run
		// only once per created view.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = getViewHolder(R.layout.p_msg_thread_item);
			holder.img = (ImageView) convertView.findViewById(R.id.user_photo);
			holder.name_desc = (TextView) convertView.findViewById(R.id.name_desc);
			holder.ctime = (TextView) convertView.findViewById(R.id.ctime);
			holder.message = (TextView) convertView.findViewById(R.id.com);
			holder.msg_num = (TextView) convertView.findViewById(R.id.msgnum);
			convertView.setTag(holder);
		}

		Map<String, Object> item = mData.get(position);
		boolean sentByMe = item.get("sender_id").toString().equals(MS.userId);
		holder.name_desc.setText(sentByMe?Html.fromHtml("我私信"+"<font color=#3399cc>"+item.get("sender_name")+"</font>"):Html.fromHtml("<font color=#3399cc>"+item.get("sender_name")+"</font>私信我"));
		holder.ctime.setText(item.get("ctime").toString());
		holder.message.setText(item.get("message").toString());
		// Builds the count line by string concatenation; for example, a total_msg of 5 gives
		// "共5条私信".
		holder.msg_num.setText("共" + item.get("total_msg") + "条私信");

		String img_url = item.get("sender_img").toString();
		holder.img.setTag(img_url);
		// Default avatars are cleared instead of being fetched, so a recycled row never keeps a
		// previous row's picture.
		if (Verify.isDefaultAvatar(img_url)) {
			holder.img.setImageBitmap(null);
		} else {
			holder.img.setImageBitmap(imageLoader.loadImage(img_url, callback));
		}

		holder.img.setOnClickListener(new Jumper(position));
		return convertView;
	}

	private class Jumper implements View.OnClickListener {
		private int position;

		public Jumper(int _position) {
			position = _position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ThisUser.class);
			intent.putExtra("user_id", mData.get(position).get("recipient_id").toString());
			((MSActivity) context).mStartActivity(intent, MSActivity.AnimType.zoom);
		}
	}
}
