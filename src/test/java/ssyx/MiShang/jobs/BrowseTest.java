/*
 * Drives the browsing screens end to end against the test host's server: categories, hot and theme
 * boards, recommended users, a single board, and search. Each test seeds accounts, boards and pins
 * through host calls, launches a screen, then polls with host.await until the asynchronous loads
 * land. setUp makes alice and bob along with bob's first board, and signIn sets the acting user
 * without the login screen.
 */
package ssyx.MiShang.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ssyx.MiShang.Host;
import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.Board;
import ssyx.MiShang.UI.ClassDetail;
import ssyx.MiShang.UI.HotBoards;
import ssyx.MiShang.UI.ItemDetail;
import ssyx.MiShang.UI.Reds;
import ssyx.MiShang.UI.Search;
import ssyx.MiShang.UI.ToLogReg;
import ssyx.MiShang.widget.AutoRefreshListView;
import ssyx.MiShang.widget.FlipView;
import ssyx.MiShang.widget.PuzzleView;

/** Jobs 22-26: categories, hot boards, recommended users, boards and search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends JobTest {
	private String alice, bob, bobBoard;

	@Before
	public void setUp() throws Exception {
		alice = host.account("alice@example.com", "alice", "secret1");
		bob = host.account("bob@example.com", "bob", "secret2");
		bobBoard = host.firstBoard(bob);
	}

	/**
	 * Sets the session fields directly rather than going through Login, so screens launched
	 * afterwards act for this id.
	 */
	private void signIn(String id) {
		MS.isLogin = true;
		MS.userId = id;
	}

	@Test
	public void aCategoryShowsItsPicturesSwitchesByTheSpinnerAndOffersRepin() throws Exception {
		// Three pins go on bob's board: two of them are expected under category 4 and one under
		// spinner position 5.
		String lipstick = host.pin(bob, bobBoard, "美容 lipstick");
		host.pin(bob, bobBoard, "美容 powder");
		host.pin(bob, bobBoard, "旅行 lake");
		signIn(alice);
		ClassDetail beauty = host.launch(ClassDetail.class, new Intent().putExtra("category", 4));
		PuzzleView wall = (PuzzleView) beauty.findViewById(R.id.hotpuzzle);
		assertTrue(host.await(() -> Host.tiles(wall) == 2));
		((Spinner) beauty.findViewById(R.id.class_spinner)).setSelection(5);
		for (int k = 0; k < 20; k++) { host.settle(100); System.out.println("TILES " + Host.tiles(wall) + " " + wall.mData.size()); }
		// After the spinner moves to position 5, the wall must shrink to the one remaining pin.
		assertTrue(host.await(() -> Host.tiles(wall) == 1));
		((Spinner) beauty.findViewById(R.id.class_spinner)).setSelection(4);
		// Back at position 4 the two return, the lipstick tile among them, found by its pin id
		// tag.
		assertTrue(host.await(() -> Host.tiles(wall) == 2 && wall.findViewWithTag(lipstick) != null));
		// A long click opens an options dialog; its first item starts the Repin screen carrying
		// the pin id.
		wall.findViewWithTag(lipstick).performLongClick();
		host.settle(50);
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(options).clickOnItem(0);
		Intent repin = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.Repin", repin.getComponent().getShortClassName());
		assertEquals(lipstick, repin.getStringExtra("pin_id"));
		// A plain tap opens ItemDetail, whose description arrives after its own request, hence the
		// wait.
		host.tap(wall.findViewWithTag(lipstick));
		ItemDetail detail = (ItemDetail) host.next();
		assertTrue(host.await(() -> "美容 lipstick".equals(((TextView) detail.findViewById(R.id.desc)).getText().toString())));
		// The newest and hottest pictures are of every category
		for (int feed : new int[] { 18, 17 }) {
			ClassDetail all = host.launch(ClassDetail.class, new Intent().putExtra("category", feed));
			PuzzleView every = (PuzzleView) all.findViewById(R.id.hotpuzzle);
			// These feeds ignore the category, so all three pins appear and the spinner shows 全部.
			assertTrue(host.await(() -> Host.tiles(every) == 3));
			assertEquals("全部", ((Spinner) all.findViewById(R.id.class_spinner)).getSelectedItem());
		}
	}

	@Test
	public void aCategoryChosenWhileAPageLoadsShowsOnlyThatCategory() throws Exception {
		// 25 pins go in one category and one in another; with 20 to a page, the first load fills
		// 20 tiles and leaves 5 for a second page.
		for (int i = 0; i < 25; i++) host.pin(bob, bobBoard, "美容 " + i);
		host.pin(bob, bobBoard, "旅行 lake");
		ClassDetail beauty = host.launch(ClassDetail.class, new Intent().putExtra("category", 4));
		PuzzleView wall = (PuzzleView) beauty.findViewById(R.id.hotpuzzle);
		View loading = beauty.getLoadingIndicator();
		assertTrue(host.await(() -> Host.tiles(wall) == 20 && loading.getVisibility() != View.VISIBLE));
		// The latch is released only after the category switch, so the next-page request sent
		// below cannot be answered before the wall is cleared.
		java.util.concurrent.CountDownLatch slow = host.holdServer(5000);
		// The scroll is repeated on each poll until the loading indicator shows that the next page
		// was asked for.
		assertTrue(host.await(() -> {
			Host.scrollToEnd(wall); // asks for the next page
			return loading.getVisibility() == View.VISIBLE;
		}));
		((Spinner) beauty.findViewById(R.id.class_spinner)).setSelection(5);
		assertTrue(host.await(() -> Host.tiles(wall) == 0)); // cleared for the new category
		slow.countDown();
		// Once released, the held reply for the old category must not land: only the one pin of
		// the new category shows, and after a further second both the tiles and mData still count
		// 1.
		assertTrue(host.await(() -> Host.tiles(wall) == 1));
		host.settle(1000);
		assertEquals(1, Host.tiles(wall));
		assertEquals(1, wall.mData.size());
	}

	@Test
	public void hotAndThemeBoardsListPagedWithCountsAndCoversThatOpenTheBoard() throws Exception {
		// Twelve extra boards with one pin each, plus bob's first board and alice's collected
		// board, make 14 boards with pins; the first page holds 10.
		for (int i = 0; i < 12; i++) {
			Map<String, Object> b = host.call("create_board", null, "user_id", bob, "name", "board " + i);
			host.pin(bob, (String) b.get("board_id"), "pin " + i);
		}
		String bobPin = host.pin(bob, bobBoard, "x");
		// Alice's follow gives bob's first board its only fan, and the assertions expect that
		// board first in the hot list with a fan count of 1.
		host.call("follow_board", null, "user_id", alice, "board_id", bobBoard);
		Map<String, Object> mine = host.call("create_board", null, "user_id", alice, "name", "collected");
		host.call("repin", null, "user_id", alice, "pin_id", bobPin, "board_id", (String) mine.get("board_id"), "desc", "x");
		signIn(alice);
		HotBoards hot = host.launch(HotBoards.class, new Intent().putExtra("type", 0));
		AutoRefreshListView list = (AutoRefreshListView) hot.findViewById(R.id.blist);
		assertTrue(host.await(() -> list.getDataSet() != null && list.getDataSet().size() == 10));
		assertEquals(bobBoard, list.getDataSet().get(0).get("board_id"));
		assertTrue(host.await(() -> list.getChildCount() > 0));
		View row = list.getChildAt(0);
		assertEquals("默认图集", ((TextView) row.findViewById(R.id.boardname)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.fancount)).getText().toString());
		// Cover images load after the row is bound, so their visibility is awaited.
		assertTrue(host.await(() -> list.getChildAt(0).findViewById(R.id.coverimg1).getVisibility() == View.VISIBLE));
		host.tap(list.getChildAt(0).findViewById(R.id.cover));
		Intent board = shadowOf(host.app).getNextStartedActivity();
		assertEquals(bobBoard, board.getStringExtra("board_id"));
		// Page 2 adds the remaining 4 boards: 10 + 4 = 14.
		list.build(2);
		Host.workersOnly(1000);
		Host.layoutNow(list); // the next page joins the list before any layout sees it
		assertTrue(host.await(() -> list.getDataSet().size() == 14));
		// Type 1 lists theme boards; only alice's collected board is expected there.
		HotBoards theme = host.launch(HotBoards.class, new Intent().putExtra("type", 1));
		AutoRefreshListView themes = (AutoRefreshListView) theme.findViewById(R.id.blist);
		assertTrue(host.await(() -> themes.getDataSet() != null && themes.getDataSet().size() == 1));
		assertEquals(mine.get("board_id"), themes.getDataSet().get(0).get("board_id"));
	}

	@Test
	public void recommendedUsersAreFollowedAndUnfollowedAndOpenTheirProfile() throws Exception {
		// Bob has a picture, and the list is expected to hold him as its one recommended user.
		host.pin(bob, bobBoard, "a");
		signIn(alice);
		Reds reds = host.launch(Reds.class, new Intent());
		AutoRefreshListView list = (AutoRefreshListView) reds.findViewById(R.id.redslist);
		assertTrue(host.await(() -> list.getChildCount() > 0 && list.getDataSet().size() == 1));
		View row = list.getChildAt(0);
		assertEquals("bob", ((TextView) row.findViewById(R.id.username)).getText().toString());
		// The new-pictures bar must sit below the user info block, not over it.
		assertTrue(row.findViewById(R.id.newimgbar).getTop() >= row.findViewById(R.id.rinfo).getBottom());
		ToggleButton follow = (ToggleButton) row.findViewById(R.id.follow);
		follow.performClick();
		// The row's data flips to followed once the request returns, and the server agrees through
		// user_info.
		assertTrue(host.await(() -> Boolean.TRUE.equals(list.getDataSet().get(0).get("hasFollowed"))));
		Map<String, Object> info = host.call("user_info", null, "user_id", bob, "my_id", alice);
		assertEquals(true, info.get("hasfollowed"));
		// The button is looked up again because the row may have been rebound after its data
		// changed.
		follow = (ToggleButton) list.getChildAt(0).findViewById(R.id.follow);
		follow.performClick();
		assertTrue(host.await(() -> Boolean.FALSE.equals(list.getDataSet().get(0).get("hasFollowed"))));
		host.tap(list.getChildAt(0).findViewById(R.id.userimg));
		Intent profile = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.ThisUser", profile.getComponent().getShortClassName());
		assertEquals(bob, profile.getStringExtra("user_id"));
	}

	@Test
	public void aBoardFlipsItsPagesOpensPinsFollowsAndItsOwnerRenamesIt() throws Exception {
		String first = null;
		// Nine pins at seven slots (p1 to p7) a page give two pages, shown as 1/2; first ends as
		// the id of the newest pin, pin 8.
		for (int i = 0; i < 9; i++) first = host.pin(bob, bobBoard, "pin " + i);
		// A guest is sent to the gate
		Board guest = host.launch(Board.class, new Intent().putExtra("board_id", bobBoard));
		assertTrue(host.await(() -> "1/2".equals(((TextView) guest.findViewById(R.id.pageindex)).getText().toString())));
		// Without a sign-in, following the board leads to ToLogReg instead.
		host.tap(guest.findViewById(R.id.followboard));
		assertEquals(ToLogReg.class, host.next().getClass());
		signIn(alice);
		Board board = host.launch(Board.class, new Intent().putExtra("board_id", bobBoard));
		TextView index = (TextView) board.findViewById(R.id.pageindex);
		assertTrue(host.await(() -> "1/2".equals(index.getText().toString())));
		((FlipView) board.findViewById(R.id.bg)).flip(1);
		// The wait covers both the index and the second page's pins getting their click listeners.
		assertTrue(host.await(() -> "2/2".equals(index.getText().toString())
				&& ((FlipView) board.findViewById(R.id.bg)).getCurrentView().findViewById(R.id.p1).hasOnClickListeners()));
		ToggleButton follow = (ToggleButton) board.findViewById(R.id.followboard);
		follow.performClick();
		// The button is enabled again once the follow request finishes; the hot list then has one
		// board, and the server reports it as followed.
		assertTrue(host.await(follow::isEnabled));
		assertEquals(1, ((List<?>) host.call("hotboards", null)).size());
		Map<String, Object> seen = host.call("board", null, "board_id", bobBoard, "user_id", alice);
		assertEquals(true, seen.get("has_followed"));
		((FlipView) board.findViewById(R.id.bg)).flip(-1);
		assertTrue(host.await(() -> "1/2".equals(index.getText().toString())));
		// The first page is kept here so its pins can be checked once the slow-board case below is
		// done.
		View page = ((FlipView) board.findViewById(R.id.bg)).getCurrentView();
		// A page flipped away from before its pins came gets them still
		Board slowBoard = host.launch(Board.class, new Intent().putExtra("board_id", bobBoard));
		FlipView pages = (FlipView) slowBoard.findViewById(R.id.bg);
		TextView slowIndex = (TextView) slowBoard.findViewById(R.id.pageindex);
		assertTrue(host.await(() -> "1/2".equals(slowIndex.getText().toString())));
		// With replies held, the board flips forward and back before page 2's pins arrive; after
		// release, that page, now off screen as child 1, must still be filled.
		java.util.concurrent.CountDownLatch slow = host.holdServer(5000);
		pages.flip(1);
		assertTrue(host.await(() -> "2/2".equals(slowIndex.getText().toString())));
		pages.flip(-1);
		assertTrue(host.await(() -> "1/2".equals(slowIndex.getText().toString())));
		slow.countDown();
		assertTrue(host.await(() -> pages.getChildAt(1).findViewById(R.id.p1).hasOnClickListeners()));
		String newest = first;
		assertTrue(host.await(() -> page.findViewById(R.id.p1).hasOnClickListeners()));
		// Every slot on the kept page has real height once filled, more than 40 pixels.
		for (int slot : new int[] { R.id.p1, R.id.p2, R.id.p3, R.id.p4, R.id.p5, R.id.p6, R.id.p7 })
			assertTrue(page.findViewById(slot).getHeight() > 40);
		// Alice is not the owner, so the edit control's container stays hidden.
		assertFalse(((View) board.findViewById(R.id.board_edit).getParent()).isShown());
		// p1 holds the newest pin, so its detail reads pin 8.
		host.tap(page.findViewById(R.id.p1));
		ItemDetail detail = (ItemDetail) host.next();
		assertTrue(host.await(() -> "pin 8".equals(((TextView) detail.findViewById(R.id.desc)).getText().toString())));
		// The owner renames it; an empty name is not sent
		signIn(bob);
		Board own = host.launch(Board.class, new Intent().putExtra("board_id", bobBoard));
		assertTrue(host.await(() -> own.findViewById(R.id.board_edit).isShown()));
		// The empty name is tried first; it is not sent, so the board ends up named after the
		// second try.
		for (String name : new String[] { "", "猫" }) {
			host.tap(own.findViewById(R.id.board_edit));
			AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(rename).getView()).setText(name);
			host.click(rename, DialogInterface.BUTTON_POSITIVE);
			host.settle(200);
		}
		Map<String, Object> renamed = host.call("board", null, "board_id", bobBoard);
		assertEquals("猫", renamed.get("board_name"));
		assertEquals(newest, first);
	}

	@Test
	public void searchFindsPicturesBoardsAndUsersWithCountsAndASecondQueryShowsOnlyItsOwn() throws Exception {
		// 25 pins match cat, plus a dog pin, one board named cat board and one user named
		// catlover, so the three tabs should count 25, 1 and 1.
		for (int i = 0; i < 25; i++) host.pin(bob, bobBoard, "cat " + i);
		String dog = host.pin(bob, bobBoard, "dog");
		host.call("create_board", null, "user_id", bob, "name", "cat board");
		host.account("catlover@example.com", "catlover", "secret3");
		signIn(alice);
		Search search = host.launch(Search.class, new Intent());
		EditText box = (EditText) search.findViewById(R.id.edit);
		// The user types into the box, so it has the focus (Robolectric keeps an activity's focus apart)
		shadowOf((android.app.Activity) search).setCurrentFocus(box);
		host.tap(search.findViewById(R.id.go));
		assertEquals(0, Host.tiles((PuzzleView) search.findViewById(R.id.scroll)));
		box.setText("cat");
		host.tap(search.findViewById(R.id.go));
		PuzzleView pictures = (PuzzleView) search.findViewById(R.id.scroll);
		assertTrue(host.await(() -> Host.tiles(pictures) == 20));
		RadioGroup tabs = (RadioGroup) search.findViewById(R.id.options);
		// The pictures tab label carries the total match count, 25, even though only 20 are
		// loaded.
		assertTrue(((RadioButton) tabs.getChildAt(0)).getText().toString().contains("25"));
		// The pictures page on at their end
		assertTrue(host.await(() -> {
			Host.scrollToEnd(pictures);
			return Host.tiles(pictures) == 25;
		}));
		host.settle(500); // a further page asked for on the way comes back empty
		host.tap(tabs.getChildAt(1));
		ListView boards = (ListView) search.findViewById(R.id.list);
		assertTrue(host.await(() -> boards.getAdapter() != null && boards.getAdapter().getCount() == 1));
		host.tap(tabs.getChildAt(2));
		GridView users = (GridView) search.findViewById(R.id.grid);
		assertTrue(host.await(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1));
		host.tap(tabs.getChildAt(0));
		// A second query must replace the cat results, so only the dog tile remains.
		box.setText("dog");
		host.tap(search.findViewById(R.id.go));
		assertTrue(host.await(() -> Host.tiles(pictures) == 1 && pictures.findViewWithTag(dog) != null));
		host.tap(pictures.findViewWithTag(dog));
		ItemDetail detail = (ItemDetail) host.next();
		assertTrue(host.await(() -> "dog".equals(((TextView) detail.findViewById(R.id.desc)).getText().toString())));
		// The system search hands its query in
		Search fromSystem = host.launch(Search.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cat"));
		PuzzleView found = (PuzzleView) fromSystem.findViewById(R.id.scroll);
		assertTrue(host.await(() -> Host.tiles(found) == 20));
	}
}
