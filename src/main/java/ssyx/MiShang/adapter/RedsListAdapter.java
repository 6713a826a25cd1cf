package ssyx.MiShang.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ssyx.MiShang.R;
import ssyx.MiShang.UI.ThisUser;
import ssyx.MiShang.common.InteractManager;
import ssyx.MiShang.common.ToastHandler;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.BaseConnectTaskManager;
import ssyx.MiShang.util.Verify;

/**
 * Shows recommended users with an avatar, fan and pin counts, a reason, a follow toggle and six
 * recent-picture slots. The thumbnails are not loaded here: they are read from the public Images
 * map, which this adapter only reads, and any missing entry shows blank. A follow tap goes through
 * InteractManager and flips "hasFollowed" in the row map only on success, then redraws either way.
 * Tapping the avatar or the thumbnail bar opens the user's profile and passes the current follow
 * state.
 */
public class RedsListAdapter extends LazyAdapter {
	/**
	 * Reassigned at the start of every getView call and used only within that call.
	 */
	private RedsListItem holder;
	/**
	 * Keyed by row position. Each array needs at least six entries, because getView reads indexes
	 * 0 to 5.
	 */
	public HashMap<Integer, Bitmap[]> Images = new HashMap<Integer, Bitmap[]>();
	private InteractManager interactManager;

	public RedsListAdapter(Context context, ArrayList<Map<String, Object>> _data, View footer) {
		super(context, _data, footer);
		interactManager = new InteractManager(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new RedsListItem(context);
		} else {
			holder = (RedsListItem) convertView;
		}
		Map<String, Object> item = mData.get(position);

		String user_img_url = item.get("img_url").toString();
		holder.userPic.setTag(user_img_url);
		if (Verify.isDefaultAvatar(user_img_url)) {
			holder.userPic.setImageBitmap(null);
		} else {
			holder.userPic.setImageBitmap(imageLoader.loadImage(user_img_url, callback));
		}
		holder.userPic.setOnClickListener(new Jump(position));
		// The avatar and the whole thumbnail bar lead to the same profile.
		holder.imgBar.setOnClickListener(new Jump(position));

		holder.userName.setText(item.get("user_name").toString());
		holder.fansNum.setText(item.get("user_fanc").toString());
		holder.pinNum.setText(item.get("user_pinc").toString());
		holder.recReason.setText(item.get("rec_reason").toString());
		// "hasFollowed" must be a non-null Boolean, since the cast value is unboxed.
		holder.follow.setChecked((Boolean) item.get("hasFollowed"));
		holder.follow.setOnClickListener(new FollowListener(position));
		// All six slots are written on every bind, including null ones, so a recycled row never
		// shows the previous row's thumbnails.
		for (int i = 0; i < 6; i++) {
			holder.newPics[i].setImageBitmap(getImage(position, i));
		}
		return holder;
	}

	private Bitmap getImage(int position, int index) {
		// Returns null when the position has no entry, the array is null, or the slot is null. For
		// example, with Images holding position 2 mapped to an array whose slot 1 is null,
		// getImage(2, 1) returns null.
		return Images.containsKey(position) && Images.get(position) != null && Images.get(position)[index] != null ? Images
				.get(position)[index] : null;
	}

	class FollowListener implements View.OnClickListener {
		private int position;

		FollowListener(int _position) {
			position = _position;
		}

		@Override
		public void onClick(View v) {
			// The ToggleButton has already flipped before onClick runs, so its new checked state
			// is sent as the requested follow or unfollow.
			interactManager.followUser(mData.get(position).get("user_id").toString(), ((ToggleButton) v).isChecked(),
					new BaseConnectTaskManager.ConnectInfoDealer() {
						@Override
						public void success(String json) {
							// Flipping the stored flag only on success keeps the model in step
							// with the server.
							mData.get(position).put("hasFollowed", !(Boolean) mData.get(position).get("hasFollowed"));
						}

						@Override
						public void networkError() {
							((ToastHandler) context).showToast(R.string.network_error);
						}

						@Override
						public void finallyDo() {
							// Redraws after every outcome; on failure getView resets the toggle
							// from the unchanged "hasFollowed".
							notifyDataSetChanged();
						}
						@Override
						public void fail(String fail_info) {
							if(!Verify.isEmptyString(fail_info))
							{
								((ToastHandler)context).showToast(fail_info);
							}
						}
					});
		}
	}

	class Jump implements View.OnClickListener {
		private int position;

		Jump(int _position) {
			position = _position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ThisUser.class);
			intent.putExtra("user_id", mData.get(position).get("user_id").toString());
			// The follow state is read at click time, so it reflects any successful toggle made
			// earlier.
			intent.putExtra("hasFollowed", (Boolean) mData.get(position).get("hasFollowed"));
			((MSActivity) context).mStartActivity(intent);
		}
	}
}
