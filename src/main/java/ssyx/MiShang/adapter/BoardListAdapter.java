/*
 * Adapter for board rows built from BoardListItem views. Text comes from each board map, and cover
 * bitmaps come from the Images map, which other code fills by row position. A tap on a row's cover
 * strip opens that board.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ssyx.MiShang.UI.Board;
import ssyx.MiShang.model.MSActivity;

public class BoardListAdapter extends MSBaseAdapter
{			
	
	/**
	 * Keyed by row position; each value holds up to six cover bitmaps, and a null entry means the
	 * cover is not loaded or was released.
	 */
	public HashMap<Integer, Bitmap[]> Images = new HashMap<Integer, Bitmap[]>();

	public BoardListAdapter(Context context, ArrayList<Map<String, Object>> mData)
	{
		super(context, mData);
	}

	public void setOccupied(boolean isOccupied)
	{}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		BoardListItem mb;
		
		if(convertView==null)
			mb = new BoardListItem(context);
		else
			mb = (BoardListItem) convertView;

		Map<String, Object> item = mData.get(position);
		mb.boardName.setText(item.get("board_name").toString());
		mb.pinCountTxt.setText(item.get("pin_count").toString());
		mb.followCountTxt.setText(item.get("fans_count").toString());
		for(int i=0; i<mb.coverImages.length; i++){
			mb.coverImages[i].setImageBitmap(getImage(position,i));
			// Slots without a bitmap are hidden, so a board with two loaded covers shows only two
			// image views.
			mb.coverImages[i].setVisibility(getImage(position,i) == null ? View.GONE : View.VISIBLE);
		}
		mb.coverLine.setOnClickListener(new CoverListener(position));
		// pin_count must be stored as an Integer here; the extra indicator shows only when a board
		// has more than six pins, more than its six covers can show.
		mb.indexImg.setVisibility(((Integer)item.get("pin_count")).intValue()<=6?View.GONE:View.VISIBLE);
		return mb;
	}

	/**
	 * Returns null when the position has no array yet; index runs over the row's six cover views.
	 */
	private Bitmap getImage(int position,int index){
		if(Images.containsKey(position) && Images.get(position)!=null)
			return Images.get(position)[index];
		else
			return null;
	}
	
	private class CoverListener implements View.OnClickListener{

		private int position;
		
		public CoverListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// board_id must be a String, and the context must be an MSActivity, which starts the
			// Board screen with it.
			String boardId = (String) mData.get(position).get("board_id");
			
			Intent intent2Board = new Intent(context, Board.class);
			intent2Board.putExtra("board_id", boardId);
			((MSActivity) context).mStartActivity(intent2Board);
	
		}
		
	}
}
