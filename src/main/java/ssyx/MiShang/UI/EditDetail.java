/*
 * Edits the signed-in user's profile and avatar. passData reads name, gender, city, signature and
 * avatar from the application object, init fills the form with them, and the radio group keeps
 * userSex in step with the checked button. The submit button checks the trimmed name, posts the
 * fields to profile_set/ from a worker thread and, on success, writes them back to the application
 * and finishes. The avatar button starts a chain of activity results: gallery pick (0) or camera
 * shot (1), then a square crop (2) whose extras go to AvatarUpload; onResume shows the new avatar
 * when MS.avatarChanged is set.
 */
package ssyx.MiShang.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.common.UserInfo;
import ssyx.MiShang.mishang;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.SDCard;
import ssyx.MiShang.util.Verify;

public class EditDetail extends BaseActivity {
	/**
	 * Static, so shared by all instances; holds the text of the next toast and is not cleared
	 * between submits.
	 */
	private static String msg;
	
	private EditText nameEdit, SignEdit;
	private AutoCompleteTextView cityEdit;
	private RadioGroup Sex;
	private ImageView preView;

	private ImageButton avatar_edit;
	
	private Bitmap avatar;
	// Where the camera is told to save its photo
	private Uri fileUri;
	
	private JSONObject profile_jdata;
	private Map<String, String> profile_post;
	private String profile_result;
	private final String profile_set_url = "profile_set/";
	
	private String userName, userSex, userCity, userSign;
	private String name, city, signature;
	/**
	 * True while the name field shows no error background. It is set false whenever the field is
	 * marked with wrongalart; the text watcher then clears the background on the next edit and
	 * sets it back to true, so the reset happens once per marking.
	 */
	private boolean nameSet = true;
	
	@Override
	public void setContent() {
		setContentView(R.layout.edit_detail);
	}

	@Override
	public void passData() {
		userName = ((mishang)getApplication()).getUserInfo(UserInfo.name, "");
		// Gender defaults to "N", which init maps to the third radio button.
		userSex = ((mishang)getApplication()).getUserInfo(UserInfo.gender, "N");
		userCity = ((mishang)getApplication()).getUserInfo(UserInfo.city, "");
		userSign = ((mishang)getApplication()).getUserInfo(UserInfo.signature, "");
		
		avatar = ((mishang)getApplication()).getAvatar();
	}

	@Override
	public void findViews() {
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		SignEdit = (EditText) findViewById(R.id.signedit);
		cityEdit = (AutoCompleteTextView) findViewById(R.id.cityEdit);
		Sex = (RadioGroup) findViewById(R.id.sex);
		preView = (ImageView) findViewById(R.id.preview);
		avatar_edit = (ImageButton) findViewById(R.id.avedit);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.backWard);
		// 头像点击事件
		avatar_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(PHOTO_OPTION_DIALOG);
			}
		});
		
		// Sex
		Sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each button maps to a gender code, button1 "M", button2 "F", button3 "N"; this
				// is the value the submit posts.
				switch (checkedId) {
					case R.id.myRadioButton1:
						userSex = "M";
						break;
					case R.id.myRadioButton2:
						userSex = "F";
						break;
					case R.id.myRadioButton3:
						userSex = "N";
						break;
					default:
				}
			}
		});
		
		// 用户名
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!nameSet) {
					nameSet = true;
					nameEdit.setBackgroundDrawable(null);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// 提交
		((ImageButton)findViewById(R.id.summit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(EditDetail.this, "EditOption", "EditDetail");
				
				// check
				name = nameEdit.getText().toString();
				city = cityEdit.getText().toString();
				signature = SignEdit.getText().toString();
				
				// 有可能是空的...
				boolean name_match = Verify.isValidName(name.trim());
				
				// An invalid name skips the network and marks the field instead. Only the name is
				// trimmed; city and signature are posted as typed, and empty ones are sent as
				// empty strings.
				if (name_match) {
					profile_post = new HashMap<String, String>();
					// user_id is read from the static MS.userId at click time.
					profile_post.put("user_id", MS.userId);
					profile_post.put("username", name.trim());
					profile_post.put("gender", userSex);
					profile_post.put("city", city);
					profile_post.put("signature", signature);
					
					// The post runs on its own thread, so the screen stays live while it waits;
					// what it shows goes back to the UI thread.
					new Thread() {
						public void run() {
							try {
								profile_result = HttpConnect.httpPost(profile_set_url, profile_post);
								// When Verify.isEmptyString accepts the reply it is not parsed,
								// and the connection-failure message is shown.
								if (Verify.isEmptyString(profile_result)) {
									msg = "网络连接失败";
								} else {
									profile_jdata = new JSONObject(profile_result);
									// The boolean "state" in the JSON reply decides success. On
									// success the same values that were posted are stored in the
									// application so other screens read the new profile; the
									// activity finishes and the toast is still shown after that.
									if (profile_jdata.getBoolean("state")) {
										msg = "修改成功";
										// set content
										((mishang)getApplication()).setUserInfo(UserInfo.name, name.trim());
										((mishang)getApplication()).setUserInfo(UserInfo.city, city);
										((mishang)getApplication()).setUserInfo(UserInfo.gender, userSex);
										((mishang)getApplication()).setUserInfo(UserInfo.signature, signature);
										mfinish();
									} else {
										// On failure, "type" 0 shows the server's "message" as is.
										// For any other type, "name_set" false shows
										// "name_set_msg" and marks the name field. A missing key
										// throws JSONException, which leads to the decode-error
										// message.
										if (profile_jdata.getInt("type") == 0) {
											msg = profile_jdata.getString("message");
										} else if (!profile_jdata.getBoolean("name_set")) {
											msg = profile_jdata.getString("name_set_msg");
											// The background change touches a view, so it is
											// posted to the name field rather than made from this
											// worker thread.
											nameEdit.post(new Runnable() {
												public void run() {
													nameEdit.setBackgroundResource(R.drawable.wrongalart);
												}
											});
											nameSet = false;
										}
									}
								}
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								msg = "Profile net connect error";
							} catch (IOException e) {
								e.printStackTrace();
								msg = "Profile IO error";
							} catch (JSONException e) {
								e.printStackTrace();
								msg = "Profile response decode error";
							}
							showToast(msg);
						}
					}.start();
				} else {
					msg = "用户名必须为汉字、数字、英文字母或者下划线，长度必须在2到20之间";
					// Same marking as a server-side name rejection; the next keystroke in the
					// field clears it.
					nameEdit.setBackgroundResource(R.drawable.wrongalart);
					nameSet = false;
					Toast.makeText(EditDetail.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();;
				}
			}
		});
	}

	@Override
	public void init() {
		// profile
		preView.setImageBitmap(avatar);
		nameEdit.setText(userName);
		cityEdit.setText(userCity);
		SignEdit.setText(userSign);
		// Any stored value other than "M" or "F", including the "N" default, checks the third
		// button.
		if (userSex.equals("M"))
			Sex.check(R.id.myRadioButton1);
		else if (userSex.equals("F"))
			Sex.check(R.id.myRadioButton2);
		else
			Sex.check(R.id.myRadioButton3); // didn't set
		
		// autocomplete
		String[] cities = getResources().getStringArray(R.array.city);
		// City suggestions come from the city string array; the field still accepts any text.
		ArrayAdapter<String> cadp = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, cities);
		cityEdit.setAdapter(cadp);
	}
	
	public void onResume() {
		super.onResume();
		// The bitmap is fetched again from the application only when the flag is set; this screen
		// never clears the flag.
		if (MS.avatarChanged) {
			avatar = ((mishang)getApplication()).getAvatar();
			preView.setImageBitmap(avatar);
		}
	};

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case PHOTO_OPTION_DIALOG:
				builder.setTitle(R.string.photo_option_title);
				// Item 0 starts request 0 for any openable image, item 1 starts request 1 for the
				// camera; onActivityResult continues both with a crop.
				builder.setItems(R.array.photo_option, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// 点击后相应的操作
							case 0:
								//调用系统相册
								Intent getImage = new Intent(Intent.ACTION_GET_CONTENT, null);
								getImage.addCategory(Intent.CATEGORY_OPENABLE);
								getImage.setType("image/*");
								startActivityForResult(getImage, 0);
								break;
							case 1:
								//调用相机
								Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
								// The camera saves its photo where it is told to, and its result
								// then carries no data.
								fileUri = SDCard.newCameraPhoto();
								getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
								startActivityForResult(getImageByCamera, 1);
								break;
							default:
						}
					}
				});
		}
		return builder.create();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and empty results return before any request code is handled; the
		// camera's photo is in fileUri, whatever its result carries.
		if (resultCode != RESULT_OK || (data == null && requestCode != 1))
			return;
		
		switch (requestCode) {
			case 0:
			case 1:
				ImageCrop(requestCode == 1 ? fileUri : data.getData());
				break;
			case 2:
				//裁剪结果
				Bundle info = data.getExtras();
				if (info != null) {
					Intent intent = new Intent(this, AvatarUpload.class);
					intent.putExtras(info);
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Asks for a 1:1 crop scaled to 128 by 128 pixels with the image returned in the result, under
	 * request code 2 so onActivityResult forwards it to AvatarUpload.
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

}
