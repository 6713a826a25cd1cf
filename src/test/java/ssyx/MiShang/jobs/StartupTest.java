/*
 * Robolectric tests of app start-up through host.startApp, with sessions planted by
 * host.storeSession. A matching stored session opens HomePage, even with the server stopped. No
 * session, or a bad stored hash, opens PrePuzzle. Having no network shows a dialog on MS_Splash
 * that re-checks on return. A later background sign-in that the server refuses clears the session.
 * The tests also cover the avatar fetch and cache clearing from the exit dialog, and they read the
 * static MS fields isLogin, userId and netState.
 */
package ssyx.MiShang.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ImageButton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ssyx.MiShang.HomePage;
import ssyx.MiShang.Host;
import ssyx.MiShang.MS;
import ssyx.MiShang.MS_Splash;
import ssyx.MiShang.PrePuzzle;
import ssyx.MiShang.R;
import ssyx.MiShang.mishang;
import ssyx.MiShang.util.SDCard;

/** Jobs 1-5: start-up, sign-in and session work. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends JobTest {

	@Test
	public void storedCredentialsSignInOfflineAndOpenHome() throws Exception {
		String id = host.account("alice@example.com", "alice", "secret1");
		host.storeSession(id, "alice@example.com", "secret1", "alice", "");
		// Stopping the server proves that the first sign-in decision rests on the stored session
		// alone.
		host.server.stop(); // the offline check needs no server
		Activity shown = host.startApp();
		assertEquals(HomePage.class, shown.getClass());
		assertTrue(ShadowToast.showedToast("欢迎\"alice\"回来"));
		assertEquals(id, MS.userId);
	}

	@Test
	public void noOrWrongStoredCredentialsOpenTheGuestScreen() throws Exception {
		assertEquals(PrePuzzle.class, host.startApp().getClass());
		String id = host.account("alice@example.com", "alice", "secret1");
		host.storeSession(id, "alice@example.com", "secret1", "alice", "");
		// Replacing the stored hash makes the local credential check fail, so the guest screen
		// opens and isLogin stays false.
		host.app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("hash", "0000").commit();
		assertEquals(PrePuzzle.class, host.startApp().getClass());
		assertFalse(MS.isLogin);
	}

	@Test
	public void withoutNetworkOffersSettingsAndChecksAgainOnReturn() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the "network comes back" step can restore the same info.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the splash shows the no_network dialog and MS.netState becomes
		// -1. Its positive button opens WirelessSettings.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MS_Splash> splash = org.robolectric.Robolectric.buildActivity(MS_Splash.class).setup();
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.no_network), shadowOf(dialog).getTitle().toString());
		assertEquals(-1, MS.netState);
		host.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.android.settings.WirelessSettings",
				shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		// The user turns the network on and comes back
		shadowOf(cm).setActiveNetworkInfo(network);
		// Driving the splash through stop and resume runs the network check again. Now it
		// succeeds, and with no session the splash finishes into PrePuzzle.
		splash.pause().stop().restart().start().resume();
		assertTrue(host.await(() -> splash.get().isFinishing()));
		assertEquals(PrePuzzle.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPasswordTheServerRefusesClearsTheSession() throws Exception {
		// The server holds "changed1" but the stored session has "secret1". The local check passes
		// and HomePage opens first, and only the background sign-in finds the mismatch.
		String id = host.account("alice@example.com", "alice", "changed1");
		host.storeSession(id, "alice@example.com", "secret1", "alice", "");
		assertEquals(HomePage.class, host.startApp().getClass());
		assertTrue(host.await(() -> !MS.isLogin));
		assertTrue(host.await(() -> host.app.getSharedPreferences("session", Context.MODE_PRIVATE).getAll().isEmpty()));
		assertTrue(host.await(() -> ShadowToast.showedToast("邮箱或密码错误")));
		// The stored credentials went to this app's own service alone
		Intent auth = host.services.stream().map(c -> c.getIntent())
				.filter(i -> MS.action.background_auth.equals(i.getAction())).findFirst().get();
		assertEquals(host.app.getPackageName(), auth.getPackage());
	}

	@Test
	public void theSignedInUsersAvatarIsFetchedAndShownOnHome() throws Exception {
		String id = host.account("alice@example.com", "alice", "secret1");
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// A 128x128 PNG is stored on the server as alice's avatar, and its img_url goes into the
		// stored session so that start-up fetches it.
		files.put("avatar", Host.png(128, 128, 0xcc3300));
		Map<String, Object> set = host.call("avatar_set", files, "user_id", id);
		host.storeSession(id, "alice@example.com", "secret1", "alice", (String) set.get("img_url"));
		HomePage home = (HomePage) host.startApp();
		mishang app = (mishang) host.app;
		assertTrue(host.await(() -> app.getAvatar() != null));
		assertEquals(128, app.getAvatar().getWidth());
		// Pausing and resuming the top activity makes HomePage redraw its edit button, which shows
		// the avatar scaled to 40 pixels.
		host.activities.get(host.activities.size() - 1).pause().resume();
		BitmapDrawable shown = (BitmapDrawable) ((ImageButton) home.findViewById(R.id.edit)).getDrawable();
		assertEquals(40, shown.getBitmap().getWidth());
	}

	@Test
	public void exitingWithClearCacheTickedEmptiesTheImageCache() throws Exception {
		String id = host.account("alice@example.com", "alice", "secret1");
		host.storeSession(id, "alice@example.com", "secret1", "alice", "");
		HomePage home = (HomePage) host.startApp();
		File cached = new File(SDCard.getCachePath(), "x.msh");
		assertTrue(cached.createNewFile());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.exit_confirm), shadowOf(dialog).getTitle().toString());
		// The exit dialog carries a delcache box. Ticking it and confirming finishes home and
		// starts a service, which deletes the cached file and then shows the del_cache_end toast.
		CheckBox clear = (CheckBox) dialog.findViewById(R.id.delcache);
		assertNotNull(clear);
		clear.setChecked(true);
		host.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
		host.runServices();
		assertTrue(host.await(() -> !cached.exists()));
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.del_cache_end))));
	}
}
