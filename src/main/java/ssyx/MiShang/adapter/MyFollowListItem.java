/*
 * A row view for the followed-pins list that inflates my_follow_list_item into itself and exposes
 * its child views as public fields, so the adapter can fill and reuse it without repeated lookups.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ssyx.MiShang.R;

public class MyFollowListItem extends LinearLayout{
	public ImageView user_img; 
	public TextView user_name;
	public TextView board_name;
	public ImageView pin_img;
	public TextView desc;
	public ToggleButton like_btn;
	public ImageButton repin_btn;
	public TextView ctime;
	public MyFollowListItem(Context context) {
		super(context);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children directly to this LinearLayout,
		// which the findViewById calls below then search.
		inflater.inflate(R.layout.my_follow_list_item, this);
		user_img=(ImageView)findViewById(R.id.User_Pic);
		user_name=(TextView)findViewById(R.id.User_Name);
		board_name=(TextView)findViewById(R.id.boardname);
		pin_img=(ImageView)findViewById(R.id.imgshow);
		desc=(TextView)findViewById(R.id.desc);
		repin_btn=(ImageButton)findViewById(R.id.repin);
		like_btn=(ToggleButton)findViewById(R.id.like);
		ctime=(TextView) findViewById(R.id.ctime);
	}

}
