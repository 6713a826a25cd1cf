/*
 * Exercises the message centre, conversation and send screens and the unread poller on the
 * replacement server. Tests create notices and private messages as bob through server calls, sign
 * alice in with host.home, then open the screens. They check the lists, the started activities,
 * the toasts and the posted notifications. The lists load asynchronously, so every count is
 * awaited. The poller test sets MS.userId itself and starts NotificationService directly.
 */
package ssyx.MiShang.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ssyx.MiShang.Host;
import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.MS_Message;
import ssyx.MiShang.UI.MessageView;
import ssyx.MiShang.UI.SendMessage;
import ssyx.MiShang.service.NotificationService;
import ssyx.MiShang.widget.AutoRefreshListView;

/** Jobs 43-47: the message centre, conversations and the unread poller. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends JobTest {
	private String alice, bob, aliceBoard, bobBoard;

	@Before
	public void setUp() throws Exception {
		alice = host.account("alice@example.com", "alice", "secret1");
		bob = host.account("bob@example.com", "bob", "secret2");
		aliceBoard = host.firstBoard(alice);
		bobBoard = host.firstBoard(bob);
	}

	/**
	 * Sends a private message on the server without any screen; one message alone gives the
	 * recipient a thread and a notice.
	 */
	private void message(String from, String to, String text) {
		host.call("send_message", null, "user_id", from, "recipient_id", to, "content", text);
	}

	@Test
	public void everyKindOfNotificationIsListedMarkedNewAndOpensWhatItIsAbout() throws Exception {
		// bob's actions on alice's pin, board and account, plus the two mentions, give her nine
		// notices; the loop below maps each by type.
		String pin = host.pin(alice, aliceBoard, "mine");
		host.call("repin", null, "user_id", bob, "pin_id", pin, "board_id", bobBoard, "desc", "x");
		host.call("like_pin", null, "user_id", bob, "pin_id", pin);
		host.call("follow_user", null, "user_id", bob, "target_user_id", alice);
		host.call("follow_board", null, "user_id", bob, "board_id", aliceBoard);
		host.call("send_comment", null, "user_id", bob, "pin_id", pin, "content", "nice");
		message(bob, alice, "hello");
		host.pin(bob, bobBoard, "for @alice ");
		host.call("send_comment", null, "user_id", bob, "pin_id", pin, "content", "@alice look");
		host.home(alice, "alice@example.com", "secret1", "alice");
		MS_Message centre = host.launch(MS_Message.class, new Intent());
		AutoRefreshListView list = (AutoRefreshListView) centre.findViewById(R.id.msglist);
		assertTrue(host.await(() -> list.getDataSet() != null && list.getDataSet().size() == 9 && list.getChildCount() > 0));
		// Row 0 is marked new before it has been opened.
		assertEquals("(新)", ((TextView) list.getChildAt(0).findViewById(R.id.unread)).getText().toString());
		// Which screen each notification_type must open; a type missing from the map compares null
		// and fails.
		Map<Integer, String> opens = new HashMap<Integer, String>();
		opens.put(1, ".UI.ItemDetail");
		opens.put(2, ".UI.ItemDetail");
		opens.put(7, ".UI.ItemDetail");
		opens.put(3, ".UI.ThisUser");
		opens.put(4, ".UI.ThisUser");
		opens.put(5, ".UI.MS_Comments");
		opens.put(8, ".UI.MS_Comments");
		opens.put(6, ".UI.MessageView");
		List<Map<String, Object>> rows = list.getDataSet();
		for (int i = 0; i < rows.size(); i++) {
			int type = (Integer) rows.get(i).get("notification_type");
			list.performItemClick(null, i, i);
			Intent opened = shadowOf(host.app).getNextStartedActivity();
			assertEquals("type " + type, opens.get(type), opened.getComponent().getShortClassName());
			// Type 6 must carry bob as toId and type 3 bob as user_id.
			if (type == 6) assertEquals(bob, opened.getStringExtra("toId"));
			if (type == 3) assertEquals(bob, opened.getStringExtra("user_id"));
		}
		host.settle(50);
		// After every row has been opened, the first row no longer shows the new mark.
		assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.unread)).getText().toString());
	}

	@Test
	public void threadsAreListedAndOpenTheConversationWithTheOtherPerson() throws Exception {
		message(bob, alice, "hello");
		host.home(alice, "alice@example.com", "secret1", "alice");
		MS_Message centre = host.launch(MS_Message.class, new Intent());
		// Tab 1 holds the thread list, which shows bob's single thread.
		centre.getTabHost().setCurrentTab(1);
		AutoRefreshListView threads = (AutoRefreshListView) centre.findViewById(R.id.pmsglist);
		assertTrue(host.await(() -> threads.getDataSet() != null && threads.getDataSet().size() == 1));
		// The name and last message have room beside the time
		assertTrue(host.await(() -> threads.getChildCount() > 0 && threads.getChildAt(0).findViewById(R.id.com).getWidth() > 0));
		// Opening the thread titles the conversation with bob's name and shows its one message.
		threads.performItemClick(null, 0, 0);
		MessageView conversation = (MessageView) host.next();
		assertEquals("与bob私信中", ((TextView) conversation.findViewById(R.id.pmsg_detail_txt)).getText().toString());
		assertTrue(host.await(() -> conversation.findViewById(R.id.list) != null
				&& ((android.widget.ListView) conversation.findViewById(R.id.list)).getCount() == 1));
		// Back on the first tab, Refresh reloads the tab that is shown
		centre.getTabHost().setCurrentTab(0);
		AutoRefreshListView notes = (AutoRefreshListView) centre.findViewById(R.id.msglist);
		assertTrue(host.await(() -> notes.getDataSet() != null && notes.getDataSet().size() == 1));
		// A new follow adds a second notice, which Refresh loads into the notices tab now shown.
		host.call("follow_user", null, "user_id", bob, "target_user_id", alice);
		host.tap(centre.findViewById(R.id.refresh));
		assertTrue(host.await(() -> notes.getDataSet().size() == 2));
	}

	@Test
	public void aConversationLoadsOlderMessagesRefreshesAndTakesAReply() throws Exception {
		// 25 messages exceed one page, so the conversation shows the latest 20, oldest at top,
		// leaving m24 last at index 19.
		for (int i = 0; i < 25; i++) message(bob, alice, "m" + i);
		host.home(alice, "alice@example.com", "secret1", "alice");
		Map<?, ?> thread = (Map<?, ?>) ((List<?>) host.call("get_message_thread", null, "user_id", alice)).get(0);
		MessageView conversation = host.launch(MessageView.class, new Intent().putExtra("thread_id", (String) thread.get("thread_id"))
				.putExtra("toId", bob).putExtra("toName", "bob").putExtra("toImg", "avatars/default.png"));
		android.widget.ListView list = (android.widget.ListView) conversation.findViewById(R.id.list);
		assertTrue(host.await(() -> list.getAdapter() != null && list.getCount() == 20));
		assertEquals("m24", ((Map<?, ?>) list.getAdapter().getItem(19)).get("message"));
		// Pulling down at the top loads the five older ones, retried until all 25 are there, with
		// m0 first.
		assertTrue(host.await(() -> {
			list.setSelection(0);
			host.drag(list, 200);
			return list.getCount() == 25;
		}));
		assertEquals("m0", ((Map<?, ?>) list.getAdapter().getItem(0)).get("message"));
		// An empty reply only shows a toast; a filled one is appended, making 26.
		host.tap(conversation.findViewById(R.id.submit));
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.empty_pmsg_alert))));
		((EditText) conversation.findViewById(R.id.edt)).setText("好的");
		host.tap(conversation.findViewById(R.id.submit));
		assertTrue(host.await(() -> list.getCount() == 26));
		message(bob, alice, "again");
		// Refresh reloads only the latest page: 27 messages leave 20 rows, with again last.
		conversation.findViewById(R.id.refresh).performClick();
		Host.layoutNow(list); // the emptied list has been told
		Host.workersOnly(500);
		assertTrue(host.await(() -> list.getCount() == 20
				&& "again".equals(((Map<?, ?>) list.getAdapter().getItem(19)).get("message"))));
		// The first message of a conversation that shows none yet is shown as well
		MessageView none = host.launch(MessageView.class, new Intent().putExtra("thread_id", "0")
				.putExtra("toId", bob).putExtra("toName", "bob").putExtra("toImg", "avatars/default.png"));
		host.settle(300);
		((EditText) none.findViewById(R.id.edt)).setText("在吗");
		host.tap(none.findViewById(R.id.submit));
		android.widget.ListView first = (android.widget.ListView) none.findViewById(R.id.list);
		assertTrue(host.await(() -> first.getAdapter() != null && first.getCount() == 1));
	}

	@Test
	public void aNewMessageIsSentToAnotherUserButNotToOneself() throws Exception {
		host.home(alice, "alice@example.com", "secret1", "alice");
		// Sending to oneself is refused with a toast, and the later thread count shows nothing was
		// stored.
		SendMessage toSelf = host.launch(SendMessage.class, new Intent().putExtra("toId", alice).putExtra("toName", "alice"));
		((EditText) toSelf.findViewById(R.id.edt_content)).setText("hi me");
		host.tap(toSelf.findViewById(R.id.btn_ok));
		assertTrue(ShadowToast.showedToast(" 不能给自己发送私信"));
		SendMessage write = host.launch(SendMessage.class, new Intent().putExtra("toId", bob).putExtra("toName", "bob"));
		assertEquals("bob", ((TextView) write.findViewById(R.id.toname)).getText().toString());
		// Empty content is refused the same way, while a valid message finishes the screen.
		host.tap(write.findViewById(R.id.btn_ok));
		assertTrue(ShadowToast.showedToast(host.app.getString(R.string.empty_pmsg_alert)));
		((EditText) write.findViewById(R.id.edt_content)).setText("你好bob");
		host.tap(write.findViewById(R.id.btn_ok));
		assertTrue(host.await(write::isFinishing));
		// Both sides see exactly one thread, whose last message is the text just sent.
		for (String user : new String[] { alice, bob }) {
			List<?> threads = host.call("get_message_thread", null, "user_id", user);
			assertEquals(1, threads.size());
			assertEquals("你好bob", ((Map<?, ?>) threads.get(0)).get("message"));
		}
	}

	@Test
	public void thePollerPostsTheUnreadNotificationWhichOpensTheMessageCentre() throws Exception {
		// A follow and a message give alice two unread items for the poller.
		host.call("follow_user", null, "user_id", bob, "target_user_id", alice);
		message(bob, alice, "hello");
		// The service polls for MS.userId, set here because no screen signed alice in.
		MS.userId = alice;
		Robolectric.buildService(NotificationService.class).create().bind();
		assertTrue(host.await(() -> MS.msg_num == 2));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.await(() -> shadowOf(nm).size() == 1));
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		// The ticker states the count and the tap intent opens the message centre; MS.hasNewFeed
		// stays false.
		assertEquals("您有2条未读消息", shown.tickerText.toString());
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MS_Message.class.getName(), opens.getComponent().getClassName());
		assertFalse(MS.hasNewFeed);
	}
}
