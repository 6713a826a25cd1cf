/*
 * Binds each row of a followed-pins feed, stored as string-keyed maps in mData, into a reusable
 * MyFollowListItem. It also wires per-row click listeners that open a board, a user page or the
 * repin screen, toggle a like through InteractManager, or post the row position to a host Handler.
 * Listeners that need row data read mData at click time by their captured position, so the list
 * must still hold that index when tapped. setHandler must be called before any pin image is
 * tapped, because ShowImageListener uses h and what directly. The like state lives in each row map
 * under "islike" and is flipped only after the server reports success.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.Board;
import ssyx.MiShang.UI.Repin;
import ssyx.MiShang.UI.ThisUser;
import ssyx.MiShang.common.InteractManager;
import ssyx.MiShang.common.ToastHandler;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.BaseConnectTaskManager;
import ssyx.MiShang.util.Verify;

public class MyFollowListAdapter extends LazyAdapter {
	/**
	 * Copied from MS.userId once, when the adapter is constructed, so a later change to MS.userId
	 * is not seen by this adapter.
	 */
	private String signedInUserId = MS.userId;
	private Handler h;
	private int what;
	private InteractManager interactManager;

	public MyFollowListAdapter(Context context, ArrayList<Map<String, Object>> _data, View footer) {
		super(context, _data, footer);
		interactManager = new InteractManager(context);
	}
	public void setHandler(Handler _h,int _what)
	{
		h = _h;
		what = _what;
	}
	@Override
	public View getView(int pos, View convertView, ViewGroup viewgroup) {
		MyFollowListItem holder;
		if (convertView == null) {
			holder = new MyFollowListItem(context);
		} else
			holder = (MyFollowListItem) convertView;
			
		Map<String, Object> item = mData.get(pos);
		holder.user_name.setText(item.get("user_name").toString());
		holder.ctime.setText(item.get("ctime").toString());
		holder.board_name.setText(item.get("board_name").toString());
		// "islike" must hold a non-null Boolean, since the cast value is unboxed.
		holder.like_btn.setChecked((Boolean) item.get("islike"));
		// The like button is hidden on the signed-in user's own pins; INVISIBLE keeps its space,
		// so the row layout does not shift between rows.
		if (item.get("user_id").toString().equals(signedInUserId)) {
			holder.like_btn.setVisibility(View.INVISIBLE);
		} else {
			holder.like_btn.setVisibility(View.VISIBLE);
		}
		holder.desc.setText(item.get("desc") == null ? "" : item.get("desc").toString());
		// A missing or empty description is removed with GONE, so it takes no space in the row.
		holder.desc.setVisibility((item.get("desc") == null || Verify.isEmptyString(item.get("desc").toString()))? View.GONE : View.VISIBLE);
		
		String img_url = item.get("img_url").toString();
		holder.pin_img.setTag(img_url);
		String user_img_url = item.get("user_img_url").toString();
		holder.user_img.setTag(user_img_url);
			
		holder.pin_img.setImageBitmap(imageLoader.loadImage(img_url, callback));
		// Default avatars are left blank instead of being fetched.
		if (Verify.isDefaultAvatar(user_img_url)) {
			holder.user_img.setImageBitmap(null);
		} else {
			holder.user_img.setImageBitmap(imageLoader.loadImage(user_img_url, callback));
		}
		// Listeners are recreated on every bind, so a recycled row always acts on the position it
		// currently shows.
		holder.like_btn.setOnClickListener(new ToggleListener(pos));
		holder.user_img.setOnClickListener(new imgListener(pos));
		holder.board_name.setOnClickListener(new GoToBoardListener(pos));
		holder.pin_img.setOnClickListener(new ShowImageListener(pos));
		holder.repin_btn.setOnClickListener(new RepinListener(pos));
		return holder;
	}
	private class GoToBoardListener implements View.OnClickListener {
		private int position;

		public GoToBoardListener(int _position) {
			this.position = _position;
		}

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(context, "MyFollow", "ToBoard");
			Intent intent = new Intent(context, Board.class);
			intent.putExtra("board_id", mData.get(position).get("board_id").toString());
			((MSActivity) context).mStartActivity(intent, MSActivity.AnimType.zoom);
		}
	}
	private class RepinListener implements View.OnClickListener
	{
		private int position;
		public RepinListener(int _position)
		{
			position = _position;
		}
		public void onClick(View v)
		{
			MobclickAgent.onEvent(context, "MyFollow", "Repin");
			Intent intent = new Intent(context,Repin.class);
			intent.putExtra("pin_id",mData.get(position).get("pin_id").toString());
			// Passes the already loaded pin bitmap along with the id. Unlike getView, this reads
			// "desc" without a null check, so the row must carry one.
			intent.putExtra("img",imageLoader.getImage(mData.get(position).get("img_url").toString()));
			intent.putExtra("desc", mData.get(position).get("desc").toString());
			((MSActivity)context).mStartActivity(intent, MSActivity.AnimType.zoom);
		}
	}
	private class ShowImageListener implements View.OnClickListener
	{
		private int position;
		public ShowImageListener(int _position)
		{
			position = _position;
		}
		public void onClick(View v)
		{
			MobclickAgent.onEvent(context, "MyFollow", "ShowImage");
			// obtainMessage(int, Object) puts what in Message.what and the autoboxed position in
			// Message.obj.
			h.sendMessage(h.obtainMessage(what,position));
			return;	
		}
	}
	private class ToggleListener implements View.OnClickListener {
		private int position;

		public ToggleListener(int _position) {
			this.position = _position;
		}
		public void onClick(View v) {
			MobclickAgent.onEvent(context, "MyFollow", "Like");
			// By the time onClick runs, the ToggleButton has already changed its checked state, so
			// the new state is sent as the requested like or unlike.
			interactManager.like(mData.get(position).get("pin_id").toString(), ((ToggleButton) v).isChecked(),
					new BaseConnectTaskManager.ConnectInfoDealer() {
						@Override
						public void success(String json) {
							// The stored flag is flipped only on success, so the model follows the
							// server rather than the button.
							mData.get(position).put("islike", !(Boolean) mData.get(position).get("islike"));
						}
						@Override
						public void networkError() {
							((ToastHandler) context).showToast(R.string.network_error);
						}
						@Override
						public void finallyDo() {
							// Redraws after every outcome; on failure getView resets the button
							// from the unflipped "islike", undoing the visual toggle.
							notifyDataSetChanged();
						}
						@Override
						public void fail(String fail_info) {
							// A failure is shown as a toast only when the server supplied a
							// non-empty message.
							if(!Verify.isEmptyString(fail_info))
							{
								((ToastHandler)context).showToast(fail_info);
							}
						}
					});
		}
	}
	private class imgListener implements View.OnClickListener{
		private int position;
		public imgListener(int _position){
			position=_position;
		}
		public void onClick(View v){
			MobclickAgent.onEvent(context, "MyFollow", "toThisUser");
			Intent intent=new Intent(context,ThisUser.class);
			intent.putExtra("user_id",mData.get(position).get("user_id").toString());
			((MSActivity)context).mStartActivity(intent,MSActivity.AnimType.zoom);

		}
	}
}
