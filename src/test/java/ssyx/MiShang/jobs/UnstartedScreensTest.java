/*
 * Robolectric tests of screens that no other screen in the app starts. start() builds an explicit
 * intent for each one, so these tests reach them the way an outside caller would. The tests cover
 * the campaign screen and its web view, the paged list of activity boards, and the Bind screen's
 * two forms. All server effects are checked through host.call or toasts.
 */
package ssyx.MiShang.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ssyx.MiShang.Host;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.Act;
import ssyx.MiShang.UI.ActivityBoards;
import ssyx.MiShang.UI.Bind;
import ssyx.MiShang.UI.MS_WebView;
import ssyx.MiShang.widget.AutoRefreshListView;

/** Jobs 56-58: the screens that nothing in the app starts, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest extends JobTest {

	/**
	 * The package is fixed as "ssyx.MiShang", and the screen is named by its full class name.
	 */
	private Intent start(Class<? extends Activity> screen) {
		return new Intent().setClassName("ssyx.MiShang", screen.getName());
	}

	@Test
	public void theCampaignOpensTheWebViewWhichKeepsLinksAndHandsBackTheLoginLink() throws Exception {
		// Both the campaign picture and its button start MS_WebView.
		Act act = host.launch(Act.class, start(Act.class));
		host.tap(act.findViewById(R.id.img_act));
		assertEquals(MS_WebView.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		host.tap(act.findViewById(R.id.btn_act));
		assertEquals(MS_WebView.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		String page = "http://www.photoboard.example/act/";
		MS_WebView web = host.launch(MS_WebView.class, start(MS_WebView.class).putExtra("url", page));
		WebView view = (WebView) web.findViewById(R.id.webview);
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The client returns true and loads the link in the same view, so shouldOverrideUrlLoading
		// keeps links inside the app.
		assertTrue(client.shouldOverrideUrlLoading(view, page + "2"));
		assertEquals(page + "2", shadowOf(view).getLastLoadedUrl());
		client.onPageStarted(view, "myapp://ToLogReg", null);
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals("myapp://ToLogReg", shadowOf(web).getResultIntent().getStringExtra("url"));
	}

	@Test
	public void activityBoardsListEightAtATimeAsTheListScrollsAndTheCoversOpenTheBoard() throws Exception {
		String bob = host.account("bob@example.com", "bob", "secret2");
		// bob ends up with 12 pinned boards, enough for one page of 8 plus 4 more.
		for (int i = 0; i < 12; i++) {
			Map<String, Object> b = host.call("create_board", null, "user_id", bob, "name", "board " + i);
			host.pin(bob, (String) b.get("board_id"), "pin " + i);
		}
		ActivityBoards boards = host.launch(ActivityBoards.class, start(ActivityBoards.class));
		AutoRefreshListView list = (AutoRefreshListView) boards.findViewById(R.id.blist);
		// The adapter count is two more than the board rows. The first page makes 8 + 2 = 10.
		assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8 + 2));
		// A later page joins the list before any layout can see it
		list.build(2);
		Host.workersOnly(300);
		Host.layoutNow(list);
		assertTrue(host.await(() -> list.getAdapter().getCount() == 12 + 2));
		// Scrolling to the end and dragging past it must leave the count at 12 + 2 = 14, since
		// there are no boards beyond the second page.
		assertTrue(host.await(() -> {
			list.setSelection(list.getCount() - 1);
			host.drag(list, -150);
			return list.getAdapter().getCount() == 12 + 2;
		}));
		View row = list.getChildAt(1);
		// The cover in child row 1 opens .UI.Board.
		host.tap(row.findViewById(R.id.cover));
		Intent board = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.Board", board.getComponent().getShortClassName());
	}

	@Test
	public void bindTogglesItsFormsAndSubmitsTheShownOneToTheApiRoot() throws Exception {
		host.account("bob@example.com", "bob", "secret2");
		Intent intent = start(Bind.class).putExtra("access_token", "t").putExtra("access_token_secret", "s")
				.putExtra("service_type", "sina");
		Bind bind = host.launch(Bind.class, intent);
		// The register form shows first. Tapping bindtxt swaps it for the bind form, and tapping
		// again swaps back.
		assertEquals(View.VISIBLE, bind.findViewById(R.id.regarea).getVisibility());
		host.tap(bind.findViewById(R.id.bindtxt));
		assertEquals(View.GONE, bind.findViewById(R.id.regarea).getVisibility());
		assertEquals(View.VISIBLE, bind.findViewById(R.id.bindarea).getVisibility());
		((EditText) bind.findViewById(R.id.bindmail)).setText("bob@example.com");
		((EditText) bind.findViewById(R.id.bindpwd)).setText("wrong99");
		host.tap(bind.findViewById(R.id.submit));
		// A wrong password on the bind form gives the server's refusal toast, and the screen stays
		// open.
		assertTrue(host.await(() -> "邮箱或密码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(bind.isFinishing());
		host.tap(bind.findViewById(R.id.bindtxt));
		assertEquals(View.VISIBLE, bind.findViewById(R.id.regarea).getVisibility());
		((EditText) bind.findViewById(R.id.regname)).setText("dora");
		((EditText) bind.findViewById(R.id.regmail)).setText("dora@example.com");
		((EditText) bind.findViewById(R.id.regpwd)).setText("secret4");
		// Registering a new account through the shown form succeeds, the screen finishes with
		// RESULT_OK, and the new account can then log in.
		assertTrue(host.tapsAtOnceWhileServerIsSlow(bind.findViewById(R.id.submit)));
		assertTrue(host.await(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(bind.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		Map<String, Object> login = host.call("login", null, "email", "dora@example.com", "pwd", "secret4");
		assertEquals(true, login.get("state"));
	}
}
