/*
 * Sends social actions to the server: following users and boards, liking pins, and editing or
 * creating boards. Each method builds a fresh map of POST fields. It passes that map, a relative
 * endpoint and the caller's dealer to the inherited connectTask, so the server response goes to
 * that dealer. The three toggle methods pick the do or undo endpoint from their boolean, and each
 * sends MS.userId as it is at call time.
 */
package ssyx.MiShang.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ssyx.MiShang.MS;
import ssyx.MiShang.net.BaseConnectTaskManager;

public class InteractManager extends BaseConnectTaskManager {

private static final String
		follow_user_url = "follow_user/",
		unfollow_user_url = "unfollow_user/",
		follow_board_url = "follow_board/",
		unfollow_board_url = "cancel_follow_board/",
		like_pin_url = "like_pin/",
		unlike_pin_url = "cancel_like_pin/",
		edit_board_url = "edit_board/",
		create_board_url = "create_board/";
	
	public InteractManager(Context context) {
		super(context);
	}
	
	public void followUser(String target_user_id, boolean state, ConnectInfoDealer dealer) {
		Map<String, String> post = new HashMap<String, String>();
		post.put("user_id", MS.userId);
		post.put("target_user_id", target_user_id);
		connectTask(state? follow_user_url : unfollow_user_url, post, dealer);
	}
	
	public void followBoard(String board_id, boolean state, ConnectInfoDealer dealer) {
		Map<String, String> post = new HashMap<String, String>();
		post.put("user_id", MS.userId);
		post.put("board_id", board_id);
		connectTask(state ? follow_board_url : unfollow_board_url, post, dealer);
	}
	
	public void like(String pin_id, boolean state, ConnectInfoDealer dealer) {
		Map<String, String> post = new HashMap<String, String>();
		post.put("user_id", MS.userId);
		post.put("pin_id", pin_id);
		connectTask(state ? like_pin_url : unlike_pin_url, post, dealer);
	}
	
	public void editBoard(String board_id, String board_name, ConnectInfoDealer dealer) {
		Map<String, String> post = new HashMap<String, String>();
		post.put("board_id", board_id);
		post.put("board_name", board_name);
		// Unlike the other methods, no user_id field is sent here, and the extra true argument
		// selects the four-argument connectTask overload.
		connectTask(edit_board_url, post, dealer, true);
	}
	
	public void createBoard(String board_name, ConnectInfoDealer dealer) {
		Map<String, String> post = new HashMap<String, String>();
		post.put("user_id", MS.userId);
		// The board name goes under the key name here, while editBoard sends it as board_name.
		post.put("name", board_name);
		connectTask(create_board_url, post, dealer, true);
	}
}
