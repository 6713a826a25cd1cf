/*
 * Shows the signed-in user's profile: a header with name, avatar, follow and fan counts and
 * location, above three tabs for boards, pins and likes, each an activity started with a Bundle
 * holding the user id. init starts a GetUserInfo thread that posts to user_info/, stores the
 * parsed values in fields and sends empty messages to messageHandler, whose what codes 0 to 6 copy
 * each field into its view on the UI thread. The avatar and publish entry points share the
 * photo-option dialog and request codes 0 and 1; isPhotoForAvatar decides whether the picture is
 * cropped and sent to AvatarUpload or handed to MS_Photo_Pub. onResume refetches the profile or
 * reshows the avatar when flags in MS ask for it.
 */
package ssyx.MiShang.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.MS_Photo_Pub;
import ssyx.MiShang.R;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.common.SPHelper;
import ssyx.MiShang.location.LocationHelper;
import ssyx.MiShang.model.BaseTabHostActivity;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.SDCard;
import ssyx.MiShang.util.Verify;

public class MyHome extends BaseTabHostActivity implements LoadingEffect {

	/** UI views */
	private ImageView avatarView;
	private ImageButton setting;
	private ImageButton publishButton;
	private LinearLayout friendsBar;
	private TextView nameArea;
	private TextView followTxt;
	private TextView fansTxt;
	private TextView locationTxt;

	/** data members */
	private int boardCount;
	/**
	 * Together with boardCount above, these counts are written by GetUserInfo, 0 when a key is
	 * missing or not an integer, and read by messageHandler to set the tab and header labels.
	 */
	private int pinCount;
	private int likeCount;
	private int followCount;
	private int fansCount;

	/**
	 * Avatar bitmap from GetUserInfo. It is null when the server gives the default avatar URL or
	 * the download fails. It is also passed to FollowOrFans.
	 */
	private Bitmap userImg;
	// Where the camera is told to save its photo
	private Uri fileUri;
	/**
	 * Extras for the three tab activities, built by intentInit. Only likes adds an operation of
	 * likes, which sets the PinView tab apart from the others.
	 */
	private Bundle boards;
	private Bundle pins;
	private Bundle likes;
	/**
	 * Created in init. It receives only empty messages, so every value it shows comes from the
	 * fields above.
	 */
	private Handler messageHandler;
	private String userImgUrl;

	/**
	 * Scratch state of the last GetUserInfo run, kept in fields rather than locals.
	 */
	private String result;
	private Map<String, String> mpost;
	private JSONObject jdata;
	private SPHelper spHelper;
	private LocationHelper locationHelper;
	private String url = "user_info/";
	/**
	 * Captured from MS.userId when the activity is built and used only for the tab extras.
	 * GetUserInfo reads MS.userId itself, so a refetch after relogin asks for the current user.
	 */
	private String userId = MS.userId;
	private String userName;

	/** UI state variables */
	private LinearLayout[] tag_spec;
	/**
	 * Each entry point sets this just before PHOTO_OPTION_DIALOG opens: true from the avatar,
	 * false from the publish button and the publish menu item.
	 */
	private boolean isPhotoForAvatar = false;

	@Override
	public void setContent() {
		setContentView(R.layout.my_home);
	}

	@Override
	public void passData() {
		spHelper = new SPHelper(this);
		locationHelper = new LocationHelper(this);
	}

	@Override
	public void findViews() {
		avatarView = (ImageView) findViewById(R.id.userPhoto);
		setting = (ImageButton) findViewById(R.id.headr);
		publishButton = (ImageButton) findViewById(R.id.userpub);
		friendsBar = (LinearLayout) findViewById(R.id.friendbar);
		nameArea = (TextView) findViewById(R.id.userName);
		followTxt = (TextView) findViewById(R.id.followcount);
		fansTxt = (TextView) findViewById(R.id.fancount);
		locationTxt = (TextView) findViewById(R.id.location_txt);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.backWard);

		publishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPhotoForAvatar = false;
				tryPub();
			}
		});

		friendsBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent following = new Intent(MyHome.this, FollowOrFans.class);
				following.putExtra("userId", MS.userId);
				following.putExtra("userName", userName);
				// The avatar bitmap itself is put in the extras and may be null.
				following.putExtra("userImg", userImg);
				following.putExtra("followCount", followCount);
				following.putExtra("fanCount", fansCount);
				mStartActivity(following);
			}
		});
		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendLabelEvent("Setting");
				Intent intent = new Intent(MyHome.this, EditOption.class);
				mStartActivity(intent);
			}
		});
		avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isPhotoForAvatar = true;
				showDialog(PHOTO_OPTION_DIALOG);
			}
		});

		locationTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLabelEvent("locate_dialog");
				showDialog(LOCATE_OPTION_DIALOG);
			}
		});
	}

	@Override
	public void init() {

		// Views may only be changed on the UI thread, so GetUserInfo sends what codes here: 0
		// name, 1 avatar, 2 to 4 the count in child 0 of each tab indicator, 5 follows, 6 fans.
		// Codes 2 to 4 need tag_spec already filled by initTabs.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					nameArea.setText(userName);
					break;
				case 1:
					avatarView.setImageBitmap(userImg);
					break;
				case 2:
					((TextView) tag_spec[0].getChildAt(0)).setText("" + boardCount);
					break;
				case 3:
					((TextView) tag_spec[1].getChildAt(0)).setText("" + pinCount);
					break;
				case 4:
					((TextView) tag_spec[2].getChildAt(0)).setText("" + likeCount);
					break;
				case 5:
					followTxt.setText(Integer.toString(followCount));
					break;
				case 6:
					fansTxt.setText(Integer.toString(fansCount));
					break;
				}
			}
		};

		// Shows the stored location if there is one, else the clear-location text, before the
		// profile request starts.
		if (locationHelper.getLocationFromLocal()) {
			locationHelper.showLastLocation(locationTxt);
		} else {
			locationTxt.setText(R.string.clear_location);
		}
		new GetUserInfo().start();
	}

	@Override
	protected void initTabs() {
		tabWidget = getTabWidget();

		// Three indicator layouts inflated from user_tab_widget. Child 0 holds the count that
		// messageHandler sets later, and child 1 the label set at the end of this method.
		tag_spec = new LinearLayout[3];
		tag_spec[0] = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.user_tab_widget, tabWidget, false);
		tag_spec[1] = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.user_tab_widget, tabWidget, false);
		tag_spec[2] = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.user_tab_widget, tabWidget, false);

		// Must run before the intents below, because putExtras reads the bundles it creates.
		intentInit();

		/** Create an Intent to launch an Activity for each tab */
		Intent boardsIntent = new Intent(this, UserBoards.class);
		boardsIntent.putExtras(boards);
		Intent pinsIntent = new Intent(this, MyPins.class);
		pinsIntent.putExtras(pins);
		Intent likesIntent = new Intent(this, PinView.class);
		likesIntent.putExtras(likes);

		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tag_spec[0]).setContent(boardsIntent));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tag_spec[1]).setContent(pinsIntent));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(tag_spec[2]).setContent(likesIntent));

		((TextView) tag_spec[0].getChildAt(1)).setText("图集");
		((TextView) tag_spec[1].getChildAt(1)).setText("图片");
		((TextView) tag_spec[2].getChildAt(1)).setText("喜欢");
	}

	private void intentInit() {
		/** Initialize intent passing objects */
		boards = new Bundle();
		boards.putString("userId", userId);
		pins = new Bundle();
		pins.putString("userId", userId);
		likes = new Bundle();
		likes.putString("userId", userId);
		likes.putString("operation", "likes");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or a missing result intent ends here, before any request code is
		// handled; the camera's photo is in fileUri, whatever its result carries.
		if (resultCode != RESULT_OK || (data == null && requestCode != 1)) {
			return;
		}
		// Gallery results carry the picked image's Uri in the intent data.
		Uri picked = requestCode == 1 ? fileUri : data.getData();
		switch (requestCode) {
		case 0:
		case 1:
			// Request codes 0 (gallery) and 1 (camera) are shared by publishing and avatar
			// changes. The isPhotoForAvatar flag, set before PHOTO_OPTION_DIALOG opens, decides
			// which one the result is for.
			if (isPhotoForAvatar) {
				ImageCrop(picked);
			} else {
				Intent publish = new Intent(this, MS_Photo_Pub.class);
				publish.putExtra("uri", picked);
				startActivity(publish);
				break;
			}
			break;
		// Result of ImageCrop under request code 2. Its extras are forwarded unchanged to
		// AvatarUpload; a result without extras does nothing.
		case 2:
			Bundle extras = data.getExtras();
			if (extras != null) {
				Intent avatarUpload = new Intent(this, AvatarUpload.class);
				avatarUpload.putExtras(extras);
				startActivity(avatarUpload);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each flag is cleared once handled, so the refetch or avatar refresh runs once per
		// change.
		if (MS.isRelogin) {
			new GetUserInfo().start();
			MS.isRelogin = false;
		}

		if (MS.avatarChanged) {
			avatarView.setImageBitmap(getMSApplication().getAvatar());
			MS.avatarChanged = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST + 1, 1, "发布").setIcon(android.R.drawable.ic_menu_send);
		menu.add(Menu.NONE, Menu.FIRST + 2, 2, "设置").setIcon(android.R.drawable.ic_menu_edit);
		menu.add(Menu.NONE, Menu.FIRST + 3, 3, "帮助").setIcon(android.R.drawable.ic_menu_help);
		// Order value 5 places About after Help.
		menu.add(Menu.NONE, Menu.FIRST + 4, 5, "关于").setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Item ids are Menu.FIRST plus 1 to 4, matching onCreateOptionsMenu.
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			// Publishing from the menu sends the picked photo to MS_Photo_Pub, not to the crop
			// step.
			isPhotoForAvatar = false;
			tryPub();

			break;
		case Menu.FIRST + 2:
			sendLabelEvent("toEditOption");
			Intent intent = new Intent(this, EditOption.class);
			mStartActivity(intent, MSActivity.AnimType.zoom);
			break;
		case Menu.FIRST + 3:
			sendLabelEvent("toHelp");
			Intent help = new Intent(this, Help.class);
			mStartActivity(help, MSActivity.AnimType.zoom);
			break;
		case Menu.FIRST + 4:
			sendLabelEvent("toAbout");
			Intent about = new Intent(this, About.class);
			mStartActivity(about, MSActivity.AnimType.zoom);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean prepareProgressDialog(int id) {
		switch (id) {
		// TASK_DIALOG is the progress dialog that isLoading and finishLoading show and dismiss
		// during relocation.
		case TASK_DIALOG:
			setProgressDialogMessage(TASK_DIALOG, "正在定位");
			break;
		}
		return false;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		switch (id) {
		case PHOTO_OPTION_DIALOG:
			dialog = builder.setTitle(R.string.photo_option_title)
					.setItems(R.array.photo_option, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:// get photo
								sendLabelEvent("UserPage_Share", "Album");
								Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
								getImage.addCategory(Intent.CATEGORY_OPENABLE);
								getImage.setType("image/*");
								startActivityForResult(getImage, 0);
								break;
							case 1:// take a photo
								sendLabelEvent("UserPage_Share", "TakePic");
								Intent getCameraImage = new Intent("android.media.action.IMAGE_CAPTURE");
								// The camera saves its photo where it is told to, and its result
								// then carries no data.
								fileUri = SDCard.newCameraPhoto();
								getCameraImage.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
								startActivityForResult(getCameraImage, 1);
								break;
							}
						}
					}).create();
			break;
		case PUB_ALERT_DIALOG:
			// Ticking the box stores its checked state under publis_dialog_alert right away. The
			// positive button then goes on to the photo options.
			builder.setTitle(R.string.pub_alert_title);
			View v = getLayoutInflater().inflate(R.layout.pub_alert_dialog, null);
			CheckBox cb = (CheckBox) v.findViewById(R.id.alert_check);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					spHelper.store("publis_dialog_alert", isChecked);
				}
			});
			TextView tv = (TextView) v.findViewById(R.id.alert_txt);
			tv.setText(getString(R.string.pub_dialog_alert));
			builder.setView(v);
			builder.setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialog(PHOTO_OPTION_DIALOG);
				}
			}).setNegativeButton(R.string.dialog_nagtive, null);
			dialog = builder.create();
			break;
		case LOCATE_OPTION_DIALOG:
			builder.setTitle(R.string.locate_dialog_title).setItems(R.array.locate_option,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 relocates and writes the result into locationTxt, passing
							// this activity as the LoadingEffect; item 1 clears the shown
							// location.
							switch (which) {
							case 0:
								sendLabelEvent("relocate");
								locationHelper.showLocation(locationTxt, MyHome.this);
								break;
							case 1:
								sendLabelEvent("clear_location");
								locationHelper.clearLocation(locationTxt);
								break;
							}
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Starts the system crop activity on the picked image. It asks for a 1:1 area scaled to 128 by
	 * 128 pixels and for the result as data, under request code 2, which onActivityResult forwards
	 * to AvatarUpload.
	 */
	public void ImageCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	private void tryPub() {
		showDialog(PHOTO_OPTION_DIALOG);
	}

	@Override
	public void isLoading() {
		mShowDialog(TASK_DIALOG);
	}

	@Override
	public void finishLoading() {
		mDismissDialog(TASK_DIALOG);
	}

	/**
	 * Runs off the UI thread because it does network I/O. Its results reach the screen only
	 * through messageHandler.
	 */
	class GetUserInfo extends Thread {
		public void run() {
			try {
				mpost = new HashMap<String, String>();
				// Both ids are the signed-in user, read from MS.userId when the thread runs.
				mpost.put("user_id", MS.userId);
				mpost.put("my_id", MS.userId);
				result = HttpConnect.httpPost(url, mpost);
				// An empty reply shows a toast and leaves every field and view as it was.
				if (Verify.isEmptyString(result)) {
					showToast("获取用户资料失败");
				} else {
					jdata = new JSONObject(result);
					try {
						// A missing name only skips message 0, so the old name stays shown.
						userName = jdata.getString("user_name");
						messageHandler.sendEmptyMessage(0);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						// Each count is parsed on its own, and finally sends its message either
						// way. A reply without like_count still updates the other four and shows 0
						// likes.
						boardCount = jdata.getInt("board_count");
					} catch (JSONException e) {
						e.printStackTrace();
						boardCount = 0;
					} finally {
						messageHandler.sendEmptyMessage(2);
					}

					try {
						pinCount = jdata.getInt("pin_count");
					} catch (JSONException e) {
						e.printStackTrace();
						pinCount = 0;
					} finally {
						messageHandler.sendEmptyMessage(3);
					}

					try {
						likeCount = jdata.getInt("like_count");
					} catch (JSONException e) {
						e.printStackTrace();
						likeCount = 0;
					} finally {
						messageHandler.sendEmptyMessage(4);
					}
					try {
						followCount = jdata.getInt("follow_count");
					} catch (JSONException e) {
						e.printStackTrace();
						followCount = 0;
					} finally {
						messageHandler.sendEmptyMessage(5);
					}

					try {
						fansCount = jdata.getInt("fans_count");
					} catch (JSONException e) {
						e.printStackTrace();
						fansCount = 0;
					} finally {
						messageHandler.sendEmptyMessage(6);
					}
					try {
						// Reset first, so the default URL, a missing key or a failed download all
						// end with message 1 setting a null bitmap. Only a downloaded image is
						// also stored on the application.
						userImg = null;
						userImgUrl = jdata.getString("user_img_url");
						if (!Verify.isDefaultAvatar(userImgUrl)) {
							userImg = HttpConnect.cacheFile(userImgUrl);
							getMSApplication().setAvatar(userImg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						messageHandler.sendEmptyMessage(1);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				showToast("获取用户资料失败");
			} catch (JSONException e) {
				e.printStackTrace();
				showToast("获取用户资料失败");
			}
		}
	}

}
