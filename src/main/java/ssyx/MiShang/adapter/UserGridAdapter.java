/*
 * Fills each grid cell with one user's avatar and name from one map of the list, and opens
 * ThisUser with that user's id when the avatar is tapped. Each map must hold non-null img_url,
 * user_name and user_id values. Cells are recycled through a ViewHolder kept in the view's tag.
 * The data list, image loader, callback and context come from LazyAdapter.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ssyx.MiShang.R;
import ssyx.MiShang.UI.ThisUser;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.util.Verify;

public class UserGridAdapter extends LazyAdapter{

	
	public UserGridAdapter(Context c, ArrayList<Map<String, Object>> list) {
		super(c, list);
		initInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = getViewHolder(R.layout.user_grid_item);
			holder.iv = (ImageView) convertView.findViewById(R.id.userimg);
			holder.tv = (TextView) convertView.findViewById(R.id.username);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = mData.get(position);
		String img_url = item.get("img_url").toString();
		// The URL goes on the view before any bitmap is set, so a recycled cell always carries its
		// current row's URL. loadImage returns null while a download runs, which leaves the cell
		// blank until then.
		holder.iv.setTag(img_url);
		if(Verify.isDefaultAvatar(img_url)){
			holder.iv.setImageBitmap(null);
		}else{
			holder.iv.setImageBitmap(imageLoader.loadImage(img_url, callback));
		}
		// Each bind makes a new listener that holds this row's position, and the context must be
		// an MSActivity.
		holder.iv.setOnClickListener(
			new Jump(position)
		);
		holder.tv.setText(item.get("user_name").toString());
		return convertView;
	}
	
	public void setHandler(Handler h){
		imageLoader.setHandler(h);
	}
	
	class ViewHolder{
		ImageView iv;
		TextView tv;
	}
	
	class Jump implements View.OnClickListener{

		private int position;
		
		public Jump(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ThisUser.class);
			intent.putExtra("user_id", mData.get(position).get("user_id").toString());
			((MSActivity)context).mStartActivity(intent);
		}
		
	}
	
	
}
