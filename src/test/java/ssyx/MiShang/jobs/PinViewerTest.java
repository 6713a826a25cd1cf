/*
 * Drives the pin viewer screen, ItemDetail, end to end through the host harness and checks both
 * what the screen shows and what the server calls return afterwards. setUp creates three accounts
 * and nine pins on bob's first board. openFromBoard signs a user in, opens that board and taps its
 * first tile, which is the viewer's entry path for most tests. Loading happens off the main
 * thread, so checks poll with host.await rather than asserting at once. host.holdServer returns a
 * latch that keeps server answers back until it is counted down, which lets a test act on the
 * screen before its data arrives.
 */
package ssyx.MiShang.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.umeng.api.sns.UMSnsService;

import ssyx.MiShang.DeviceWallpaper;
import ssyx.MiShang.Host;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.Board;
import ssyx.MiShang.UI.ItemDetail;
import ssyx.MiShang.UI.MS_Comments;
import ssyx.MiShang.UI.Repin;
import ssyx.MiShang.UI.Search;
import ssyx.MiShang.util.SDCard;
import ssyx.MiShang.widget.FlipView;
import ssyx.MiShang.widget.GalleryView;
import ssyx.MiShang.widget.PuzzleView;

/** Jobs 28-35: the pin viewer and everything done from it. */
@RunWith(RobolectricTestRunner.class)
public class PinViewerTest extends JobTest {
	/**
	 * Account ids from host.account and bob's first board id. setUp fills them again before every
	 * test, so no test sees another's data.
	 */
	private String alice, bob, bobBoard, carol;
	/**
	 * Pin ids in creation order. pins[8] is created last and is the pin the viewer opens on, as
	 * the first checks after opening read its text.
	 */
	private final String[] pins = new String[9];

	@Before
	public void setUp() throws Exception {
		alice = host.account("alice@example.com", "alice", "secret1");
		bob = host.account("bob@example.com", "bob", "secret2");
		carol = host.account("carol@example.com", "carol", "secret3");
		bobBoard = host.firstBoard(bob);
		// Only the last pin carries the bracketed tag "[微笑]", which the viewer must draw as one
		// ImageSpan. Nine pins are more than the board's first page, so the gallery has a next
		// page to load.
		for (int i = 0; i < 9; i++) pins[i] = host.pin(bob, bobBoard, i == 8 ? "窗外 [微笑]" : "pin " + i);
		// The sent list is read through the class rather than an instance and is shared by every
		// test, so it is emptied here. Checks such as "exactly one share was sent" then count only
		// this test's shares.
		UMSnsService.sent.clear();
	}

	/**
	 * Reads a TextView's current text as a plain String, dropping any spans.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Signs in and opens the newest pin of bob's board from the board, as a user does. */
	private ItemDetail openFromBoard(String id, String email, String pwd, String name) throws Exception {
		host.home(id, email, pwd, name);
		Board board = host.launch(Board.class, new Intent().putExtra("board_id", bobBoard));
		// Waits until the first tile exists and has a click listener. A tap made before the
		// listener is attached starts nothing, and host.next() would then find no viewer.
		assertTrue(host.await(() -> ((FlipView) board.findViewById(R.id.bg)).getCurrentView() != null
				&& ((FlipView) board.findViewById(R.id.bg)).getCurrentView().findViewById(R.id.p1).hasOnClickListeners()));
		host.tap(((FlipView) board.findViewById(R.id.bg)).getCurrentView().findViewById(R.id.p1));
		// host.next() hands over the activity that the tap started.
		ItemDetail detail = (ItemDetail) host.next();
		// The pinner line starting with "bob" shows that the pin's details have arrived. Callers
		// rely on this before they read counts or press buttons.
		assertTrue(host.await(() -> text(detail, R.id.pinner).startsWith("bob")));
		return detail;
	}

	/**
	 * Alice is not the pinner, so the like and repin actions are open to her.
	 */
	private ItemDetail openAsAlice() throws Exception {
		return openFromBoard(alice, "alice@example.com", "secret1", "alice");
	}

	@Test
	public void theViewerShowsThePinSwipesPagesOnAndShowsAndHidesItsBars() throws Exception {
		ItemDetail detail = openAsAlice();
		// A fresh pin shows the default board name and zero likes and zero repins.
		assertEquals("默认图集", text(detail, R.id.boardname));
		assertEquals("0 喜欢", text(detail, R.id.likeNum));
		assertEquals("0 收集", text(detail, R.id.pinNum));
		CharSequence desc = ((TextView) detail.findViewById(R.id.desc)).getText();
		assertEquals("窗外 [微笑]", desc.toString());
		// The text keeps the raw "[微笑]" characters while one ImageSpan covers the tag.
		assertEquals(1, ((Spanned) desc).getSpans(0, desc.length(), ImageSpan.class).length);
		GalleryView gallery = (GalleryView) detail.findViewById(R.id.imgGal);
		// A negative swipe moves on to the next older pin, pins[7]. The positive swipe afterwards
		// comes back to pins[8].
		host.swipe(gallery, -200);
		assertTrue(host.await(() -> "pin 7".equals(text(detail, R.id.desc))));
		host.swipe(gallery, 200);
		assertTrue(host.await(() -> "窗外 [微笑]".equals(text(detail, R.id.desc))));
		// The last pin of the page loads the board's next page
		gallery.setSelection(6);
		Host.workersOnly(1000);
		assertTrue(host.await(() -> gallery.getAdapter().getCount() == 9));
		// The gallery rebuilds its views twice before a draw (a picture, then a page, arrives): nothing stops drawing
		((android.widget.BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
		((android.widget.BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
		gallery.getViewTreeObserver().dispatchOnPreDraw();
		// dispatchOnPreDraw returns true when a listener cancels the draw. Two rebuilds in a row
		// must therefore leave no listener still holding the draw back.
		assertFalse(gallery.getViewTreeObserver().dispatchOnPreDraw());
		// A tap or MENU shows and hides the bars
		View bar = detail.findViewById(R.id.bottombar);
		// The bars start hidden. A touch on the gallery shows them, and MENU hides them again.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		host.touch(gallery);
		assertEquals(View.VISIBLE, bar.getVisibility());
		detail.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as the device does
	public void aPinIsLikedAndUnlikedButNotByItsPinner() throws Exception {
		ItemDetail detail = openAsAlice();
		View like = detail.findViewById(R.id.btn_like);
		assertTrue(like.isEnabled());
		like.performClick();
		// Waiting for the button to be enabled again, not only for the count, makes sure the like
		// request has finished before the next click.
		assertTrue(host.await(() -> "1 喜欢".equals(text(detail, R.id.likeNum)) && like.isEnabled()));
		// Native text measuring checks that "1 喜欢" fits on one line, as it would on a device.
		assertTrue(host.await(() -> ((TextView) detail.findViewById(R.id.likeNum)).getLineCount() == 1));
		assertEquals(1, ((List<?>) host.call("user_likes", null, "user_id", alice)).size());
		// Back on it after another pin, the like goes on from its own state and count
		GalleryView gallery = (GalleryView) detail.findViewById(R.id.imgGal);
		host.swipe(gallery, -200);
		assertTrue(host.await(() -> "pin 7".equals(text(detail, R.id.desc))));
		host.swipe(gallery, 200);
		// After the swipe away and back, pins[8] still shows "1 喜欢". The viewer keeps each pin's
		// like state and count instead of starting again from zero.
		assertTrue(host.await(() -> "窗外 [微笑]".equals(text(detail, R.id.desc)) && "1 喜欢".equals(text(detail, R.id.likeNum))));
		host.tap(detail.findViewById(R.id.btn_pin));
		// getNextStartedActivity only takes the queued Intent, so the Repin screen is never
		// created here. The check is just that the pin's text goes with the Intent as "desc".
		assertEquals("窗外 [微笑]", shadowOf(host.app).getNextStartedActivity().getStringExtra("desc"));
		// This click unlikes, because the kept state says liked. The count goes from 1 to 0 and
		// the server list becomes empty.
		like.performClick();
		assertTrue(host.await(() -> "0 喜欢".equals(text(detail, R.id.likeNum)) && like.isEnabled()));
		assertEquals(0, ((List<?>) host.call("user_likes", null, "user_id", alice)).size());
		ItemDetail own = openFromBoard(bob, "bob@example.com", "secret2", "bob");
		// Bob is the pinner of his own pin, so his like button stays disabled.
		assertTrue(host.await(() -> !own.findViewById(R.id.btn_like).isEnabled()));
	}

	@Test
	public void aRepinGoesIntoAChosenBoardWithItsTextAndToTheTickedShareService() throws Exception {
		ItemDetail detail = openAsAlice();
		// The tap is repeated until an activity is queued, because the repin button may not
		// respond until the pin's details have loaded.
		assertTrue(host.await(() -> {
			host.tap(detail.findViewById(R.id.btn_pin));
			return host.peek() != null;
		}));
		Repin repin = (Repin) host.next();
		EditText text = (EditText) repin.findViewById(R.id.comments);
		assertEquals("窗外 [微笑]", text.getText().toString());
		android.widget.Spinner boards = (android.widget.Spinner) repin.findViewById(R.id.mypinner);
		// Two entries for alice, who has one board. In the publish tests the extra entry is the
		// create-board item.
		assertTrue(host.await(() -> boards.getAdapter() != null && boards.getAdapter().getCount() == 2));
		text.setText("好看的窗外");
		CheckBox sina = (CheckBox) repin.findViewById(R.id.syc_opt1);
		sina.performClick();
		assertTrue(sina.isChecked());
		host.tap(repin.findViewById(R.id.btn_ok));
		assertTrue(host.await(repin::isFinishing));
		Map<String, Object> board = host.call("board", null, "board_id", host.firstBoard(alice));
		List<?> in = (List<?>) board.get("pins");
		assertEquals(1, in.size());
		Map<String, Object> repinned = host.call("pin_detail", null, "pin_id", (String) ((Map<?, ?>) in.get(0)).get("pin_id"));
		assertEquals("好看的窗外", repinned.get("desc"));
		// The share carries the edited text, not the pin's own text, followed by a link ending in
		// the pin's id.
		assertTrue(UMSnsService.sent.contains("SINA: 好看的窗外 http://www.pinshare.example/pin/" + pins[8]));
	}

	@Test
	public void commentsAreListedPostedAndRepliedToButNotToOneself() throws Exception {
		// Carol's comment is made on the server before alice opens the viewer, so it is already
		// there to be listed and replied to.
		host.call("send_comment", null, "user_id", carol, "pin_id", pins[8], "content", "真美");
		ItemDetail detail = openAsAlice();
		assertTrue(host.await(() -> {
			host.tap(detail.findViewById(R.id.btn_comment));
			return host.peek() != null;
		}));
		// The hold is set before the comments screen is taken over, so its first load of comments
		// waits on the latch.
		java.util.concurrent.CountDownLatch slow = host.holdServer(5000);
		MS_Comments comments = (MS_Comments) host.next();
		ListView list = (ListView) comments.findViewById(android.R.id.list);
		EditText box = (EditText) comments.findViewById(R.id.edt_myComment);
		// Before the comments have come there is nobody to reply to
		box.setText("回复carol:谢谢");
		host.tap(comments.findViewById(R.id.submit_myComment));
		// The reply prefix names carol, but no comments have loaded yet, so the screen has nobody
		// to match the name to and refuses to post.
		assertTrue(ShadowToast.showedToast("没有可以回复的用户\"carol\"，请检查"));
		box.setText("");
		slow.countDown();
		// The list holds one row more than the server has comments: two rows for carol's single
		// comment, and three rows after alice posts.
		assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		host.tap(comments.findViewById(R.id.submit_myComment));
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.empty_comment_alert))));
		// Row 1 is carol's comment. Clicking it fills the box with the reply prefix "回复carol:".
		list.performItemClick(null, 1, 1);
		assertEquals("回复carol:", box.getText().toString());
		box.append("谢谢");
		host.tap(comments.findViewById(R.id.submit_myComment));
		assertTrue(host.await(() -> ((List<?>) host.call("get_comment", null, "pin_id", pins[8])).size() == 2));
		assertTrue(host.await(() -> list.getAdapter().getCount() == 3));
		List<Map<String, Object>> notes = host.call("get_allact", null, "user_id", carol);
		assertEquals(8, notes.get(0).get("notification_type"));
		// Row 1 is now alice's own new comment, which shows that new comments go in at the top.
		// Replying to it is refused.
		list.performItemClick(null, 1, 1);
		assertTrue(host.await(() -> ShadowToast.showedToast("不能回复自己")));
	}

	@Test
	public void aPinWhosePictureIsStillComingIsRepinnedAndCommentedButSetsNoWallpaper() throws Exception {
		ItemDetail detail = openAsAlice();
		GalleryView gallery = (GalleryView) detail.findViewById(R.id.imgGal);
		// The server is held, so the picture of the pin selected next cannot arrive during this
		// test.
		java.util.concurrent.CountDownLatch slow = host.holdServer(5000);
		gallery.setSelection(1);
		host.tap(detail.findViewById(R.id.btn_pin));
		// Repin and comment still start, using only the pin's text and id.
		assertEquals(".UI.Repin", shadowOf(host.app).getNextStartedActivity().getComponent().getShortClassName());
		host.tap(detail.findViewById(R.id.btn_comment));
		assertEquals(".UI.MS_Comments", shadowOf(host.app).getNextStartedActivity().getComponent().getShortClassName());
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getSelectedView(), 1, 1);
		// The neutral button of the long-press dialog sets the wallpaper, as the next test shows.
		// With no picture loaded, no bitmap is handed over.
		host.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertNull(DeviceWallpaper.bitmap);
		// The latch is released so that the held server answers do not stay blocked after the
		// test.
		slow.countDown();
	}

	@Test
	public void aPinIsSharedSavedSetAsWallpaperAndTheViewerRotationIsRemembered() throws Exception {
		ItemDetail detail = openAsAlice();
		// Gives the picture time to load, which the save and wallpaper steps below need.
		host.settle(400);
		host.tap(detail.findViewById(R.id.btn_share));
		// Item 1 of the share menu sends one share with the "RENR: " prefix, and the text contains
		// the pin's id.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(1, UMSnsService.sent.size());
		assertTrue(UMSnsService.sent.get(0).startsWith("RENR: "));
		assertTrue(UMSnsService.sent.get(0).contains("pin_id=" + pins[8]));
		// Saved to the SD card's Download folder, and the gallery is told
		host.tap(detail.findViewById(R.id.savepic));
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.save_img_success))));
		// The Download folder starts empty, so the single file found is the one just saved.
		File[] saved = new File(SDCard.getDownloadPath()).listFiles();
		assertEquals(1, saved.length);
		Intent scan = shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
		// The media scanner broadcast must name the saved file's path, so that the system gallery
		// indexes it.
		assertEquals(saved[0].getPath(), scan.getData().getPath());
		// The long press
		GalleryView gallery = (GalleryView) detail.findViewById(R.id.imgGal);
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getSelectedView(), 0, 0);
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		host.click(options, DialogInterface.BUTTON_NEUTRAL);
		assertNotNull(DeviceWallpaper.bitmap);
		// The positive button switches the viewer to sensor rotation and stores "ScreenState" in
		// the "session" preferences.
		host.click(options, DialogInterface.BUTTON_POSITIVE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, detail.getRequestedOrientation());
		assertTrue(host.app.getSharedPreferences("session", 0).getBoolean("ScreenState", false));
		ItemDetail again = openAsAlice();
		// A newly opened viewer reads that preference and starts in sensor rotation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, again.getRequestedOrientation());
	}

	@Test
	public void theViewerOpensThePinsBoardOrPinnerAndSaysWhenItIsOnesOwn() throws Exception {
		host.home(alice, "alice@example.com", "secret1", "alice");
		// Reaching the viewer from a search result, not from the board, shows that the board and
		// pinner links work from any entry path.
		Search search = host.launch(Search.class, new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "窗外"));
		PuzzleView found = (PuzzleView) search.findViewById(R.id.scroll);
		// Search tiles are tagged with their pin id, so the tile for pins[8] can be found and
		// tapped.
		assertTrue(host.await(() -> found.findViewWithTag(pins[8]) != null));
		host.tap(found.findViewWithTag(pins[8]));
		ItemDetail detail = (ItemDetail) host.next();
		assertTrue(host.await(() -> text(detail, R.id.pinner).startsWith("bob")));
		host.tap(detail.findViewById(R.id.toboard));
		Intent board = shadowOf(host.app).getNextStartedActivity();
		assertEquals(bobBoard, board.getStringExtra("board_id"));
		host.tap(detail.findViewById(R.id.userinfo));
		Intent pinner = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.ThisUser", pinner.getComponent().getShortClassName());
		assertEquals(bob, pinner.getStringExtra("user_id"));
		ItemDetail own = openFromBoard(bob, "bob@example.com", "secret2", "bob");
		host.tap(own.findViewById(R.id.userinfo));
		// Tapping your own name shows a toast and stays on the viewer instead of opening a
		// profile.
		assertTrue(host.await(() -> ShadowToast.showedToast("点到自己了")));
		assertFalse(own.isFinishing());
	}
}
