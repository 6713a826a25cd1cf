/*
 * Drives the signed-in home screen through the shared Host. Each test seeds accounts, pins and
 * follows on the replacement server, then opens HomePage as alice. It then acts on views and
 * checks which activity started, what the feed holds, or which toasts and dialogs appeared. Server
 * work finishes asynchronously, so checks poll with host.await instead of waiting a fixed time.
 * The helpers identify the flipper's page by the id of its shown view, and reach the following
 * feed by one right-arrow tap from the first page.
 */
package ssyx.MiShang.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ssyx.MiShang.HomePage;
import ssyx.MiShang.Host;
import ssyx.MiShang.MS;
import ssyx.MiShang.MS_Photo_Pub;
import ssyx.MiShang.MS_Splash;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.ClassDetail;
import ssyx.MiShang.UI.EditDetail;
import ssyx.MiShang.UI.ItemDetail;
import ssyx.MiShang.UI.MS_Message;
import ssyx.MiShang.widget.GalleryView;
import ssyx.MiShang.widget.PullDownRefreshListView;
import ssyx.MiShang.widget.myGallery;
import ssyx.MiShang.widget.myViewFlipper;

/** Jobs 12, 13 and 15-21: the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends JobTest {
	private String alice, bob, bobBoard;

	@Before
	public void setUp() throws Exception {
		// alice is the signed-in viewer throughout; bob's first board receives the pins she sees
		// once she follows him.
		alice = host.account("alice@example.com", "alice", "secret1");
		bob = host.account("bob@example.com", "bob", "secret2");
		bobBoard = host.firstBoard(bob);
	}

	/**
	 * Opens HomePage signed in as alice with the credentials her account was created with.
	 */
	private HomePage home() throws Exception {
		return host.home(alice, "alice@example.com", "secret1", "alice");
	}

	/**
	 * Returns the shown child's view id, which the tests compare with 0, 1 and 2, so the flipper's
	 * three pages carry those ids.
	 */
	private static int page(HomePage home) {
		return ((myViewFlipper) home.findViewById(R.id.vf)).getCurrentView().getId();
	}

	/**
	 * Takes and consumes the next activity the application started and gives its class name
	 * relative to the package, such as .UI.Search.
	 */
	private String nextActivity() {
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		return intent.getComponent().getShortClassName();
	}

	/**
	 * Moves one page right with the arrow and casts the page now shown, so it must be called while
	 * page 0 is showing for the result to be the feed.
	 */
	private PullDownRefreshListView following(HomePage home) throws Exception {
		host.tap(home.findViewById(R.id.pr));
		PullDownRefreshListView feed = (PullDownRefreshListView) ((myViewFlipper) home.findViewById(R.id.vf)).getCurrentView();
		return feed;
	}

	@Test
	public void theNavStripArrowsAndFlingsMoveBetweenThePagesInStep() throws Exception {
		HomePage home = home();
		myGallery nav = (myGallery) home.findViewById(R.id.gal);
		// The first page shows at start, and once the strip has laid out its selected label it
		// takes the nav bar colour.
		assertEquals(0, page(home));
		assertTrue(host.await(() -> nav.getSelectedView() != null));
		assertEquals(home.getResources().getColor(R.color.nav_bar), ((TextView) nav.getSelectedView()).getCurrentTextColor());
		host.tap(home.findViewById(R.id.pr));
		assertEquals(1, page(home));
		assertEquals(32770, nav.getSelectedItemPosition());
		host.tap(home.findViewById(R.id.pl));
		assertEquals(0, page(home));
		myViewFlipper vf = (myViewFlipper) home.findViewById(R.id.vf);
		// A negative horizontal velocity moves forward one page and a positive one moves back.
		// From page 1, two back flings pass 0 and wrap to 2, so the three pages form a ring.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
		vf.onFling(e, e, -3000, 0);
		assertTrue(host.await(() -> page(home) == 1 && nav.getSelectedItemPosition() == 32770));
		vf.onFling(e, e, 3000, 0);
		vf.onFling(e, e, 3000, 0);
		// After the ring has wrapped, the strip position is checked only modulo 3 against the
		// page.
		assertTrue(host.await(() -> page(home) == 2 && nav.getSelectedItemPosition() % 3 == 2));
		// Selecting the next strip label drives the flipper as well; from page 2 that wraps to 0.
		nav.setSelection(nav.getSelectedItemPosition() + 1);
		assertTrue(host.await(() -> page(home) == 0));
		// A finger's swipe where nothing on the page takes the touch (the categories' top edge)
		host.tap(home.findViewById(R.id.pl));
		assertEquals(2, page(home));
		int[] at = new int[2];
		vf.getLocationInWindow(at);
		// A 240-pixel leftward swipe just below the flipper's top goes forward from page 2,
		// wrapping to 0.
		host.swipe(home.getWindow().getDecorView(), -240, at[1] + 2);
		assertTrue(host.await(() -> page(home) == 0));
	}

	@Test
	public void theSixHomeCellsOpenTheirScreens() throws Exception {
		HomePage home = home();
		GridView grid = (GridView) home.findViewById(R.id.ClassGridView);
		// Cell i must start screens[i]. A non-negative extras[i] is the int extra it must carry,
		// read as category for the first two cells and type for the rest. The -5 default makes a
		// missing extra fail; entries of -1 check only the screen.
		String[] screens = { ".UI.ClassDetail", ".UI.ClassDetail", ".UI.HotBoards", ".UI.Reds", ".UI.HotBoards", ".UI.Nearby" };
		int[] extras = { 18, 17, 0, -1, 1, -1 };
		for (int i = 0; i < 6; i++) {
			grid.performItemClick(grid.getChildAt(i), i, i);
			Intent intent = shadowOf(host.app).getNextStartedActivity();
			assertEquals(screens[i], intent.getComponent().getShortClassName());
			if (extras[i] >= 0) assertEquals(extras[i], intent.getIntExtra(i < 2 ? "category" : "type", -5));
		}
	}

	@Test
	public void theFollowingFeedShowsNewerOnPullAndOlderAtTheEndAndMarksUpdates() throws Exception {
		// 22 pins by a followed user exceed one page: the feed loads 20, newest first, so row 0 is
		// old 21.
		for (int i = 0; i < 22; i++) host.pin(bob, bobBoard, "old " + i);
		host.call("follow_user", null, "user_id", alice, "target_user_id", bob);
		HomePage home = home();
		PullDownRefreshListView feed = following(home);
		assertTrue(host.await(() -> feed.getDataSet() != null && feed.getDataSet().size() == 20));
		// rows is the list the feed holds, so the later checks on it rely on the feed updating
		// that same list in place.
		List<Map<String, Object>> rows = feed.getDataSet();
		assertEquals("old 21", rows.get(0).get("desc"));
		String newest = host.pin(bob, bobBoard, "new one");
		// Pulling the feed down 300 pixels refreshes it: the one newer pin goes on top, making 21
		// rows, and a toast reports one new item.
		host.drag(feed, 300);
		Host.workersOnly(1000);
		Host.layoutNow(feed); // the list is told of the new rows before any layout sees them
		assertTrue(host.await(() -> rows.size() == 21 && "new one".equals(rows.get(0).get("desc"))));
		assertTrue(ShadowToast.showedToast("刷新完毕,1条新内容"));
		// The end of the list loads the older pins after the oldest shown
		feed.setSelection(feed.getCount() - 1);
		// Scrolls to the end until the load-more footer, found by its to_load text, is laid out,
		// then clicks it. Each miss re-selects the last position and lets await try again.
		assertTrue(host.await(() -> {
			for (int i = 0; i < feed.getChildCount(); i++) {
				View v = feed.getChildAt(i);
				if (v instanceof TextView && host.app.getString(R.string.to_load).equals(((TextView) v).getText().toString())) {
					v.performClick();
					return true;
				}
			}
			feed.setSelection(feed.getCount() - 1);
			return false;
		}));
		// The two pins not yet shown, old 1 and old 0, are appended, so old 0 lands at index 22.
		assertTrue(host.await(() -> rows.size() == 23));
		assertEquals("old 0", rows.get(22).get("desc"));
		// The viewer opened at the oldest pin goes on after it, so it ends there with no repeats
		feed.setSelection(23);
		assertTrue(host.await(() -> feed.getLastVisiblePosition() >= 23));
		host.tap(feed.getChildAt(23 - feed.getFirstVisiblePosition()).findViewById(R.id.imgshow));
		ItemDetail viewer = (ItemDetail) host.next();
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.to_end))));
		// The viewer's gallery holds exactly the 23 pins the feed had, and it shows the to_end
		// toast when nothing follows old 0.
		assertEquals(23, ((GalleryView) viewer.findViewById(R.id.imgGal)).getAdapter().getCount());
		// The poller reports a newer pin by a followed user than the newest shown
		host.pin(bob, bobBoard, "newer still");
		// The app's last_pin value still names the newest pin the feed showed (new one), while the
		// server now holds a newer pin.
		assertEquals(newest, ((ssyx.MiShang.mishang) host.app).getTempValue("last_pin"));
		org.robolectric.Robolectric.buildService(ssyx.MiShang.service.NotificationService.class).create().bind(); // the next poll
		// After the poll, the nav strip's adapter reports new content.
		assertTrue(host.await(() -> ((ssyx.MiShang.adapter.NavAdapter) ((myGallery) home.findViewById(R.id.gal)).getAdapter()).hasNew()));
	}

	@Test
	public void aFeedRowOpensItsPinnerBoardAndPictureAndLikesAndRepins() throws Exception {
		// With only bob's single pin, the feed's one row is child 1 of the list once laid out.
		String pin = host.pin(bob, bobBoard, "cat");
		host.call("follow_user", null, "user_id", alice, "target_user_id", bob);
		HomePage home = home();
		PullDownRefreshListView feed = following(home);
		assertTrue(host.await(() -> feed.getDataSet() != null && feed.getDataSet().size() == 1 && feed.getChildCount() > 1));
		View row = feed.getChildAt(1);
		// The avatar opens bob's profile, the board name passes his board's id, and repin opens
		// the repin screen with the pin's id.
		host.tap(row.findViewById(R.id.User_Pic));
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.ThisUser", intent.getComponent().getShortClassName());
		assertEquals(bob, intent.getStringExtra("user_id"));
		host.tap(row.findViewById(R.id.boardname));
		intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(bobBoard, intent.getStringExtra("board_id"));
		host.tap(row.findViewById(R.id.repin));
		intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.Repin", intent.getComponent().getShortClassName());
		assertEquals(pin, intent.getStringExtra("pin_id"));
		// The like toggle is visible on another user's pin. Clicking it sets islike in the row map
		// and on the server, which is checked through pin_detail as alice.
		ToggleButton like = (ToggleButton) row.findViewById(R.id.like);
		assertEquals(View.VISIBLE, like.getVisibility());
		like.performClick();
		assertTrue(host.await(() -> Boolean.TRUE.equals(feed.getDataSet().get(0).get("islike"))));
		Map<String, Object> detail = host.call("pin_detail", null, "pin_id", pin, "user_id", alice);
		assertEquals(true, detail.get("islike"));
		// The picture opens ItemDetail on this pin, which shows its description.
		host.tap(row.findViewById(R.id.imgshow));
		ItemDetail shown = (ItemDetail) host.next();
		assertTrue(host.await(() -> "cat".equals(((TextView) shown.findViewById(R.id.desc)).getText().toString())));
		// The feed's only pin is its last: the next page has none
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.to_end))));
		assertEquals(1, ((GalleryView) shown.findViewById(R.id.imgGal)).getAdapter().getCount());
	}

	@Test
	public void categoriesOpenTheirClassAndTheSearchBoxOpensSearch() throws Exception {
		HomePage home = home();
		// From page 0 the left arrow wraps to page 2, the category list of 17 entries; clicking
		// position 3 passes 3 as the category extra.
		host.tap(home.findViewById(R.id.pl));
		assertEquals(2, page(home));
		ListView list = (ListView) home.findViewById(R.id.myclasslist);
		assertEquals(17, list.getAdapter().getCount());
		list.performItemClick(null, 3, 3);
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.ClassDetail", intent.getComponent().getShortClassName());
		assertEquals(3, intent.getIntExtra("category", -1));
		// The search box and its button both start the search screen.
		host.tap(home.findViewById(R.id.search));
		assertEquals(".UI.Search", nextActivity());
		host.tap(home.findViewById(R.id.search_btn));
		assertEquals(".UI.Search", nextActivity());
	}

	@Test
	public void theUnreadBadgeShowsThePollersCountAndOpensTheMessageCentre() throws Exception {
		// bob following alice gives her one unread notice for the poller to count.
		host.call("follow_user", null, "user_id", bob, "target_user_id", alice);
		// With a stored session the splash finishes by itself and the next activity is HomePage.
		host.storeSession(alice, "alice@example.com", "secret1", "alice", "");
		Activity splash = host.launch(MS_Splash.class, new Intent());
		assertTrue(host.await(splash::isFinishing));
		HomePage home = (HomePage) host.next();
		TextView count = (TextView) home.findViewById(R.id.txt_num);
		assertEquals(View.INVISIBLE, count.getVisibility()); // before the poller's first count
		host.follow();
		assertTrue(host.await(() -> count.getVisibility() == View.VISIBLE && "1".equals(count.getText().toString())));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same count is also posted as a single system notification.
		assertEquals(1, shadowOf(nm).size());
		// Opening the message centre from the badge hides the count again.
		host.tap(home.findViewById(R.id.msg_num));
		assertEquals(MS_Message.class, host.next().getClass());
		assertEquals(View.INVISIBLE, count.getVisibility());
	}

	@Test
	public void theHeadBarButtonAndMenuOfferAlbumOrCameraAndThePickOpensPublishing() throws Exception {
		HomePage home = home();
		// The head bar button shows a chooser whose item 0 asks for content with
		// ACTION_GET_CONTENT, expecting a result.
		host.tap(home.findViewById(R.id.selectpic));
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choose).clickOnItem(0);
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picture = Uri.parse("content://media/external/images/1");
		// Returning a picture leads to MS_Photo_Pub with the uri as an extra; other activities may
		// start first, so the loop skips past them.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		Intent publish = shadowOf(host.app).getNextStartedActivity();
		while (!publish.getComponent().getClassName().equals(MS_Photo_Pub.class.getName())) {
			publish = shadowOf(host.app).getNextStartedActivity();
		}
		assertEquals(picture, publish.getExtras().get("uri"));
		// Menu item FIRST+2 offers the same chooser. Its item 1 takes a photo, whose uri
		// host.shoot returns and which reaches publishing the same way.
		home.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Uri photo = host.shoot(home);
		assertNotNull(photo);
		publish = shadowOf(host.app).getNextStartedActivity();
		while (!publish.getComponent().getClassName().equals(MS_Photo_Pub.class.getName())) {
			publish = shadowOf(host.app).getNextStartedActivity();
		}
		assertEquals(photo, publish.getExtras().get("uri"));
	}

	@Test
	public void theOptionsMenuOpensItsScreensAndTheHeadBarScrollsTheListUp() throws Exception {
		// 15 pins fit within one feed page, so after loading the feed holds all of them.
		for (int i = 0; i < 15; i++) host.pin(bob, bobBoard, "pin " + i);
		host.call("follow_user", null, "user_id", alice, "target_user_id", bob);
		HomePage home = home();
		// Discards activities started while opening home, so nextActivity reads only those the
		// menu starts.
		shadowOf(host.app).clearNextStartedActivities();
		String[] screens = { ".UI.EditOption", ".UI.Help", ".UI.About" };
		for (int i = 0; i < 3; i++) {
			// Menu items FIRST+3 to FIRST+5 open the edit options, help and about screens, in that
			// order.
			home.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 3 + i));
			assertEquals(screens[i], nextActivity());
		}
		home.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1)); // before the feed was ever shown
		// The test only lets the early refresh's work settle before going on.
		host.settle(500);
		PullDownRefreshListView feed = following(home);
		assertTrue(host.await(() -> feed.getDataSet() != null && feed.getDataSet().size() == 15));
		String newest = host.pin(bob, bobBoard, "fresh");
		// The same menu refresh, once the feed is shown, puts the newest pin at row 0.
		home.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		Host.workersOnly(1000);
		assertTrue(host.await(() -> newest.equals(feed.getDataSet().get(0).get("pin_id"))));
		// With the list scrolled well down, a tap on the head bar brings it back near its top.
		feed.setSelection(12);
		assertTrue(host.await(() -> feed.getFirstVisiblePosition() > 2));
		host.tap(home.findViewById(R.id.headbar));
		assertTrue(host.await(() -> feed.getFirstVisiblePosition() <= 1));
	}

	@Test
	public void theFirstLaunchShowsTheGuideOnceThenTheProfilePromptAfterRegistering() throws Exception {
		host.storeSession(alice, "alice@example.com", "secret1", "alice", "");
		// Removing startGuid makes this count as a first launch, and MS.isRegister marks the
		// account as just registered. The stored session lets startApp land on HomePage.
		host.app.getSharedPreferences("session", 0).edit().remove("startGuid").commit();
		MS.isRegister = true;
		HomePage home = (HomePage) host.startApp();
		Dialog guide = ShadowDialog.getLatestDialog();
		// The guide is a plain Dialog rather than an AlertDialog, and startGuid is already false
		// while it shows, so a later launch skips it.
		assertTrue(guide.isShowing());
		assertFalse(guide instanceof AlertDialog);
		assertFalse(host.app.getSharedPreferences("session", 0).getBoolean("startGuid", true));
		// Tapping the guide's content view brings up the fullfill prompt, whose positive button
		// opens EditDetail.
		host.tap(((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.fullfill_title), shadowOf(prompt).getTitle().toString());
		host.click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(EditDetail.class, host.next().getClass());
	}
}
