/*
 * Drives the profile screens: MyHome, ThisUser for another user, and FollowOrFans. Each test sets
 * up likes, follows and pins through host.call and then checks what the screens show and what the
 * server records after a tap. MyHome and ThisUser hold their boards, pictures and likes lists in
 * embedded tab activities. tab fetches those tab activities by tag, and tabCount reads the count
 * labels in the tab bar.
 */
package ssyx.MiShang.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ssyx.MiShang.HomePage;
import ssyx.MiShang.Host;
import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.FollowOrFans;
import ssyx.MiShang.UI.MyHome;
import ssyx.MiShang.UI.MyPins;
import ssyx.MiShang.UI.PinView;
import ssyx.MiShang.UI.ThisUser;
import ssyx.MiShang.UI.ToLogReg;
import ssyx.MiShang.UI.UserBoards;
import ssyx.MiShang.widget.AutoRefreshListView;
import ssyx.MiShang.widget.PuzzleView;

/** Jobs 39-42: profiles, a user's boards, pictures and likes, follows and fans. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends JobTest {
	/**
	 * Account ids and each account's first board, filled again before every test.
	 */
	private String alice, bob, carol, aliceBoard, bobBoard;

	@Before
	public void setUp() throws Exception {
		alice = host.account("alice@example.com", "alice", "secret1");
		bob = host.account("bob@example.com", "bob", "secret2");
		carol = host.account("carol@example.com", "carol", "secret3");
		aliceBoard = host.firstBoard(alice);
		bobBoard = host.firstBoard(bob);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the count label, which is the first child of the tab's indicator view. Tab 0 counts
	 * boards, tab 1 pictures and tab 2 likes.
	 */
	private static String tabCount(TabActivity a, int tab) {
		TabWidget tabs = a.getTabWidget();
		return ((TextView) ((LinearLayout) tabs.getChildTabViewAt(tab)).getChildAt(0)).getText().toString();
	}

	/**
	 * Tag "tab1" is tab index 0, "tab2" is 1 and "tab3" is 2. An embedded activity can be read
	 * only after its tab has been opened, which is why the tests switch tabs first.
	 */
	private static Activity tab(TabActivity a, String tag) {
		return a.getLocalActivityManager().getActivity(tag);
	}

	@Test
	public void myHomeShowsTheUserAndTheirBoardsPicturesAndLikesAndItsEntries() throws Exception {
		String mine = host.pin(alice, aliceBoard, "mine");
		String bobs = host.pin(bob, bobBoard, "bobs");
		host.call("like_pin", null, "user_id", alice, "pin_id", bobs);
		host.call("follow_user", null, "user_id", alice, "target_user_id", bob);
		// Alice follows bob and carol follows alice, so both her follow count and her fan count
		// are 1. With one pin of her own and one like, each tab count is also 1.
		host.call("follow_user", null, "user_id", carol, "target_user_id", alice);
		HomePage home = host.home(alice, "alice@example.com", "secret1", "alice");
		host.tap(home.findViewById(R.id.edit));
		MyHome profile = (MyHome) host.next();
		// Polls the name and the fan count together, because the profile fills them from one
		// answer that arrives after the screen opens.
		assertTrue(host.await(() -> "alice".equals(text(profile, R.id.userName)) && "1".equals(text(profile, R.id.fancount))));
		assertEquals("1", text(profile, R.id.followcount));
		assertEquals("1", tabCount(profile, 0));
		assertEquals("1", tabCount(profile, 1));
		assertEquals("1", tabCount(profile, 2));
		AutoRefreshListView boards = (AutoRefreshListView) tab(profile, "tab1").findViewById(R.id.boardlist);
		assertTrue(host.await(() -> boards.getDataSet() != null && boards.getDataSet().size() == 1));
		// Switching tabs creates that tab's activity, which then loads its own pictures.
		profile.getTabHost().setCurrentTab(1);
		PuzzleView pictures = (PuzzleView) tab(profile, "tab2").findViewById(R.id.hotpuzzle);
		assertTrue(host.await(() -> pictures.findViewWithTag(mine) != null));
		profile.getTabHost().setCurrentTab(2);
		PuzzleView likes = (PuzzleView) tab(profile, "tab3").findViewById(R.id.hotpuzzle);
		assertTrue(host.await(() -> likes.findViewWithTag(bobs) != null));
		host.tap(profile.findViewById(R.id.friendbar));
		Intent friends = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.FollowOrFans", friends.getComponent().getShortClassName());
		assertEquals(alice, friends.getStringExtra("userId"));
		host.tap(profile.findViewById(R.id.headr));
		assertEquals(".UI.EditOption", shadowOf(host.app).getNextStartedActivity().getComponent().getShortClassName());
		host.tap(profile.findViewById(R.id.userpub));
		AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, source.getListView().getAdapter().getCount());
		// A photo from the camera goes to publishing
		shadowOf(source).clickOnItem(1);
		android.net.Uri photo = host.shoot(profile);
		assertNotNull(photo);
		Intent publish = shadowOf(host.app).getNextStartedActivity();
		// Started activities are taken off the queue in the order they started. Intents queued
		// before the publish screen, such as the camera's, are skipped until MS_Photo_Pub is
		// found.
		while (!".MS_Photo_Pub".equals(publish.getComponent().getShortClassName())) {
			publish = shadowOf(host.app).getNextStartedActivity();
		}
		assertEquals(photo, publish.getExtras().get("uri"));
	}

	@Test
	public void aPictureIsDeletedAfterALongPressAndItsConfirmation() throws Exception {
		String keep = host.pin(alice, aliceBoard, "keep");
		String gone = host.pin(alice, aliceBoard, "gone");
		host.home(alice, "alice@example.com", "secret1", "alice");
		MyHome profile = host.launch(MyHome.class, new Intent());
		profile.getTabHost().setCurrentTab(1);
		MyPins pins = (MyPins) tab(profile, "tab2");
		PuzzleView wall = (PuzzleView) pins.findViewById(R.id.hotpuzzle);
		assertTrue(host.await(() -> wall.findViewWithTag(gone) != null && wall.findViewWithTag(keep) != null));
		// A long press opens a menu whose item 0 leads to a confirmation. The short settles let
		// each dialog be shown before the next one is read.
		wall.findViewWithTag(gone).performLongClick();
		host.settle(50);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		host.settle(50);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("删除", shadowOf(confirm).getTitle().toString());
		// The confirmation shows a preview of the picture to be deleted.
		assertNotNull(((ImageView) confirm.findViewById(R.id.reviewimg)).getDrawable());
		host.click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.await(() -> wall.findViewWithTag(gone) == null));
		assertTrue(host.await(() -> ((List<?>) host.call("user_pins", null, "user_id", alice)).size() == 1));
		// Only the confirmed picture leaves both the wall and the server; the other stays.
		assertTrue(wall.findViewWithTag(keep) != null);
	}

	@Test
	public void anotherUsersProfileFollowsSaysHiAndOpensAMessage() throws Exception {
		host.pin(bob, bobBoard, "bobs");
		// A guest is sent to the gate
		ThisUser asGuest = host.launch(ThisUser.class, new Intent().putExtra("user_id", bob));
		ToggleButton guestFollow = (ToggleButton) asGuest.findViewById(R.id.followtoggle);
		assertTrue(host.await(() -> guestFollow.getVisibility() == View.VISIBLE));
		host.tap(guestFollow);
		assertEquals(ToLogReg.class, host.next().getClass());
		host.home(alice, "alice@example.com", "secret1", "alice");
		ThisUser other = host.launch(ThisUser.class, new Intent().putExtra("user_id", bob));
		ToggleButton follow = (ToggleButton) other.findViewById(R.id.followtoggle);
		assertTrue(host.await(() -> "bob".equals(text(other, R.id.userName)) && follow.getVisibility() == View.VISIBLE));
		assertFalse(follow.isChecked());
		// Tab 1 counts bob's pictures, and he has exactly one.
		assertEquals("1", tabCount(other, 1));
		host.tap(follow);
		// Waiting for the toggle to be enabled again marks the end of each request. The server's
		// hasfollowed flag then goes to true and back to false.
		assertTrue(host.await(follow::isEnabled));
		assertEquals(true, ((Map<?, ?>) host.call("user_info", null, "user_id", bob, "my_id", alice)).get("hasfollowed"));
		host.tap(follow);
		assertTrue(host.await(follow::isEnabled));
		assertEquals(false, ((Map<?, ?>) host.call("user_info", null, "user_id", bob, "my_id", alice)).get("hasfollowed"));
		host.tap(other.findViewById(R.id.hi));
		// "hi" sends a message whose text is the app's hi string to bob's thread.
		assertTrue(host.await(() -> ((List<?>) host.call("get_message_thread", null, "user_id", bob)).size() == 1));
		Map<?, ?> thread = (Map<?, ?>) ((List<?>) host.call("get_message_thread", null, "user_id", bob)).get(0);
		assertEquals(host.app.getString(R.string.hi), thread.get("message"));
		host.tap(other.findViewById(R.id.pmsgbar));
		Intent write = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.SendMessage", write.getComponent().getShortClassName());
		assertEquals(bob, write.getStringExtra("toId"));
		other.getTabHost().setCurrentTab(1);
		// The pictures tab is a PinView showing one tile, and the boards tab is a UserBoards.
		assertTrue(host.await(() -> tab(other, "tab2") instanceof PinView
				&& Host.tiles((PuzzleView) tab(other, "tab2").findViewById(R.id.hotpuzzle)) == 1));
		assertTrue(tab(other, "tab1") instanceof UserBoards);
	}

	@Test
	public void followsAndFansAreListedWithATogglePerRowAndOpenProfiles() throws Exception {
		host.call("follow_user", null, "user_id", alice, "target_user_id", bob);
		host.call("follow_user", null, "user_id", carol, "target_user_id", alice);
		host.home(alice, "alice@example.com", "secret1", "alice");
		// The screen takes the user and both counts from extras rather than fetching them first.
		FollowOrFans friends = host.launch(FollowOrFans.class, new Intent().putExtra("userId", alice)
				.putExtra("userName", "alice").putExtra("followCount", 1).putExtra("fanCount", 1));
		AutoRefreshListView follows = (AutoRefreshListView) friends.findViewById(R.id.fflist1);
		assertTrue(host.await(() -> follows.getDataSet().size() == 1 && follows.getChildCount() > 0));
		assertEquals("bob", follows.getDataSet().get(0).get("user_name"));
		friends.getTabHost().setCurrentTab(1);
		AutoRefreshListView fans = (AutoRefreshListView) friends.findViewById(R.id.fflist2);
		assertTrue(host.await(() -> fans.getDataSet().size() == 1 && fans.getChildCount() > 0));
		assertEquals("carol", fans.getDataSet().get(0).get("user_name"));
		// Each fan row has its own toggle, unchecked because alice does not follow carol yet.
		ToggleButton back = (ToggleButton) fans.getChildAt(0).findViewById(R.id.fffollow);
		assertFalse(back.isChecked());
		back.performClick();
		// The row's data uses the key "hasFollowed" while the server answer uses "hasfollowed".
		// The test checks both after the click.
		assertTrue(host.await(() -> Boolean.TRUE.equals(fans.getDataSet().get(0).get("hasFollowed"))));
		assertEquals(true, ((Map<?, ?>) host.call("user_info", null, "user_id", carol, "my_id", alice)).get("hasfollowed"));
		// A row click opens ThisUser for that row's user.
		fans.performItemClick(fans.getChildAt(0), 0, 0);
		Intent profile = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.ThisUser", profile.getComponent().getShortClassName());
		assertEquals(carol, profile.getStringExtra("user_id"));
	}
}
