/*
 * Renders a single private conversation as chat bubbles. Each message row shows either the left
 * side (the other user) or the right side (the signed-in user), chosen by comparing sender_id with
 * MS.userId. The two avatar bitmaps are held once for the whole adapter: the own avatar comes from
 * the application object, and the other user's is loaded in the constructor. When the image
 * callback delivers that avatar later, it is stored and every row is redrawn. Tapping the left
 * avatar opens the other user's profile through one shared listener.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.ThisUser;
import ssyx.MiShang.common.ImageLoader;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.util.Verify;

public class PMessageAdapter extends MSBaseAdapter {
	private String toId;// to whom send msg
	private Bitmap my_img;
	private Bitmap user_img;
	/**
	 * A single listener serves every row, because the target is always toId and never depends on
	 * position.
	 */
	private View.OnClickListener jumper;

	class ViewHolder {
		TextView name_desc;
		TextView ctime;
		TextView message;
		View bg_l;
		View bg_r;
		ImageView img_l;
		ImageView img_r;
	}

	public PMessageAdapter(Context c, ArrayList<Map<String, Object>> _data, String img_url, String to_id) {
		super(c, _data);
		toId = to_id;
		// Runs in the constructor, so it has completed before any getView call uses getViewHolder.
		initInflater();
		my_img = ((MSActivity) c).getMSApplication().getAvatar();
		if (Verify.isDefaultAvatar(img_url)) {
			user_img = null;
		} else {
			// Whatever loadImage returns now is kept; if the callback fires, it overwrites
			// user_img and redraws all rows so they pick up the new bitmap.
			user_img = new ImageLoader().loadImage(img_url, new ImageLoader.ImageCallback() {
				@Override
				public void onImageLoaded(Bitmap imageBitmap, String imageUrl) {
					user_img = imageBitmap;
					PMessageAdapter.this.notifyDataSetChanged();
				}
			});
		}
		jumper = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ThisUser.class);
				intent.putExtra("user_id", toId);
				((MSActivity) context).mStartActivity(intent);
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			// Reused views carry their holder in the tag set when they were first built.
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = getViewHolder(R.layout.p_msg_item);
			holder.ctime = (TextView) convertView.findViewById(R.id.ctime);
			holder.message = (TextView) convertView.findViewById(R.id.com);
			holder.img_l = (ImageView) convertView.findViewById(R.id.photo_l);
			holder.img_r = (ImageView) convertView.findViewById(R.id.photo_r);
			holder.bg_l = convertView.findViewById(R.id.bg_l);
			holder.bg_r = convertView.findViewById(R.id.bg_r);
			convertView.setTag(holder);
		}
		Map<String, Object> item = mData.get(position);
		holder.ctime.setText(item.get("ctime").toString());
		holder.message.setText(item.get("message").toString());
		boolean sentByMe = item.get("sender_id").toString().equals(MS.userId);
		// Both avatars are set on every bind, and visibility then picks one. INVISIBLE rather than
		// GONE keeps each bubble in a fixed position whichever side is shown.
		holder.img_l.setImageBitmap(user_img);
		holder.img_r.setImageBitmap(my_img);
		holder.img_l.setVisibility(sentByMe ? View.INVISIBLE : View.VISIBLE);
		holder.img_r.setVisibility(sentByMe ? View.VISIBLE : View.INVISIBLE);
		holder.bg_l.setVisibility(sentByMe?View.INVISIBLE:View.VISIBLE);
		holder.bg_r.setVisibility(sentByMe?View.VISIBLE:View.INVISIBLE);
		holder.img_l.setOnClickListener(jumper);
		return convertView;
	}
}
