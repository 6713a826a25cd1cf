/*
 * Adapter for follow and fan lists: each row shows an avatar loaded lazily by URL, a name and a
 * follow toggle. Tapping the toggle either sends the user to log in or asks InteractManager to
 * follow or unfollow. On success it flips the item's hasFollowed flag, which getView reads to draw
 * the toggle.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.ToLogReg;
import ssyx.MiShang.common.InteractManager;
import ssyx.MiShang.common.ToastHandler;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.BaseConnectTaskManager;
import ssyx.MiShang.util.Verify;

public class FriendsListAdapter extends LazyAdapter {

	private class ViewHolder {
		ImageView photoShot;
		TextView userName;
		ToggleButton follow;
	}
	
	/**
	 * Holder shared across getView calls; each call sets it to the current row's holder before
	 * using it.
	 */
	private ViewHolder holder;
	private InteractManager interactManager;
	
	public FriendsListAdapter(Context context,
			ArrayList<Map<String, Object>> mData,View thisparent) {
		super(context, mData,thisparent);
		this.initInflater();
		
		interactManager = new InteractManager(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getViewHolder(R.layout.follow_fans_list_item);
			holder.photoShot = (ImageView) convertView.findViewById(R.id.ffphotoShot);
			holder.userName = (TextView) convertView.findViewById(R.id.ffname);
			holder.follow = (ToggleButton) convertView.findViewById(R.id.fffollow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = mData.get(position);
		
		String img_url = item.get("user_img_url").toString();
		
		// The URL tag lets LazyAdapter's callback find this view when the bitmap arrives later,
		// and skip it if the row now shows another user.
		holder.photoShot.setTag(img_url);

        if (Verify.isDefaultAvatar(img_url)) {
            holder.photoShot.setImageBitmap(null);
        } else {
            // The returned bitmap is set now, and the callback sets the view again through its tag
            // when loading finishes.
            holder.photoShot.setImageBitmap(imageLoader.loadImage(img_url, callback));
        }
		holder.userName.setText(item.get("user_name").toString());
		
		// The signed-in user's own row hides the toggle but keeps its space in the layout.
		if( item.get("user_id").toString().equals(MS.userId) ){
			holder.follow.setVisibility(View.INVISIBLE);
		}else{
			holder.follow.setVisibility(View.VISIBLE);
			
			// hasFollowed must hold a Boolean; a null value would throw when unboxed.
			holder.follow.setChecked( (Boolean) item.get("hasFollowed") );
			holder.follow.setOnClickListener(new FollowListener(position));
		}
		
		return convertView;
	}
	
	class FollowListener implements View.OnClickListener {
		
		private int position;

		FollowListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(context, "ButtonListAdapter", "Follow");
			// The click has already toggled the button, so toggle() puts it back before the login
			// screen opens.
			if (!MS.isLogin) {
				((ToggleButton) v).toggle();
				((MSActivity) context).mStartActivity(new Intent(context,ToLogReg.class));
				
			}else{
				 // The toggle's new checked state tells followUser whether to follow or unfollow.
				 interactManager.followUser(
						 mData.get(position).get("user_id").toString(),
						((ToggleButton) v).isChecked(), new BaseConnectTaskManager.ConnectInfoDealer() {
							
							@Override
							public void success(String message) {
								// Flips the stored flag instead of reading the toggle, so the data
								// stays the source for the next getView.
								mData.get(position).put("hasFollowed", !(Boolean) mData.get(position).get("hasFollowed") );
							}
							
							@Override
							public void networkError() {
								((ToastHandler) context)
										.showToast(R.string.network_error);
								// Network errors also go through fail, with an empty message.
								fail("");
							}
							
							@Override
							public void fail(String errorMsg) {
								if (!Verify.isEmptyString(errorMsg)) {
									((ToastHandler) context).showToast(errorMsg);
								}
							}

							@Override
							public void finallyDo() {
								// Redraws the rows so each toggle is drawn from hasFollowed; if
								// the request did not succeed, the flag was not flipped and the
								// toggle returns to its old state.
								FriendsListAdapter.this.notifyDataSetChanged();
							}
						});
			}
		}
		
	}
}
