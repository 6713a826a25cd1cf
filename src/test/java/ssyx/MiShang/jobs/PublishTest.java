/*
 * Drives MS_Photo_Pub, the screen that publishes a photo. setUp writes a 120x90 PNG to the DCIM
 * folder and maps a content Uri to that file through DeviceMediaStore.files, which is how the
 * screen finds the picture behind a Uri. pickFromHome takes the album path from the home page:
 * pick, return the Uri as the activity result, then take over the started publish screen. The
 * tests check the board spinner, the text helpers, what happens when the picture is missing,
 * creating a board, and the upload, which runs in a service.
 */
package ssyx.MiShang.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ssyx.MiShang.DeviceMediaStore;
import ssyx.MiShang.HomePage;
import ssyx.MiShang.Host;
import ssyx.MiShang.MS_Photo_Pub;
import ssyx.MiShang.R;
import ssyx.MiShang.util.SDCard;

/** Jobs 36-38: publish a photo. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends JobTest {
	private String alice;
	private Uri picture;

	@Before
	public void setUp() throws Exception {
		alice = host.account("alice@example.com", "alice", "secret1");
		// A picture in the device's store, as the album hands it over
		File file = new File(SDCard.getPath("DCIM"), "beach.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(Host.png(120, 90, 0x228833));
		}
		picture = Uri.parse("content://media/external/images/media/7");
		// Only Uris put in this map resolve to a file. A Uri missing from it, or mapped to null,
		// leaves the screen without a picture.
		DeviceMediaStore.files.put(picture, file.getPath());
	}

	private MS_Photo_Pub pickFromHome() throws Exception {
		HomePage home = host.home(alice, "alice@example.com", "secret1", "alice");
		host.tap(home.findViewById(R.id.selectpic));
		// Item 0 of the picture source dialog is the album pick.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		// Returns the album's answer as the activity result. host.follow() then takes over the
		// publish screen started from that result.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		MS_Photo_Pub pub = (MS_Photo_Pub) host.follow();
		// The preview drawable shows that the Uri was resolved and the picture decoded.
		assertTrue(host.await(() -> ((ImageView) pub.findViewById(R.id.imgpreview)).getDrawable() != null));
		return pub;
	}

	/**
	 * Types the text into the latest dialog's EditText and presses its positive button.
	 */
	private void answer(int id, String text) {
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(ask).getView()).setText(text);
		host.click(ask, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void thePublishScreenPreviewsCountsHelpsAndOffersTheBoardsWithTheLastChosen() throws Exception {
		Map<String, Object> second = host.call("create_board", null, "user_id", alice, "name", "海边");
		// Storing the second board as LastBoardId makes the spinner preselect it. The spinner's
		// three entries are the default board, "海边" and, last at index 2, the create-board item.
		host.app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("LastBoardId", (String) second.get("board_id")).commit();
		MS_Photo_Pub pub = pickFromHome();
		Spinner boards = (Spinner) pub.findViewById(R.id.mypinner);
		assertTrue(host.await(() -> boards.getAdapter() != null && boards.getAdapter().getCount() == 3));
		assertEquals("海边", boards.getSelectedItem());
		assertEquals(host.app.getString(R.string.create_board), boards.getAdapter().getItem(2));
		EditText text = (EditText) pub.findViewById(R.id.comments);
		TextView counter = (TextView) pub.findViewById(R.id.countsNum);
		text.setText("海边");
		// The counter shows characters used over the limit of 140: two characters give "2/140".
		assertEquals("2/140", counter.getText().toString());
		host.tap(pub.findViewById(R.id.btn_at));
		answer(9, "bob");
		host.tap(pub.findViewById(R.id.btn_price));
		answer(10, "99");
		// The @ and price answers are appended after the typed text, each ending with a space:
		// "海边", then "@bob ", then "￥99 ".
		assertEquals("海边@bob ￥99 ", text.getText().toString());
		text.setText(new String(new char[141]).replace('\0', '字'));
		assertEquals("141/140", counter.getText().toString());
		// 141 characters go over the limit, so the counter turns red and a toast warns.
		assertEquals(Color.RED, counter.getCurrentTextColor());
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.over_num_limit))));
		// A share from another app into a cold app signs in and then loads the boards
		host.storeSession(alice, "alice@example.com", "secret1", "alice", "");
		// With a stored session but isLogin false, the screen signs in first. Only then does it
		// load the boards, still three entries.
		ssyx.MiShang.MS.isLogin = false;
		MS_Photo_Pub shared = host.launch(MS_Photo_Pub.class, new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, picture));
		Spinner sharedBoards = (Spinner) shared.findViewById(R.id.mypinner);
		assertTrue(host.await(() -> sharedBoards.getAdapter() != null && sharedBoards.getAdapter().getCount() == 3));
		// No picture: the screen says so and closes
		MS_Photo_Pub none = host.launch(MS_Photo_Pub.class, new Intent().putExtra("uri", Uri.parse("content://media/none")));
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& host.app.getString(R.string.miss_image).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString())));
		host.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(none.isFinishing());
		// Nor is there one behind a link whose picture is gone
		Uri gone = Uri.parse("content://media/external/images/media/8");
		// A Uri mapped to a null path counts as missing in the same way.
		DeviceMediaStore.files.put(gone, null);
		MS_Photo_Pub missing = host.launch(MS_Photo_Pub.class, new Intent().putExtra("uri", gone));
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog().isShowing()
				&& host.app.getString(R.string.miss_image).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString())));
		host.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(missing.isFinishing());
	}

	@Test
	public void anAccountWithNoBoardYetIsOfferedToCreateOne() throws Exception {
		// The server once answered that there was no board, and the app keeps that answer
		host.app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("cached_board_list", "[]").commit();
		MS_Photo_Pub pub = pickFromHome();
		Spinner boards = (Spinner) pub.findViewById(R.id.mypinner);
		assertTrue(host.await(() -> boards.getAdapter() != null && boards.getAdapter().getCount() == 1));
		assertEquals(host.app.getString(R.string.create_board), boards.getAdapter().getItem(0));
	}

	@Test
	public void aBoardIsCreatedWhilePublishingAndThenChosen() throws Exception {
		MS_Photo_Pub pub = pickFromHome();
		Spinner boards = (Spinner) pub.findViewById(R.id.mypinner);
		assertTrue(host.await(() -> boards.getAdapter() != null && boards.getAdapter().getCount() == 2));
		host.tap(pub.findViewById(R.id.addboard));
		// An empty name is refused with a toast, and no board is created.
		answer(8, "");
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.empty_board_name_alert))));
		// Selecting index 1, the create-board item at the end, opens the name dialog again.
		boards.setSelection(1);
		host.settle(100);
		answer(8, "旅行");
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.create_board_success))));
		List<Map<String, Object>> mine = host.call("myboards", null, "user_id", alice);
		assertEquals(2, mine.size());
		String created = (String) mine.get(1).get("board_id");
		// The new board, second in the server's list, becomes LastBoardId so that later publishing
		// preselects it.
		assertEquals(created, host.app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("LastBoardId", ""));
	}

	@Test
	public void publishingUploadsThePictureWhichThenShowsOnTheUsersPicturesAndBoard() throws Exception {
		MS_Photo_Pub pub = pickFromHome();
		Spinner boards = (Spinner) pub.findViewById(R.id.mypinner);
		assertTrue(host.await(() -> boards.getAdapter() != null && boards.getAdapter().getCount() == 2));
		((EditText) pub.findViewById(R.id.comments)).setText("沙滩");
		host.tap(pub.findViewById(R.id.btn_ok));
		// The screen closes at once on OK. The upload runs in a service, which only
		// host.runServices sets going.
		assertTrue(pub.isFinishing());
		host.runServices();
		assertTrue(host.await(() -> ShadowToast.showedToast("上传成功")));
		List<Map<String, Object>> pins = host.call("user_pins", null, "user_id", alice);
		assertEquals(1, pins.size());
		// The server stores the width of the uploaded PNG, 120, showing that the file itself was
		// sent.
		assertEquals(120, pins.get(0).get("img_width"));
		Map<String, Object> board = host.call("board", null, "board_id", host.firstBoard(alice));
		assertEquals(1, board.get("pin_count"));
		Map<String, Object> detail = host.call("pin_detail", null, "pin_id", (String) pins.get(0).get("pin_id"));
		assertEquals("沙滩", detail.get("desc"));
		assertNotNull(detail.get("img_url"));
	}
}
