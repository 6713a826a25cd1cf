/*
 * Shows a pin's picture above its comment list and lets the user post a comment or reply to
 * someone else's. init relies on passData and findViews having already set pin_id, from, list and
 * com_head. Background threads fill bmp, result, mData and listItemAdapter, then post codes 0 to 3
 * to handler, which makes every view change on the main thread. Tapping a row puts a reply header
 * into the input and records replyTo and comment_id. sendComment reads that header back out before
 * handing the text to MSMessenger, whose outcome returns through onSucceed or onFail.
 */
package ssyx.MiShang.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import ssyx.MiShang.R;
import ssyx.MiShang.common.MSMessenger;
import ssyx.MiShang.common.OperationUtil;
import ssyx.MiShang.common.UserInfo;
import ssyx.MiShang.mishang;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.Verify;

/**
 * @category comment page
 */
public class MS_Comments extends BaseActivity implements OperationUtil.OperationCallback{
	private LinearLayout com_head;
	private ListView list;
	private ArrayList<Map<String, Object>> mData;
	private SimpleAdapter listItemAdapter;
	private Map<String, String> post;
	private ImageView pic;
	/**
	 * url is the endpoint posted with pin_id to fetch comments; result holds the raw response.
	 */
	private String result, url = "get_comment/", pin_id, img_url, myName;
	private Bitmap bmp, myAvatar;
	private Handler handler;
	/**
	 * replyTo is the author being answered, or null for a plain comment; comment_id keeps the last
	 * chosen comment even after replyTo is cleared.
	 */
	private String replyTo, comment, comment_id = "", ReplyHead = "";
	/**
	 * 0 means the picture is already held by the application; any other value downloads it from
	 * img_url and makes a header tap open ItemDetail.
	 */
	private int from;
	private EditText commentArea;
	private ImageButton submit;
	private Pattern pattern;
	private Matcher matcher;
	/**
	 * Matches the reply header, a name with no colon, an ASCII or full-width colon, then the text;
	 * "回复amy:hi" gives group 1 "amy" and group 2 "hi".
	 */
	private String reg = "^回复([^:：]*)[:：](.*)$";
	private MSMessenger messenger;
	
	@Override
	public void setContent() {
		setContentView(R.layout.comments);
	}

	@Override
	public void passData() {
		Bundle info = getIntent().getExtras();
		pin_id = info.getString("pin_id");
		// Missing extras fall back to from 0 and an empty img_url.
		from = info.containsKey("from") ? info.getInt("from") : 0;
		img_url = info.containsKey("img_url") ? info.getString("img_url") : "";
		myName = ((mishang)getApplication()).getUserInfo(UserInfo.name);
		myAvatar = ((mishang)getApplication()).getAvatar();
	}

	@Override
	public void findViews() {
		// The header is added to the list in init, so every list position is one past its index in
		// mData.
		com_head = (LinearLayout) LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.com_header, null);
		list = (ListView) findViewById(android.R.id.list);
		pic = (ImageView) com_head.findViewById(R.id.pic);
		commentArea = (EditText) findViewById(R.id.edt_myComment);
		submit = (ImageButton) findViewById(R.id.submit_myComment);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.btn_back);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header; data rows are read at position - 1.
				if (position == 0) {
					// from 0 returns to the opener; otherwise ItemDetail opens in single mode on a
					// one-pin list handed over through the application.
					if (from == 0) {
						MS_Comments.this.mfinish();
					} else {
						Intent intent = new Intent(MS_Comments.this,
								ItemDetail.class);
						ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
						Map<String, Object> onePin = new HashMap<String, Object>();
						onePin.put("pin_id", pin_id);
						data.add(onePin);
						((mishang) getApplication()).setList(data);
						((mishang) getApplication())
								.setMap(new HashMap<String, Object>());
						intent.putExtra(ItemDetail.extra.FROM_TYPE, ItemDetail.SINGLE_MODE);
						MS_Comments.this.mStartActivity(intent, MSActivity.AnimType.zoom);
					}
				} else {
					// Comments by the current user cannot be answered; a toast is shown instead.
					if (!mData.get(position - 1).get("comment_author")
							.toString().equals(myName)) {
						String oldtxt = commentArea.getText().toString();
						replyTo = mData.get(position - 1)
								.get("comment_author").toString();
						ReplyHead = "回复" + replyTo + ":";
						comment_id = mData.get(position - 1).get("comment_id")
								.toString();
						// Tapping the same author twice adds the header once; a header for another
						// author is put in front of the existing text.
						if (!oldtxt.startsWith(ReplyHead))
							commentArea.setText(ReplyHead + oldtxt);
						// Moves the cursor to the end so typing follows the header.
						commentArea.setSelection(commentArea.getText()
								.toString().length(), commentArea.getText()
								.toString().length());
					} else
						MS_Comments.this.showToast("不能回复自己");
				}
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// sendComment uses messenger, so it must exist before that call.
				if (null == messenger) messenger = new MSMessenger(MS_Comments.this);
				MS_Comments.this.sendComment();
			}
		});
	}

	@Override
	public void init() {
		post = new HashMap<String, String>();
		post.put("pin_id", pin_id);
		pattern = Pattern.compile(reg);
		list.addHeaderView(com_head);
		// Codes: 0 header picture ready, 1 adapter ready, 2 an avatar arrived, 3 empty or
		// unparsable list.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					pic.setImageBitmap(bmp);
					break;
				case 1:
					// SimpleAdapter's own ImageView binding takes only resource ids or strings, so
					// the Bitmaps stored under user_img are set here; returning false leaves other
					// views to the default.
					listItemAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Object data,
								String textRepresentation) {
							if ((view instanceof ImageView)
									& (data instanceof Bitmap)) {
								ImageView imageButton = (ImageView) view;
								imageButton.setImageBitmap((Bitmap) data);
								return true;
							}
							return false;
						}
					});
					list.setAdapter(listItemAdapter);
					break;
				case 2:
					listItemAdapter.notifyDataSetChanged();
					break;
				case 3:
					Toast.makeText(getApplicationContext(),
							R.string.empty_comment_list, Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
			}

		};
		if (from == 0) {
			// Takes the picture handed over through the application and clears it there.
			bmp = ((mishang) getApplication()).getBitmap();
			((mishang) getApplication()).setBitmap(null);
			pic.setImageBitmap(bmp);
		} else {
			// On IOException the header simply stays without a picture.
			new Thread() {
				@Override
				public void run() {
					try {
						bmp = HttpConnect.cacheFile(img_url);
						handler.sendEmptyMessage(0);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		new Thread() {
			@Override
			public void run() {
				try {
					result = HttpConnect.httpPost(url, post);
					
					if (Verify.isEmptyString(result))
						handler.sendEmptyMessage(3);
					else {
						mData = JSONConvert.getList(result);
						if (mData == null)
							handler.sendEmptyMessage(3);
						else {
							// The adapter is built here but attached to the list only by code 1 on
							// the main thread.
							listItemAdapter = new SimpleAdapter(
									MS_Comments.this, mData,
									R.layout.com_list_item, new String[] {
											"user_img", "comment_author",
											"comment_content" }, new int[] {
											R.id.img_comuser,
											R.id.txt_comuser, R.id.txt_comments });
							// Sent before avatars load so text rows show first; each avatar then
							// triggers a code 2 redraw.
							handler.sendEmptyMessage(1);
							for (int i = 0; i < mData.size(); i++) {
								// A failed avatar is logged and skipped, leaving that row without
								// an image.
								try {
									String imgurl = mData.get(i).get("img_url")
											.toString();
									Bitmap bmp = HttpConnect.imgGet(imgurl);
									mData.get(i).put("user_img", bmp);
									handler.sendEmptyMessage(2);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * A header naming replyTo sends the text after the colon as a reply. A header naming someone
	 * else takes the comment_id of that author's first row in mData. No header sends a plain
	 * comment. Empty text, whether whole or after the colon, shows the default alert, and an
	 * unknown name shows its own message.
	 */
	private void sendComment() {
		boolean isFind, ready = false;
		String re_to, re_content, msg = getString(R.string.empty_comment_alert);
		
		comment = commentArea.getText().toString();
		matcher = pattern.matcher(comment);
		isFind = matcher.find();
		if (isFind) {
			re_to = matcher.group(1);
			re_content = matcher.group(2);
			if (!Verify.isEmptyString(re_content)) {
				// Reached when the header was typed or edited by hand rather than set by a row
				// tap.
				if (!re_to.equals(replyTo)) {
					// Before the comments have loaded there is nobody to reply to.
					for (int i=0; mData != null && i<mData.size(); i++) {
						if (re_to.equals(mData.get(i).get("comment_author"))) {
							ready = true;
							replyTo = re_to;
							comment_id = mData.get(i).get("comment_id").toString();
							comment = re_content;
							break;
						}
					}
					if (!ready) {
						replyTo = null;
						msg = "没有可以回复的用户" + "\"" + re_to + "\"" + "，请检查";
					}
				} else {
					ready = true;
					comment = re_content;
				}
			}
		} else {
			// No header means a plain comment, so any earlier reply target is dropped.
			replyTo = null;
			if (!Verify.isEmptyString(comment)) ready = true;
		}
		// The reply flag follows replyTo; comment_id is passed either way.
		if (ready)
			messenger.sendComment(pin_id, comment, (replyTo == null) ? false : true, comment_id, this);
		else {
			showToast(msg);
		}
	}

	@Override
	public void onSucceed() {
		// Adds the sent text, header stripped, with the user's own name and avatar so the list
		// updates without refetching.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("comment_author", myName);
		map.put("comment_content", comment);
		map.put("user_img", myAvatar);
		// Without a loaded list (none came, or it failed) there is no list to put it in.
		if (listItemAdapter != null) {
			mData.add(0, map);
			listItemAdapter.notifyDataSetChanged();
		}
		// Clears the reply target and the input; comment_id is left as it was.
		replyTo = null;
		commentArea.setText("");
	}

	/**
	 * Nothing is done on failure, so the typed text stays in the input.
	 */
	@Override
	public void onFail() {
		
	}

}
