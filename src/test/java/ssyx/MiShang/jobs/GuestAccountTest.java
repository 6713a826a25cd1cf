/*
 * Covers a guest's way into the app: browsing the start screen's picture walls, logging in,
 * registering, resetting a password, being sent through the sign-in gate from a member-only
 * action, and switching accounts from settings. Tests start the app through host.startApp, follow
 * each started activity with host.next or host.follow, and wait for asynchronous results with
 * host.await. setUp creates bob and his first board, which most tests pin into.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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
import ssyx.MiShang.PrePuzzle;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.EditOption;
import ssyx.MiShang.UI.ItemDetail;
import ssyx.MiShang.UI.Login;
import ssyx.MiShang.UI.MyHome;
import ssyx.MiShang.UI.Register;
import ssyx.MiShang.UI.ThisUser;
import ssyx.MiShang.UI.ToLogReg;
import ssyx.MiShang.widget.AutoRefreshListView;
import ssyx.MiShang.widget.PuzzleView;

/** Jobs 6-11: guest browsing, log in, register, reset password, the member gate, switch account. */
@RunWith(RobolectricTestRunner.class)
public class GuestAccountTest extends JobTest {
	private String bob, bobBoard;

	@Before
	public void setUp() throws Exception {
		bob = host.account("bob@example.com", "bob", "secret2");
		bobBoard = host.firstBoard(bob);
	}

	/**
	 * Fills a field by id with the text that typing would leave, without sending key events.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** A user logs in on the Login screen, which then closes. */
	private void logIn(Login login, String email, String pwd) throws Exception {
		type(login, R.id.edt_email, email);
		type(login, R.id.edt_pwd, pwd);
		host.tap(login.findViewById(R.id.btn_ok));
		assertTrue(host.await(login::isFinishing));
	}

	/**
	 * The guest screen's login button opens Login as the next started activity.
	 */
	private Login openLogin(PrePuzzle guest) throws Exception {
		host.tap(guest.findViewById(R.id.btn_login));
		return (Login) host.next();
	}

	@Test
	public void aGuestBrowsesNewestAndHotPicturesAndPagesAndOpensOne() throws Exception {
		// sunset is pinned first, then 24 more, so there are 25 in all and pin 23 is the newest;
		// alice's like makes sunset the one liked pin.
		String liked = host.pin(bob, bobBoard, "sunset");
		for (int i = 0; i < 24; i++) host.pin(bob, bobBoard, "pin " + i);
		String alice = host.account("alice@example.com", "alice", "secret1");
		host.call("like_pin", null, "user_id", alice, "pin_id", liked);
		PrePuzzle guest = (PrePuzzle) host.startApp();
		PuzzleView wall = (PuzzleView) guest.findViewById(R.id.hotpuzzle);
		assertTrue(host.await(() -> Host.tiles(wall) == 20));
		// The newest tab comes first, so tile 0 is pin 23, read back through pin_detail.
		assertEquals("pin 23", descOfTile(wall, 0));
		// The second radio button switches walls, and the liked sunset is expected at the head of
		// mData.
		host.tap(((RadioGroup) guest.findViewById(R.id.group)).getChildAt(1));
		assertTrue(host.await(() -> Host.tiles(wall) == 20 && liked.equals(wall.mData.get(0).get("pin_id"))));
		assertTrue(host.await(() -> wall.findViewWithTag(liked) != null));
		host.tap(wall.findViewWithTag(liked));
		ItemDetail detail = (ItemDetail) host.next();
		assertTrue(host.await(() -> "sunset".equals(((TextView) detail.findViewById(R.id.desc)).getText().toString())));
		// Scrolled to its end, the waterfall loads the next page
		assertTrue(host.await(() -> {
			Host.scrollToEnd(wall);
			// 20 + 5 = 25 once the second page lands.
			return Host.tiles(wall) == 25;
		}));
	}

	/**
	 * Reads a tile's description from the server, looked up by the pin id in the wall's data.
	 */
	private String descOfTile(PuzzleView wall, int i) {
		java.util.Map<String, Object> d = host.call("pin_detail", null, "pin_id", (String) wall.mData.get(i).get("pin_id"));
		return (String) d.get("desc");
	}

	@Test
	public void logInChecksTheFieldsThenStoresTheSessionAndOpensHome() throws Exception {
		Login login = openLogin((PrePuzzle) host.startApp());
		type(login, R.id.edt_email, "bob");
		ListAdapter suggestions = ((android.widget.AutoCompleteTextView) login.findViewById(R.id.edt_email)).getAdapter();
		assertEquals("bob@qq.com", suggestions.getItem(0));
		// Validation order: an empty email or password is refused first, then a malformed email,
		// each with its own toast.
		host.tap(login.findViewById(R.id.btn_ok));
		assertEquals("邮箱或密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_pwd, "secret2");
		host.tap(login.findViewById(R.id.btn_ok));
		assertEquals("错误的邮箱格式", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_email, "bob@example.com");
		// A wrong password reaches the server, which refuses it, and the session stays signed out.
		type(login, R.id.edt_pwd, "wrong22");
		host.tap(login.findViewById(R.id.btn_ok));
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.login_fail))));
		assertFalse(MS.isLogin);
		type(login, R.id.edt_pwd, "secret2");
		host.tap(login.findViewById(R.id.btn_ok));
		assertTrue(host.await(login::isFinishing));
		assertTrue(ShadowToast.showedToast(host.app.getString(R.string.login_success) + "\"bob\""));
		// The session is stored under key in the session preferences and holds bob's id.
		assertEquals(bob, host.app.getSharedPreferences("session", 0).getString("key", ""));
		assertEquals(HomePage.class, host.follow().getClass());
	}

	@Test
	public void registerChecksLiveAndRefusesATakenEmailThenSignsInWithTheProfilePrompt() throws Exception {
		host.app.getSharedPreferences("session", 0).edit().putBoolean("startGuid", false).commit();
		PrePuzzle guest = (PrePuzzle) host.startApp();
		host.tap(guest.findViewById(R.id.btn_register));
		Register register = (Register) host.next();
		// A field's layout gets a background while its content is invalid and loses it once valid:
		// carol@ is an incomplete address, 12345 is five characters long, and 123457 does not
		// match.
		type(register, R.id.mailEdit, "carol@");
		assertNotNull(register.findViewById(R.id.layout_mailEdit).getBackground());
		type(register, R.id.mailEdit, "bob@example.com");
		assertNull(register.findViewById(R.id.layout_mailEdit).getBackground());
		type(register, R.id.pwdEdit, "12345");
		assertNotNull(register.findViewById(R.id.layout_pwdEdit).getBackground());
		type(register, R.id.pwdEdit, "123456");
		type(register, R.id.pwdConfirm, "123457");
		assertNotNull(register.findViewById(R.id.layout_pwdConfirm).getBackground());
		type(register, R.id.pwdConfirm, "123456");
		// A one-letter name passes the live checks but is refused on submit with the name_form
		// message.
		type(register, R.id.nameEdit, "c");
		host.tap(register.findViewById(R.id.btn_ok));
		assertEquals(host.app.getString(R.string.name_form), ShadowToast.getTextOfLatestToast());
		type(register, R.id.nameEdit, "carol");
		host.tap(register.findViewById(R.id.btn_ok));
		assertTrue(host.await(() -> "该邮箱已被注册".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(register.isFinishing());
		type(register, R.id.mailEdit, "carol@example.com");
		// The form is submitted with a free address while the server is slow, and the screen must
		// then finish signed in.
		assertTrue(host.tapsAtOnceWhileServerIsSlow(register.findViewById(R.id.btn_ok)));
		assertTrue(host.await(register::isFinishing));
		assertTrue(MS.isLogin);
		HomePage home = (HomePage) host.follow();
		assertNotNull(home);
		// A new account is greeted on HomePage by the fullfill_title dialog.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.fullfill_title), shadowOf(prompt).getTitle().toString());
		// At the next start the new account is still signed in
		MS.isLogin = false;
		MS.userId = null;
		assertEquals(HomePage.class, host.startApp().getClass());
		assertTrue(ShadowToast.showedToast("欢迎\"carol\"回来"));
	}

	@Test
	public void aForgottenPasswordIsResetByEmail() throws Exception {
		Login login = openLogin((PrePuzzle) host.startApp());
		// An empty address and a malformed one are each refused at once with their own toast.
		String[][] tries = { { "", "邮箱不能为空" }, { "bob@", "邮箱格式错误" } };
		for (String[] t : tries) {
			host.tap(login.findViewById(R.id.forget));
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) ask.findViewById(R.id.edit)).setText(t[0]);
			host.click(ask, DialogInterface.BUTTON_POSITIVE);
			assertEquals(t[1], ShadowToast.getTextOfLatestToast());
		}
		// Each reset confirms its own address
		host.account("carol@example.com", "carol", "secret3");
		// For each address the confirmation is a new dialog, awaited because it follows the
		// server's reply; its message names that address, and the server's outbox holds mail for
		// it.
		for (String email : new String[] { "bob@example.com", "carol@example.com" }) {
			host.tap(login.findViewById(R.id.forget));
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) ask.findViewById(R.id.edit)).setText(email);
			host.click(ask, DialogInterface.BUTTON_POSITIVE);
			assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != ask));
			AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(shadowOf(done).getMessage().toString().contains(email));
			assertTrue(host.server.outbox.containsKey(email));
		}
	}

	@Test
	public void aGuestsMemberOnlyActionGoesThroughTheGateAndBack() throws Exception {
		String pin = host.pin(bob, bobBoard, "sunset");
		PrePuzzle guest = (PrePuzzle) host.startApp();
		PuzzleView wall = (PuzzleView) guest.findViewById(R.id.hotpuzzle);
		assertTrue(host.await(() -> wall.findViewWithTag(pin) != null));
		// The guest opens the pin, then taps like once the button is enabled.
		wall.findViewWithTag(pin).performClick();
		host.settle(100);
		ItemDetail detail = (ItemDetail) host.next();
		assertTrue(host.await(() -> detail.findViewById(R.id.btn_like).isEnabled()));
		host.tap(detail.findViewById(R.id.btn_like));
		// Liking needs an account, so the gate screen opens; its log-in button leads to Login.
		ToLogReg gate = (ToLogReg) host.next();
		host.tap(gate.findViewById(R.id.btn_lognow));
		Login login = (Login) host.next();
		logIn(login, "bob@example.com", "secret2");
		// After logging in, the gate has finished while the detail screen is still open, so the
		// guest returns to the pin.
		host.next();
		assertTrue(gate.isFinishing());
		assertFalse(detail.isFinishing());
		assertTrue(MS.isLogin);
	}

	@Test
	public void switchingAccountFromSettingsShowsTheNewUser() throws Exception {
		String alice = host.account("alice@example.com", "alice", "secret1");
		// alice likes bob's first pin and bob likes alice's, so each user's likes tab differs from
		// their pictures tab.
		String alices = host.pin(alice, host.firstBoard(alice), "alice's");
		String[] bobs = { host.pin(bob, bobBoard, "bob's 1"), host.pin(bob, bobBoard, "bob's 2") };
		host.call("like_pin", null, "user_id", alice, "pin_id", bobs[0]);
		host.call("like_pin", null, "user_id", bob, "pin_id", alices);
		HomePage home = host.home(alice, "alice@example.com", "secret1", "alice");
		// Home's edit control opens MyHome, whose header opens settings; editOption4 there opens
		// Login.
		host.tap(home.findViewById(R.id.edit));
		MyHome profile = (MyHome) host.next();
		TextView name = (TextView) profile.findViewById(R.id.userName);
		assertTrue(host.await(() -> "alice".equals(name.getText().toString())));
		host.tap(profile.findViewById(R.id.headr));
		EditOption settings = (EditOption) host.next();
		host.tap(settings.findViewById(R.id.editOption4));
		Login login = (Login) host.next();
		logIn(login, "bob@example.com", "secret2");
		// With settings closed and MyHome shown again, the profile must reload for bob.
		settings.finish();
		host.back(profile);
		assertTrue(host.await(() -> "bob".equals(name.getText().toString())));
		assertEquals(bob, MS.userId);
		// The boards tab, tab1, is taken now and checked after the other tabs have loaded.
		AutoRefreshListView boards = (AutoRefreshListView) profile.getLocalActivityManager().getActivity("tab1").findViewById(R.id.boardlist);
		// Another user's profile, opened first, keeps showing that user's likes
		ThisUser other = host.launch(ThisUser.class, new Intent().putExtra("user_id", alice));
		// Tab index 2 is the likes tab, tab3: for alice it holds the pin of bob's that she liked
		// and not her own.
		other.getTabHost().setCurrentTab(2);
		PuzzleView hers = (PuzzleView) other.getLocalActivityManager().getActivity("tab3").findViewById(R.id.hotpuzzle);
		assertTrue(host.await(() -> hers.findViewWithTag(bobs[0]) != null));
		assertNull(hers.findViewWithTag(alices));
		// The pictures and likes tabs, first opened now, show the new user's once each
		profile.getTabHost().setCurrentTab(1);
		PuzzleView pictures = (PuzzleView) profile.getLocalActivityManager().getActivity("tab2").findViewById(R.id.hotpuzzle);
		profile.getTabHost().setCurrentTab(2);
		PuzzleView likes = (PuzzleView) profile.getLocalActivityManager().getActivity("tab3").findViewById(R.id.hotpuzzle);
		Host.workersOnly(1000);
		host.settle(500);
		// Bob's pictures tab holds both his pins and his likes tab the one pin of alice's, each
		// once; his boards tab lists only his first board.
		assertEquals(2, Host.tiles(pictures));
		assertTrue(pictures.findViewWithTag(bobs[0]) != null && pictures.findViewWithTag(bobs[1]) != null);
		assertEquals(1, Host.tiles(likes));
		assertNotNull(likes.findViewWithTag(alices));
		assertEquals(Arrays.asList(bobBoard), boardIds(boards));
		// Switched back from HomePage's menu: bob's profile, opened before MyHome, lists his boards
		// only, and MyHome made afterwards lists the new user's once each
		String alices2 = (String) host.<Map<String, Object>>call("create_board", null, "user_id", alice, "name", "2nd").get("board_id");
		other.finish();
		profile.finish();
		// Menu.FIRST + 3 in HomePage's options menu opens settings again, here to switch back to
		// alice.
		home.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 3));
		EditOption fromMenu = (EditOption) host.next();
		host.tap(fromMenu.findViewById(R.id.editOption4));
		logIn((Login) host.next(), "alice@example.com", "secret1");
		fromMenu.finish();
		host.back(home);
		// Bob's profile is opened and closed before MyHome is made, and its board list is read
		// only after both have loaded.
		ThisUser his = host.launch(ThisUser.class, new Intent().putExtra("user_id", bob));
		AutoRefreshListView hisBoards = (AutoRefreshListView) his.getLocalActivityManager().getActivity("tab1").findViewById(R.id.boardlist);
		his.finish();
		host.tap(home.findViewById(R.id.edit));
		MyHome mine = (MyHome) host.next();
		AutoRefreshListView myBoards = (AutoRefreshListView) mine.getLocalActivityManager().getActivity("tab1").findViewById(R.id.boardlist);
		Host.workersOnly(1000);
		host.settle(500);
		assertEquals(Arrays.asList(bobBoard), boardIds(hisBoards));
		// Compared first as sets for membership, then by size, so a board listed twice would fail
		// the check.
		assertEquals(new HashSet<String>(Arrays.asList(host.firstBoard(alice), alices2)), new HashSet<String>(boardIds(myBoards)));
		assertEquals(2, boardIds(myBoards).size());
	}

	/**
	 * Collects board_id from each entry of the list's data set, in order.
	 */
	private static List<String> boardIds(AutoRefreshListView boards) {
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> b : boards.getDataSet()) ids.add((String) b.get("board_id"));
		return ids;
	}
}
