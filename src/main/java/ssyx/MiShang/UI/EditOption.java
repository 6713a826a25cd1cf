/*
 * Settings screen: two check boxes persisted through spHelper, rows that open other screens,
 * feedback, a cache-deletion service, and the gallery-or-camera, crop, AvatarUpload chain for
 * changing the avatar. passData saves the current MS.netState in netMode before any change and
 * prepares spHelper, which setListeners reads for the boxes' starting states. The auto-state box
 * sets MS.netState back to netMode when checked and to 0 when cleared, and stores the choice under
 * "auto_netstate". Navigation rows use Jump, which builds its intent once and logs the target
 * class before each start.
 */
package ssyx.MiShang.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.util.SDCard;

public class EditOption extends BaseActivity {
	private CheckBox autoState, logoutDelCache;
	
	/**
	 * Network state captured in passData and written back to MS.netState whenever auto-state is
	 * checked again.
	 */
	private int netMode = 0;
	// Where the camera is told to save its photo
	private Uri fileUri;
	
	@Override
	public void setContent() {
		setContentView(R.layout.edit_option);
	}

	@Override
	public void passData() {
		netMode = MS.netState;
		// spHelper must exist before setListeners reads the stored check box states.
		initSPHelper();
	}

	@Override
	public void findViews() {
		logoutDelCache = (CheckBox) findViewById(R.id.delcache);
		autoState = (CheckBox) findViewById(R.id.autoState);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.backWard);
		
		// delcache
		logoutDelCache.setChecked(spHelper.get("AlwaysDelCache", false));
		logoutDelCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				spHelper.store("AlwaysDelCache", isChecked);
			}
		});
		
		// netState
		autoState.setChecked(spHelper.get("auto_netstate", true));
		autoState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Example: with netMode 2 captured at start, clearing the box sets MS.netState to
				// 0 and checking it again restores 2.
				if (isChecked)
					MS.netState = netMode;
				else
					MS.netState = 0;
				spHelper.store("auto_netstate", isChecked);
			}
		});
		
		findViewById(R.id.editOption1).setOnClickListener(new Jump(this, EditDetail.class));
		findViewById(R.id.editOption2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(PHOTO_OPTION_DIALOG);
			}
		});
		findViewById(R.id.editOption3).setOnClickListener(new Jump(this, ShareSetting.class));
		// Login opens with the boolean extra "Edit" set to true.
		findViewById(R.id.editOption4).setOnClickListener(new Jump(this, Login.class, "Edit", true));
		
		findViewById(R.id.editOption5).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// toggle runs the box's change listener, which updates MS.netState and stores the
				// value; the store after it writes the same value again.
				autoState.toggle();
				spHelper.store("auto_netstate", autoState.isChecked());
			}	
		});
		findViewById(R.id.editOption6).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(EditOption.this, "EditOption", "EditOption_FeedBack");
				UMFeedbackService.openUmengFeedbackSDK(EditOption.this);
			}
		});
		findViewById(R.id.editOption7).setOnClickListener(new Jump(this, About.class));
		findViewById(R.id.editOption8).setOnClickListener(new Jump(this, Help.class));
		
		findViewById(R.id.editOption9).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// As with the auto-state row, toggle runs the listener that stores the value.
				logoutDelCache.toggle();
				spHelper.store("AlwaysDelCache", logoutDelCache.isChecked());
			}	
		});
		findViewById(R.id.editOption10).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The service is chosen by its action alone, with no component or extras.
				intent.setAction(MS.action.del_cache);
				startService(intent);
			}
		});
	}
	@Override
	public void init() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only PHOTO_OPTION_DIALOG builds a dialog; any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case PHOTO_OPTION_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.photo_option_title);
			builder.setItems(R.array.photo_option,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Item 0 picks any openable image under request 0, item 1 takes a
							// photo into fileUri under request 1; other items do nothing.
							switch (item) {
							// 点击后相应的操作
							case 0:
								// 调用系统相册
								Intent getImage = new Intent(
										Intent.ACTION_GET_CONTENT, null);
								getImage.addCategory(Intent.CATEGORY_OPENABLE);
								getImage.setType("image/*");
								startActivityForResult(getImage, 0);
								break;
							case 1:
								// 调用相机
								Intent getImageByCamera = new Intent(
										"android.media.action.IMAGE_CAPTURE");
								// The camera saves its photo where it is told to, and its result
								// then carries no data.
								fileUri = SDCard.newCameraPhoto();
								getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
								startActivityForResult(getImageByCamera, 1);
								break;
							}
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
		

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera's photo is in fileUri, whatever its result carries.
		if (resultCode != RESULT_OK || (data == null && requestCode != 1))
			return;
		
		// Requests 0 and 1 both go to the crop, with the camera's saved file as the source for
		// request 1; request 2 forwards the crop's extras to AvatarUpload when there are any.
		switch (requestCode) {
		case 0:
		case 1:
			ImageCrop(requestCode == 1 ? fileUri : data.getData());
			break;
		case 2:
			// 裁剪结果
			Bundle info = data.getExtras();
			if (info != null) {
				Intent intent = new Intent(this, AvatarUpload.class);
				intent.putExtras(info);
				startActivity(intent);
			}
			break;
		default:
		}

	}

	/**
	 * Requests a square 128 by 128 crop with the image returned inline in the result, under
	 * request code 2.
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

	/**
	 * Click listener that opens one fixed screen. The intent is built in the constructor and
	 * reused for every click, and the analytics event carries cls.toString(), e.g. "class
	 * ssyx.MiShang.UI.About" for About.
	 */
	class Jump implements View.OnClickListener {
		private String mcls;
		private Intent intent;
		
		public Jump(Context c, Class<?> cls) {
			mcls = cls.toString();
			intent = new Intent(c, cls);
		}
		public Jump(Context c, Class<?> cls, String bundlekey, String bundleValue) {
			mcls = cls.toString();
			intent = new Intent(c, cls);
			intent.putExtra(bundlekey, bundleValue);
		}
		public Jump(Context c, Class<?> cls, String bundlekey, boolean bundleValue) {
			mcls = cls.toString();
			intent = new Intent(c, cls);
			intent.putExtra(bundlekey, bundleValue);
		}
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(EditOption.this, "EditOption", mcls);
			mStartActivity(intent);
		}
	}
}
