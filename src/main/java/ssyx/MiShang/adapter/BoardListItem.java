/*
 * Row view for one board: it inflates board_list_item into itself and exposes the name, the
 * counts, the cover strip, an indicator and six cover image views as public fields for the adapter
 * to fill.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ssyx.MiShang.R;

public class BoardListItem extends LinearLayout
{ 
	public TextView boardName;
	public TextView pinCountTxt;
	public TextView followCountTxt;
	public LinearLayout coverLine;
	public ImageView indexImg;
	public ImageView[] coverImages;
	public HorizontalScrollView hs;

	public BoardListItem(Context context)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.board_list_item, this);
		boardName = (TextView) findViewById(R.id.boardname);
		pinCountTxt = (TextView) findViewById(R.id.pincount);
		followCountTxt = (TextView) findViewById(R.id.fancount);
		coverLine = (LinearLayout) findViewById(R.id.cover);
		indexImg = (ImageView) findViewById(R.id.funbtn);
		coverImages = new ImageView[6];
		// Cover views are found by the generated ids coverimg1 to coverimg6, so the layout must
		// define all six or that slot is null.
		for (int i = 0; i < 6; i++) {
			int resID=getResources().getIdentifier("coverimg" + (i + 1), "id", context.getPackageName());
			coverImages[i] = (ImageView) findViewById(resID);
		}
	}
	
	
}
