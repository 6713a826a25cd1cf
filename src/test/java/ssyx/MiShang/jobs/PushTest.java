/*
 * Robolectric tests of the pushed board and wallpaper. A pin on bob's board reaches alice's home
 * screen through the "push_data" preferences, under the keys push_key, wall_paper and push_ready.
 * Each test fixes the active network through the ConnectivityManager shadow, then drives the app
 * by signing in, starting the data_downloader service or sending system broadcasts. It then polls
 * those preferences with host.await. The first test is a chain of stages whose order matters:
 * fetch on Wi-Fi, no second fetch, pending on mobile data, then re-armed by the receivers.
 * MS.netState is a static field that the test and the app both write.
 */
package ssyx.MiShang.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ssyx.MiShang.DeviceWallpaper;
import ssyx.MiShang.HomePage;
import ssyx.MiShang.Host;
import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.util.SDCard;
import ssyx.MiShang.util.Verify;

/** Jobs 14 and 55: the pushed board and wallpaper, and the two receivers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode from their real files, or not at all

public class PushTest extends JobTest {
	/**
	 * alice and bob are the account ids that host.account returns. bobBoard is bob's first board,
	 * the one the pins in these tests go to.
	 */
	private String alice, bob, bobBoard;
	/**
	 * Fetched once in setUp so that every network() call configures the same shadow the app reads.
	 */
	private ConnectivityManager cm;

	@Before
	public void setUp() throws Exception {
		alice = host.account("alice@example.com", "alice", "secret1");
		bob = host.account("bob@example.com", "bob", "secret2");
		bobBoard = host.firstBoard(bob);
		cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Marks a connected, available active network of the given type, TYPE_WIFI or TYPE_MOBILE,
	 * with subtype 0.
	 */
	private void network(int type) {
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * The preference file the app writes and these tests read back.
	 */
	private SharedPreferences push() {
		return host.app.getSharedPreferences("push_data", Context.MODE_PRIVATE);
	}

	@Test
	public void pushedDataIsFetchedOnWifiMarkedPendingOnMobileAndRearmedByTheReceivers() throws Exception {
		// The pin comes before sign-in, so the first fetch after home opens already has a board to
		// push.
		host.pin(bob, bobBoard, "first");
		network(ConnectivityManager.TYPE_WIFI);
		HomePage home = host.home(alice, "alice@example.com", "secret1", "alice");
		assertTrue(host.await(() -> bobBoard.equals(push().getString("push_key", ""))));
		assertTrue(host.await(() -> !push().getString("wall_paper", "").isEmpty()));
		// The downloaded image always sits at this fixed name in the temp folder, so its presence
		// proves the download happened.
		File wallpaper = new File(SDCard.getPath("temp") + Verify.MD5("tempwallpaperimg") + ".msh");
		assertTrue(wallpaper.exists());
		ImageView picture = (ImageView) home.findViewById(R.id.adpic);
		// Waits until the view holds a BitmapDrawable 60 pixels wide. The NATIVE graphics mode on
		// the class is what lets the file decode to a real size.
		assertTrue(host.await(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 60));
		// The same pushed image is not fetched again
		assertTrue(wallpaper.setLastModified(1000));
		host.app.startService(new Intent(MS.action.data_downloader));
		host.runServices();
		// A fixed wait rather than await, because "nothing changed" has no condition that can turn
		// true.
		host.settle(300);
		assertEquals(1000, wallpaper.lastModified());
		// On mobile data a new image waits
		host.pin(bob, bobBoard, "second");
		// Kept so that the check below can prove wall_paper still points at the first image and
		// not the second pin's.
		String before = push().getString("wall_paper", "");
		network(ConnectivityManager.TYPE_MOBILE);
		// The test sets 1 by hand here. The connectivity receiver derives 1 on its own for this
		// mobile network (see the check after the broadcast).
		MS.netState = 1;
		host.app.startService(new Intent(MS.action.data_downloader));
		host.runServices();
		assertTrue(host.await(() -> push().getBoolean("push_ready", false)));
		assertEquals(before, push().getString("wall_paper", ""));
		// The system's broadcasts reach the declared receivers
		push().edit().putBoolean("push_ready", false).commit();
		host.app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		assertTrue(host.await(() -> push().getBoolean("push_ready", false)));
		// Starting from 0 shows that the connectivity receiver recomputed the state: a mobile
		// network gives 1, it clears push_ready, and it starts data_downloader again.
		MS.netState = 0;
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(host.await(() -> !push().getBoolean("push_ready", true)));
		assertEquals(1, MS.netState);
		assertEquals(MS.action.data_downloader, shadowOf(host.app).getNextStartedService().getAction());
	}

	@Test
	public void thePicturesDialogSetsTheWallpaperOrOpensThePushedBoard() throws Exception {
		// Wi-Fi is active, and nothing is pinned yet at sign-in, so the first dialog offers only
		// one choice.
		network(ConnectivityManager.TYPE_WIFI);
		HomePage home = host.home(alice, "alice@example.com", "secret1", "alice");
		host.settle(300);
		// Nothing pushed: only the wallpaper, from the bundled picture
		host.tap(home.findViewById(R.id.adpic));
		AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, empty.getListView().getAdapter().getCount());
		shadowOf(empty).clickOnItem(0);
		// With nothing pushed, the single item sets the wallpaper from the bundled
		// R.drawable.test.
		assertEquals(R.drawable.test, DeviceWallpaper.resource);
		// A pushed board and image
		host.pin(bob, bobBoard, "first");
		host.app.startService(new Intent(MS.action.data_downloader));
		host.runServices();
		assertTrue(host.await(() -> !push().getString("wall_paper", "").isEmpty()));
		host.settle(200);
		host.tap(home.findViewById(R.id.adpic));
		AlertDialog pushed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, pushed.getListView().getAdapter().getCount());
		shadowOf(pushed).clickOnItem(0);
		assertEquals(60, DeviceWallpaper.bitmap.getWidth());
		// Tapped again for a fresh dialog, whose item 1 is then chosen.
		host.tap(home.findViewById(R.id.adpic));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent board = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.Board", board.getComponent().getShortClassName());
		assertEquals(bobBoard, board.getStringExtra("board_id"));
	}
}
