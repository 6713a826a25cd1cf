/*
 * A row view for recommended users that inflates reds_list_item into this RelativeLayout and
 * exposes its children as public fields for the adapter. The six thumbnail views are found at
 * runtime by their resource names rather than through fixed R.id constants.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ssyx.MiShang.R;

public class RedsListItem extends RelativeLayout {
	public ImageView userPic;
	public ImageView[] newPics = new ImageView[6];
	public LinearLayout imgBar;
	public TextView userName;
	public TextView fansNum;
	public TextView pinNum;
	public ToggleButton follow;
	public TextView recReason;

	public RedsListItem(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.reds_list_item, this);
		userPic = (ImageView) findViewById(R.id.userimg);
		userName = (TextView) findViewById(R.id.username);
		fansNum = (TextView) findViewById(R.id.fansnum);
		pinNum = (TextView) findViewById(R.id.pinnum);
		follow = (ToggleButton) findViewById(R.id.follow);
		recReason = (TextView) findViewById(R.id.rec);
		imgBar = (LinearLayout) findViewById(R.id.newimgbar);
		// The loop index runs from 0 to 5 while the resource names are 1-based, so newPics[0] is
		// newpic1 and newPics[5] is newpic6.
		for (int i = 0; i < 6; i++) {
			int id = getResources().getIdentifier("newpic" + (i + 1), "id", context.getPackageName());
			newPics[i] = (ImageView) findViewById(id);
		}
	}
}
