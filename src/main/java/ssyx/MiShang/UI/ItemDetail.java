/*
 * Shows a list of pins one at a time in a swipeable gallery and fetches each pin's details and
 * image on background threads as the pin is selected. The pin ids and the paging parameters come
 * from the previous screen through the application object, which checkData reads and then clears.
 * On selection, a position either replays details already cached in mData or starts a detail
 * fetch. That fetch reports back to the UI thread through handler messages that carry the
 * position, so the labels skip replies for an item the user has swiped away from. Reaching the
 * last item requests the next page of the same feed. The header and toolbar buttons act on the
 * selected pin.
 */
package ssyx.MiShang.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.umeng.api.sns.UMSnsService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.adapter.MSBaseAdapter;
import ssyx.MiShang.common.ImageStore;
import ssyx.MiShang.common.InteractManager;
import ssyx.MiShang.common.OperationUtil;
import ssyx.MiShang.model.BaseDataCheckActivity;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.BaseConnectTaskManager;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.SmileyParser;
import ssyx.MiShang.util.Verify;
import ssyx.MiShang.widget.GalleryView;

public class ItemDetail extends BaseDataCheckActivity implements AdapterView.OnItemSelectedListener, BaseConnectTaskManager.ConnectInfoDealer {
	/**
	 * Opened from a board: "go to board" finishes this screen instead of opening the board again.
	 */
	public static final int NORM_MODE = 0;
	public static final int BOARD_MODE = 1;
	/**
	 * Single mode ignores the position, page and URL extras and never loads more pages.
	 */
	public static final int SINGLE_MODE = 2;
	public static final class extra {
		public static final String FROM_TYPE = "type";
		public static final String POSITION = "position";
		public static final String PAGE = "pageNum";
		public static final String URL = "url";
	}
	private int fromType = NORM_MODE;
	
	/**
	 * Relative endpoint posted to for one pin's details; GetPinDetail adds the pin_id.
	 */
	private String url = "pin_detail/";
	
	private int index = 0;
	/**
	 * Page of the source feed that mData reaches so far. Message 11 pre-increments it, and every
	 * failed or empty page request in NewGroupGet undoes that increment.
	 */
	private int pageNum = 1;

	private LinearLayout imgheadbar;
	private TextView boardName;
	private ImageButton toBoard;
	private LinearLayout userInfoBar;
	private TextView pinner;
	private TextView pinNum;
	private TextView like_num;
	private RelativeLayout descbar;//descbar
	private TextView description;//desc
	private LinearLayout bottombar;//bottombar
	private ImageButton pin;
	private ToggleButton like;
	private ImageButton comm;
	private ImageButton share;
	private ImageButton save;
	
	private GalleryView imgGallery;
	
	private Map<String, String> pin_detail_post;
	/**
	 * Request parameters of the source feed, handed over by the previous screen. NewGroupGet
	 * rewrites its page and last_pin entries in place before each request.
	 */
	private Map<String, String> postParams;
	
	/**
	 * These six fields hold the values of the pin parsed most recently or selected most recently.
	 * The handler cases read them rather than the message, and the like callbacks update
	 * likers_num and isLike.
	 */
	private int likers_num;
	private int pin_num;
	private String desc;
	private String user_name;
	private String board_name;
	private String img_url;
	
	private Animation head_in;
	private Animation head_out;
	private Animation bottom_in;
	private Animation bottom_out;
	private Animation fade_in;
	private Animation fade_out;

	/**
	 * One map per gallery position. Each starts with only pin_id, and GetPinDetail adds board,
	 * pinner, counts, desc, isLike and img_url once that position is fetched.
	 */
	private ArrayList<Map<String, Object>> mData;
	/**
	 * Bitmaps are held softly, so memory pressure can clear them. getImage then finds a null and
	 * starts the download again.
	 */
	private HashMap<Integer, SoftReference<Bitmap>> images;
	/**
	 * True for a position whose detail reply parsed far enough to name its board and pinner.
	 * Board, user and share actions wait for it.
	 */
	private HashMap<Integer, Boolean> loaded;
	/**
	 * True once a download for that position has been tried, successful or not. It lets LoadImage
	 * fetch a position that is not the current one, and it removes the 300 ms delay on repeat
	 * loads.
	 */
	private HashMap<Integer, Boolean> imgLoaded;

	/**
	 * URL of the feed the list came from, used by NewGroupGet for the following pages.
	 */
	private String passUrl = "";
	
	private ImageAdapter iAdp;
	
	/**
	 * True while the header and bottom bars are hidden, so the next tap shows them.
	 */
	private boolean showState = true;
	
	private Handler handler;
	private SmileyParser parser;
	/**
	 * Persisted as "ScreenState". When true the screen follows the sensor; when false it is locked
	 * to portrait.
	 */
	private boolean screenState;
	private int currentPosition;

	private String pin_id;
	private boolean isLike;

	private ImageStore imageStore;
	private File tmpfile;
	
	private InteractManager interactManager = new InteractManager(this);
	private Map<String, String> share_param;
	/**
	 * Set while a next-page request runs. It stays true after the feed reports no more pins, which
	 * stops further paging.
	 */
	private boolean isLoading;
	
	@Override
	public void setContent() {
		setContentView(R.layout.item_detail);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean checkData() {
		// The application object carries the list and parameters from the previous screen. Both
		// are cleared right after reading, so a recreated activity finds an empty list and closes.
		ArrayList<Map<String, Object>> tmpData = getMSApplication().getList();
		postParams = (Map<String, String>) getMSApplication().getMap();
		Bundle info = getIntent().getExtras();
		fromType = info.getInt(extra.FROM_TYPE, NORM_MODE);
		if(fromType != SINGLE_MODE) {
			index = info.getInt(extra.POSITION, 0);
			pageNum = info.getInt(extra.PAGE, 1);
			passUrl = info.getString(extra.URL);
		} 
		getMSApplication().setList(null);
		getMSApplication().setMap(null);
		// With no pins there is nothing to show. The analytics event records where the empty list
		// came from, and the screen finishes.
		if(Verify.isEmptyList(tmpData)) {
			sendLabelEvent("ItemDetail_Error", passUrl + "--at" + index + ":" + pageNum + "--" + (postParams == null ? "null" : postParams.toString()));
			showToast(R.string.detail_access_fail);
			mfinish();
			return false;
		}
		mData = new ArrayList<Map<String,Object>>();
		// Only pin_id is copied. Every other field of a position is filled in by its own detail
		// fetch.
		for (int i = 0; i < tmpData.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("pin_id", tmpData.get(i).get("pin_id"));
			mData.add(map);
		}
		return true;
	}

	@Override
	protected void setListenersOnTrue() {
		setBackButton(R.id.img_back);
		imgGallery.setOnItemSelectedListener(this);
		// A long press on the image opens the orientation and wallpaper dialog.
		imgGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				showDialog(SCREEN_DIALOG);
				return false;
			}
			
		});
		toBoard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLabelEvent("boardName");
				toBoard();
			}
		});
		userInfoBar.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				sendLabelEvent("descbar");
				toUserHome();
			}
		});
		imgGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				toHide();
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendLabelEvent("save");
				saveImage();
			}
		});
		// The ToggleButton has already flipped its checked state when this runs. A logged-out user
		// gets it flipped back; otherwise the button stays disabled until finallyDo, and the new
		// checked state says whether to like or unlike.
		like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendLabelEvent("like");
				if(!MS.isLogin){
					like.toggle();
					toLogReg();
				} else {
					like.setEnabled(false);
					interactManager.like(pin_id, like.isChecked(), ItemDetail.this);
				}
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendLabelEvent("share");
				toShare();
			}
		});
		pin.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				sendLabelEvent("pin");
				toPin();
			}
		});
		comm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendLabelEvent("comm");
				toComment();
			}
		});
		// Setting a listener makes the view clickable, so taps on the header and on the
		// description are consumed there and do not reach the gallery beneath.
		imgheadbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		description.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	protected void initOnTrue() {
		initSPHelper();
		screenState = spHelper.get("ScreenState", false);
		// Restores the orientation choice saved by the screen dialog.
		setRequestedOrientation(screenState ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		pin_id = mData.get(index).get("pin_id").toString();
		pin_detail_post = new HashMap<String, String>();
		pin_detail_post.put("user_id", MS.userId);
		head_in = AnimationUtils.loadAnimation(this, R.anim.head_in);
		head_out = AnimationUtils.loadAnimation(this, R.anim.head_out);
		bottom_in = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
		bottom_out = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
		fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// The description bar appears only once the bottom bar has slid in, and then fades in
		// itself.
		bottom_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				descbar.setVisibility(View.VISIBLE);
				descbar.startAnimation(fade_in);
			}
		});

		parser = new SmileyParser(this);
		// Created on the thread running initOnTrue, so worker threads use it to reach the views.
		// Codes 2 to 7 each refresh one label only if the message's position is still the selected
		// one, reading the shared field the worker has just written.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2://board
					if(currentPosition == (Integer)msg.obj) {
						boardName.setText(board_name);
					}
					break;
				case 3://likenum
					if(currentPosition == (Integer)msg.obj) {
						like_num.setText(likers_num + " 喜欢");
					}
					break;
				case 4://collect
					if(currentPosition == (Integer)msg.obj) {
						pinNum.setText(pin_num + " 收集");
					}
					break;
				case 5://isLike
					if(currentPosition == (Integer)msg.obj) {
						// Own pins cannot be liked, so the toggle is disabled for them.
						if(mData.get((Integer)msg.obj).get("pinner_id").toString().equals(MS.userId)) {
							like.setEnabled(false);
						} else {
							like.setEnabled(true);
							like.setChecked(isLike);
						}
					}
					break;
				case 6://desc
					if(currentPosition == (Integer)msg.obj) {
						description.setText(parser.replace(desc));
						description.setVisibility(Verify.isEmptyString(desc) ? View.GONE : View.VISIBLE);
					}
					break;
				case 7://name
					if(currentPosition == (Integer)msg.obj) {
						pinner.setText(Html.fromHtml("<u>" + user_name + " :</u>"));
					}
					break;
				case 8://refresh images
					iAdp.notifyDataSetChanged();
					break;
				case 11://load next page
					// Requests the page after pageNum. NewGroupGet decrements pageNum again if
					// that page fails or is empty.
					new NewGroupGet(++pageNum).start();
					break;
				// The position's details were fetched before, so every label is rebuilt from its
				// mData entry and nothing goes to the network.
				case 9://load from list
					int position = (Integer)msg.obj;
					// The like, its count and the description to repin are this item's again.
					isLike = (Boolean)mData.get(position).get("isLike");
					likers_num = (Integer)mData.get(position).get("likers_num");
					desc = mData.get(position).get("desc").toString();
					boardName.setText(mData.get(position).get("board_name").toString());
					like_num.setText(mData.get(position).get("likers_num").toString() + " 喜欢");
					pinNum.setText(mData.get(position).get("pin_num").toString() + " 收集");
					like.setChecked((Boolean)mData.get(position).get("isLike"));
					description.setText(parser.replace(mData.get(position).get("desc").toString()));
					// An empty description hides the text view rather than leaving a blank line.
					description.setVisibility(mData.get(position).get("desc") == null || Verify.isEmptyString(mData.get(position).get("desc").toString()) ? View.GONE : View.VISIBLE);
					pinner.setText(Html.fromHtml("<u>" + mData.get(position).get("pinner").toString() + " :</u>"));
					if(mData.get(position).get("pinner_id").toString().equals(MS.userId)) {
						like.setEnabled(false);
					} else {
						like.setEnabled(true);
					}
					break;
				default:
					break;
				}
			}
		};
		images = new HashMap<Integer, SoftReference<Bitmap>>();
		loaded = new HashMap<Integer, Boolean>();
		imgLoaded = new HashMap<Integer, Boolean>();
		iAdp = new ImageAdapter(this, mData);
		imgGallery.setAdapter(iAdp);
		// The selection fires onItemSelected, which starts the first detail fetch.
		imgGallery.setSelection(index);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		currentPosition = position;
		pin_id = mData.get(position).get("pin_id").toString();
		// loaded is set only after a reply parsed, so a failed fetch is retried the next time this
		// position is selected.
		if(loaded.containsKey(position) && loaded.get(position)) {
			handler.sendMessage(handler.obtainMessage(9, position));
		} else {
			new GetPinDetail(position).start();
		}
		// Selecting the last item, for example position 19 of 20, starts paging once. isLoading
		// blocks a second request until the first one ends.
		if(fromType != SINGLE_MODE && position == mData.size() - 1 && !isLoading) {
			isLoading = true;
			handler.sendEmptyMessage(11);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	class GetPinDetail extends Thread {

		int position;

		public GetPinDetail(int position) {
			this.position = position;
		}
		
		@Override
		public void run() {
			try {
				// The request names this position's pin, in its own copy of the parameters, however
				// fast the user swipes on.
				Map<String, String> pin_detail_post = new HashMap<String, String>(ItemDetail.this.pin_detail_post);
				pin_detail_post.put("pin_id", mData.get(position).get("pin_id").toString());
				// Runs off the UI thread. Each field below is written to the shared field and to
				// mData before its handler message is sent.
				String result = HttpConnect.httpPost(ItemDetail.this.url, pin_detail_post);
				if (Verify.isEmptyString(result)) {
					showToast(R.string.network_error);
				} else {
					// This is marked once the reply has parsed and named the board and the pinner. A
					// reselected position then uses case 9 even if some fields fell back to
					// defaults below; otherwise it is fetched again.
					JSONObject jdata = new JSONObject(result);
					try {
						mData.get(position).put("board_id", jdata.getString("board_id"));
						mData.get(position).put("pinner_id", jdata.getString("pinner_id"));
						loaded.put(position, true);
					} catch (JSONException e) {
						e.printStackTrace();
						showToast(R.string.network_error);
					}
					// Each field falls back on its own, to "" or 0 or false, so one missing key
					// does not stop the rest. The finally block stores and announces the fallback
					// as well.
					try {
						board_name = jdata.getString("board_name");
					} catch (JSONException e) {
						e.printStackTrace();
						board_name = "";
					} finally {
						mData.get(position).put("board_name", board_name);
						handler.sendMessage(handler.obtainMessage(2, position));
					}
					try {
						likers_num = jdata.getInt("likes_count");
					} catch (JSONException e) {
						e.printStackTrace();
						likers_num = 0;
					} finally {
						mData.get(position).put("likers_num", likers_num);
						handler.sendMessage(handler.obtainMessage(3, position));
					}
					try {
						pin_num = jdata.getInt("repins_count");
					} catch (JSONException e) {
						e.printStackTrace();
						pin_num = 0;
					} finally {
						mData.get(position).put("pin_num", pin_num);
						handler.sendMessage(handler.obtainMessage(4, position));
					}
					try {
						isLike = jdata.getBoolean("islike");
					} catch (JSONException e) {
						e.printStackTrace();
						isLike = false;
					} finally {
						mData.get(position).put("isLike", isLike);
						handler.sendMessage(handler.obtainMessage(5, position));
					}
					try {
						desc = jdata.getString("desc");
					} catch (JSONException e) {
						e.printStackTrace();
						desc = "";
					} finally {
						mData.get(position).put("desc", desc);
						handler.sendMessage(handler.obtainMessage(6, position));
					}
					try {
						user_name = jdata.getString("pinner");
					} catch (JSONException e) {
						e.printStackTrace();
						user_name = "";
					} finally {
						mData.get(position).put("pinner", user_name);
						handler.sendMessage(handler.obtainMessage(7, position));
					}
					try {
						img_url = jdata.getString("img_url");
						mData.get(position).put("img_url", img_url);
						// The first image download starts here only for the position still shown.
						// Other positions get theirs from getImage when the gallery draws them.
						if(position == currentPosition) {
							loadImage(position, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				showToast(R.string.network_error);
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.json_error_load);
			}
		}
		
	}
	
	@SuppressWarnings("deprecation")
	class ImageAdapter extends MSBaseAdapter {

		public ImageAdapter(Context c, ArrayList<Map<String, Object>> mData) {
			super(c, mData);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ImageView iv;
			if(convertView == null) {
				iv = new ImageView(context);
				iv.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				iv.setAdjustViewBounds(true);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setBackgroundResource(R.anim.new_load);
				final ImageView view = iv;
				// The frame animation is started on the first pre-draw, once the view is attached.
				// The listener removes itself so this runs once per new view, and returns true so a
				// listener left behind (the view detached before its first draw) never stops drawing.
				iv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					
					@Override
					public boolean onPreDraw() {
						AnimationDrawable anim = (AnimationDrawable) view.getBackground();
						if (!anim.isRunning()) {
							anim.start();
						}
						view.getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
				});
			} else {
				iv = (ImageView) convertView;
			}
			// A null bitmap leaves the loading animation showing until message 8 redraws the view.
			iv.setImageBitmap(getImage(position));
			return iv;
		}

		/**
		 * Returns the cached bitmap if it is still alive. Otherwise, for a position whose details
		 * are loaded, starts a download and returns null. A first download is delayed; a reload
		 * after the cache was cleared is not.
		 */
		private Bitmap getImage(int position) {
			if(images.containsKey(position)) {
				Bitmap bitmap = images.get(position).get();
				if(bitmap != null) {
					return bitmap;
				}
			}
			if(loaded.containsKey(position) && loaded.get(position)) {
				Log.v("Mishang", "reload image at : " + position);
				loadImage(position, !imgLoaded.containsKey(position) || !imgLoaded.get(position));
			} 
			return null;
		}
		
	}

	private void loadImage(int position, boolean delay) {
		new LoadImage(position, delay).start();
	}
	
	class LoadImage extends Thread {

		private int position;
		private boolean delay;

		public LoadImage(int index, boolean delay) {
			this.position = index;
			this.delay = delay;
		}

		@Override
		public void run() {
			// The first download of a position waits 300 ms. If the user has swiped on by then,
			// currentPosition has changed and the check below skips the download.
			if(this.delay) {
				try {
					sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A position whose image was tried before is reloaded even when it is not selected,
			// since its view is being drawn.
			if(position == currentPosition || (imgLoaded.containsKey(position) && imgLoaded.get(position))) {
				try {
					Bitmap bmp = HttpConnect.cacheFile(mData.get(position).get("img_url").toString());
					images.put(position, new SoftReference<Bitmap>(bmp));
					// Message 8 makes the adapter redraw, so getView now finds the bitmap in
					// images.
					handler.sendEmptyMessage(8);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Marked even when the download fails, so the next attempt for this position
					// runs without the delay.
					imgLoaded.put(position, true);
				}
			}
		}
	}
	
	public void saveImage() {
		// The store and its callback are set up on the first save only. The callback reports
		// through the handler.
		if(imageStore == null) {
			imageStore = ImageStore.getImageStore();
			imageStore.addCallback(handler, new OperationUtil.OperationCallback() {
				
				@Override
				public void onSucceed() {
					showToast(R.string.save_img_success);
					// A media scan broadcast for the saved file, which is the most recent target
					// in tmpfile.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		            Uri uri = Uri.fromFile(tmpfile);            
		            intent.setData(uri);
					sendBroadcast(intent);
				}
				
				@Override
				public void onFail() {
					showToast(R.string.save_img_fail);
				}
			});
		}
		// A fresh target file is taken for each save. A null target means nothing can be written.
		tmpfile = imageStore.getTargetFile();
		if(tmpfile == null) {
			showToast(R.string.save_img_fail);
			return;
		}
		// Saves the image URL of the item currently shown in the gallery.
		imageStore.saveImage(mData.get(imgGallery.getSelectedItemPosition()).get("img_url").toString(), tmpfile);
	}

	@Override
	protected void findViewsOnTrue() {
		imgheadbar = (LinearLayout) findViewById(R.id.imgheadbar);
		boardName = (TextView) findViewById(R.id.boardname);
		toBoard = (ImageButton) findViewById(R.id.toboard);
		userInfoBar = (LinearLayout) findViewById(R.id.userinfo);
		pinner = (TextView) findViewById(R.id.pinner);
		pinNum = (TextView) findViewById(R.id.pinNum);
		like_num = (TextView) findViewById(R.id.likeNum);
		descbar = (RelativeLayout) findViewById(R.id.descbar);
		description = (TextView) findViewById(R.id.desc);
		bottombar = (LinearLayout) findViewById(R.id.bottombar);
		pin = (ImageButton) findViewById(R.id.btn_pin);
		like = (ToggleButton) findViewById(R.id.btn_like);
		comm = (ImageButton) findViewById(R.id.btn_comment);
		share = (ImageButton) findViewById(R.id.btn_share);
		save = (ImageButton) findViewById(R.id.savepic);
		imgGallery = (GalleryView) findViewById(R.id.imgGal);

		// The bars start hidden; the first tap on the image shows them through toHide.
		imgheadbar.setVisibility(View.INVISIBLE);
		bottombar.setVisibility(View.INVISIBLE);
		descbar.setVisibility(View.INVISIBLE);
	}

	private void toBoard() {
		// The board id exists only after this position's details are loaded, so taps before that
		// do nothing.
		if(loaded.containsKey(imgGallery.getSelectedItemPosition()) && loaded.get(imgGallery.getSelectedItemPosition())){
			// Coming from a board, finishing this screen returns to that board.
			if(fromType == BOARD_MODE) {
				finish();
			} else {
				Intent intent = new Intent(ItemDetail.this, Board.class);
				intent.putExtra("board_id", mData.get(imgGallery.getSelectedItemPosition()).get("board_id").toString());
				mStartActivity(intent);
			}
		}
	}

	private void toUserHome() {
		if (loaded.containsKey(imgGallery.getSelectedItemPosition()) && loaded.get(imgGallery.getSelectedItemPosition())) {
			// Tapping one's own name shows a toast instead of opening a profile.
			if (mData.get(imgGallery.getSelectedItemPosition()).get("pinner_id").toString()
					.equals(MS.userId)) {
				showToast("点到自己了");
			} else {
				Intent intent = new Intent(ItemDetail.this, ThisUser.class);
				intent.putExtra("user_id", mData.get(imgGallery.getSelectedItemPosition()).get("pinner_id").toString());
				mStartActivity(intent);
			}
		}
	}

	private void toShare() {
		if(loaded.containsKey(imgGallery.getSelectedItemPosition()) && loaded.get(imgGallery.getSelectedItemPosition())){
			if(share_param == null) {
				share_param = new HashMap<String, String>();
			}
			String share_desc = mData.get(imgGallery.getSelectedItemPosition()).get("desc").toString();
			// A non-empty description gets a trailing comma, so "Sunset" is shared as "Sunset,"
			// and an empty one stays "".
			share_param.put("desc", share_desc + (Verify.isEmptyString(share_desc) ? "" : ","));
			share_param.put("pin_id", pin_id);
			showDialog(SHARE_OPTION_DIALOG);
		}
	}

	private void toPin() {
		if(!MS.isLogin){
			toLogReg();
		} else {
			Intent intent = new Intent(ItemDetail.this, Repin.class);
			intent.putExtra("pin_id", pin_id);
			intent.putExtra("type", "detail");
			// desc and pin_id belong to the selected item, because case 9 and GetPinDetail both
			// set them for it.
			intent.putExtra("desc", desc);
			// The bitmap goes through the application object, not the intent, and may be null
			// while the image is still loading.
			getMSApplication().setBitmap(selectedImage());
			mStartActivity(intent);
		}
	}

	/**
	 * The shown item's image, or null while it is still on its way.
	 */
	private Bitmap selectedImage() {
		SoftReference<Bitmap> image = images.get(imgGallery.getSelectedItemPosition());
		return image == null ? null : image.get();
	}

	private void toComment() {
		if(!MS.isLogin){
			toLogReg();
		} else {
			Intent intent = new Intent(ItemDetail.this, MS_Comments.class);
			getMSApplication().setBitmap(selectedImage());
			intent.putExtra("pin_id", pin_id);
			// The comments screen gets the current bitmap the same way as Repin.
			mStartActivity(intent, MSActivity.AnimType.slide_ttb);
		}
	}

	/**
	 * Toggles the bars. Showing them slides in the header and the bottom bar, and the description
	 * follows when bottom_in ends. Hiding them animates all three out and makes them invisible at
	 * once.
	 */
	private void toHide() {
		if (showState) {
			imgheadbar.setVisibility(View.VISIBLE);
			imgheadbar.startAnimation(head_in);
			bottombar.setVisibility(View.VISIBLE);
			bottombar.startAnimation(bottom_in);
			showState = false;
		} else {
			bottombar.startAnimation(bottom_out);
			imgheadbar.startAnimation(head_out);
			imgheadbar.setVisibility(View.INVISIBLE);
			bottombar.setVisibility(View.INVISIBLE);

			descbar.startAnimation(fade_out);
			descbar.setVisibility(View.INVISIBLE);
			
			showState = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the bars as a tap does, and the key still goes on to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			toHide();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// The dialog is created only once, so the button label is refreshed here each time the
		// dialog opens to match the current screenState.
		if(id == SCREEN_DIALOG) {
			((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setText(
					!screenState ? R.string.turn_on_screen_orientation : R.string.turn_off_screen_orientation);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case SHARE_OPTION_DIALOG://share
			builder.setTitle(R.string.umeng_share_shareto_top)
					.setItems(R.array.share_to, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The item index follows the order of R.array.share_to, with one
							// UMSnsService call for each of the three entries.
							switch (which) {
							case 0:
								UMSnsService.shareToSina(ItemDetail.this, share_param, null);
								break;
							case 1:
								UMSnsService.shareToRenr(ItemDetail.this, share_param, null);
								break;
							case 2:
								UMSnsService.shareToTenc(ItemDetail.this, share_param, null);
								break;
							}
						}
					});
			break;
		case SCREEN_DIALOG://long click on image
			builder.setTitle(R.string.screen_orientation_title)
					.setPositiveButton(
							!screenState ? R.string.turn_on_screen_orientation
									: R.string.turn_off_screen_orientation,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Applies the opposite of the current setting, then flips the
									// flag and saves it so initOnTrue restores it next time.
									setRequestedOrientation(!screenState ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
											: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									screenState = !screenState;
									spHelper.store(
											"ScreenState",
											screenState);
								}
							})
					.setNeutralButton(R.string.set_wall_paper,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										WallpaperManager wpm = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
										// Nothing to set before the image has arrived
										Bitmap shown = selectedImage();
										if (shown != null)
											wpm.setBitmap(shown);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							});
			break;
		default:
			break;
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private void toLogReg() {
		Intent intent = new Intent(ItemDetail.this, ToLogReg.class);
		mStartActivity(intent);
	}
	
	class NewGroupGet extends Thread {

		int page;
		
		public NewGroupGet(int page) {
			this.page = page;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// Stays true unless the feed returns no pins. The finally block then leaves isLoading
			// true, so paging stops for good; errors leave it false so a later visit to the last
			// item retries.
			boolean hasMore = true;
			// Mutates the shared postParams map. This is safe because isLoading allows only one
			// NewGroupGet at a time.
			postParams.put("page", Integer.toString(page));
			// A feed paged by its last_pin cursor goes on after the last pin held here.
			if(postParams.containsKey("last_pin"))
				postParams.put("last_pin", mData.get(mData.size() - 1).get("pin_id").toString());
			try {
				String newResult = HttpConnect.httpPost(passUrl, postParams);
				if(Verify.isEmptyString(newResult)) {
					pageNum--;
					showToast(R.string.network_error);
				} else {
					ArrayList<Map<String, Object>> newList;
					// Board feeds wrap their pins in a "pins" array; other feeds return the list
					// itself.
					if(fromType == BOARD_MODE) {
						JSONArray jarray = new JSONObject(newResult).getJSONArray("pins");
						if(jarray.length() == 0) {
							newList = null;
						} else {
							newList = JSONConvert.getList(jarray.toString());
						}
					} else {
						newList = JSONConvert.getList(newResult);
					}
					if(newList == null || newList.size() == 0) {
						hasMore = false;
						pageNum--;
						showToast(R.string.to_end);
					} else {
						// The list grows on the UI thread, as the screen that shares it requires.
						handler.post(new Runnable() {
							public void run() {
								mData.addAll(newList);
								iAdp.notifyDataSetChanged();
							}
						});
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				pageNum--;
				showToast(R.string.network_error);
			} catch (JSONException e) {
				e.printStackTrace();
				pageNum--;
				showToast(R.string.json_error_load);
			} finally {
				isLoading = hasMore ? false : true;
			}
		}
		
	}

	@Override
	public void networkError() {
		showToast(R.string.network_error);
	}
	
	/**
	 * The like request failed, so the toggle flips back to the pin's real state.
	 */
	@Override
	public void fail(String msg) {
		if(msg != null) {
			showToast(msg);
		}
		like.toggle();
	}

	/**
	 * The like state flips and the count moves by one. For example, 5 likes while unliked becomes
	 * 6 while liked. Both values are written back so case 9 shows them later.
	 */
	@Override
	public void success(String msg) {
		isLike = !isLike;
		likers_num = isLike ? likers_num + 1 : likers_num - 1;
		mData.get(imgGallery.getSelectedItemPosition()).put("isLike", isLike);
		mData.get(imgGallery.getSelectedItemPosition()).put("likers_num", likers_num);
	}

	@Override
	public void finallyDo() {
		like_num.setText(likers_num + " 喜欢");
		like.setEnabled(true);
	}
}
