/*
 * Shows one remote image as a tile a third of the screen wide, loading the bitmap on a background
 * thread while a loading animation plays. Callers chain setData and setHandler, optionally sid,
 * setScale and setLongClick, then call init. init sizes the tile, tells the handler to add it and
 * starts the load. Clicks and long clicks reach the same handler as messages with configurable
 * what codes.
 */
package ssyx.MiShang.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.Map;

import ssyx.MiShang.R;
import ssyx.MiShang.net.HttpConnect;

public class Puzzle extends ColorFilterImageView 
	implements View.OnClickListener, View.OnLongClickListener {

	private String pin_id, img_url;
	private int id;
	private int height;
	private int width;
	private int screenWidth;
	private int scale = 1;
	private Context context;
	private Handler handler;
	private int lineId;
	private int lineIndex;
	private int addViewWhat, clickWhat, longClickWhat;
	public AnimationDrawable anim;
	public Bitmap img;

	public Puzzle(Context context, int width) {
		super(context);
		// Default message codes: 2 for clicks and 1 for adding the view; the long-click code stays
		// 0 unless setLongClick sets it.
		clickWhat = 2;
		addViewWhat = 1;
		this.context = context;
		screenWidth = width;
	}
	
	/**
	 * @param data : <br>
	 * 	pin_id :
	 * 	img_url :
	 * 	
	 * @return : Puzzle itself
	 */
	public Puzzle setData(Map<String, Object> data) {
		pin_id = data.get("pin_id").toString();
		img_url = data.get("img_url").toString();
		// Missing or non-Integer sizes are fetched from the image URL through getSize on the
		// calling thread, one request per missing dimension; a failed request yields 1 by 1.
		height = (data.get("img_height") == null || !(data.get("img_height") instanceof Integer))? 
				getSize()[1] : (Integer)data.get("img_height");
		width = (data.get("img_width") == null || !(data.get("img_width") instanceof Integer))?
				getSize()[0] : (Integer)data.get("img_width");
		return this;
	}
	
	public Puzzle setHandler(Handler hand) {
		handler = hand;
		return this;
	}
	
	public Puzzle setHandler(Handler hand, int add, int click) {
		handler = hand;
		this.addViewWhat = add;
		this.clickWhat = click;
		return this;
	}
	
	public Puzzle sid(int sid) {
		id = sid;
		return this;
	}

	public void setScale(int s) {
		scale = s;
	}
	
	public void init() {
		this.setTag(this.pin_id);
		this.setOnClickListener(this);
		// Width is a third of the screen and height keeps the image's aspect ratio. On a 720 px
		// screen, a 400 by 600 image becomes 240 by 600*240/400 = 360; multiplying first keeps
		// integer precision.
		this.setLayoutParams(
				new LinearLayout.LayoutParams((screenWidth/3),
						height * (screenWidth/3) / width
					)
				);
		this.setAdjustViewBounds(true);
		this.setPadding(1,1,1,1);
		this.setScaleType(ScaleType.CENTER_INSIDE);
		this.setImageResource(R.anim.load);
		this.setBackgroundResource(R.drawable.bg_view_puzzle);
		anim = (AnimationDrawable) this.getDrawable();
		// Tells the handler to place the tile: arg1 is the id set by sid, arg2 the scaled height
		// and obj this view.
		Message msg = handler.obtainMessage(
				addViewWhat, 
				id, 
				height * (screenWidth/3) / width, 
				this);
		handler.sendMessage(msg);
		load();
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}
	
	public void setLineIndex(int lineIndex) {
		this.lineIndex = lineIndex;
	}
	
	public int[] getSize() {
		int[] res;
		try {
			res = HttpConnect.imgSizeGet(this.img_url);
		} catch (IOException e) {
			e.printStackTrace();
			res = new int[]{1,1};
		}
		return res;
	}

	public void anim() {
		if (anim != null)
			anim.start();
	}
	
	public void load() {
		new loadImage().start();
	}
	/**
	 * if img is not null, then do nothing
	 */
	public void reload() {
		if (img == null)
			new loadImage().start();
	}
	
	public void recycle() {
		// The bitmap is detached from the view before it is recycled, so the view never draws a
		// recycled bitmap; reload later fetches it again because img is then null.
		this.setImageBitmap(null);
		if (img != null && !img.isRecycled()) {
			img.recycle();
			img = null;
		}
	}
	
	public int gHeight() {
		return this.height * (screenWidth/3) / this.width;
	}
	
	public int gid() {
		return this.id;
	}
	
	public int gLineId() {
		return this.lineId;
	}
	
	public int gLineIndex() {
		return this.lineIndex;
	}
	
	class loadImage extends Thread {
		@Override
		public void run() {
			try {
				// Runs off the UI thread; on failure img is null and the tile ends up with no
				// image.
				Puzzle.this.img = HttpConnect.cacheFile(Puzzle.this.img_url, Puzzle.this.scale);
			} catch (IOException e) {
				e.printStackTrace();
				Puzzle.this.img = null;
			}
			((Activity) Puzzle.this.context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Puzzle.this.anim != null && Puzzle.this.anim.isRunning())
						Puzzle.this.anim.stop();
					Puzzle.this.anim = null;
					Puzzle.this.setScaleType(ImageView.ScaleType.FIT_CENTER);
					Puzzle.this.setImageBitmap(img);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		Message msg = handler.obtainMessage(
				clickWhat, 
				Puzzle.this.id);
		handler.sendMessage(msg);
	}
	
	@Override
	public boolean onLongClick(View v) {
		Message msg = handler.obtainMessage(longClickWhat, Puzzle.this);
		handler.sendMessage(msg);
		// Returning false leaves the long press unconsumed, so the click listener can still fire
		// on release.
		return false;
	}
	
	/**
	 * @param set if this view has long click function
	 * @param whichWhat which handler event the long click will call
	 * @return : itself puzzle
	 */
	public Puzzle setLongClick(boolean set, int whichWhat) {
		if (set) {
			this.setOnLongClickListener(this);
			this.longClickWhat = whichWhat;
		}
		return this;
	}
}
