/*
 * Robolectric tests of the settings screen EditOption, which is opened from HomePage's options
 * menu, and of the screens its rows lead to. These cover profile editing, the avatar crop and
 * upload, binding of share accounts, the auto network-state switch, cache clearing, feedback, help
 * and about. Every test enters through settings(), which signs alice in and keeps the HomePage in
 * the home field for later steps. Outcomes are checked against the host's server through
 * host.call, and against the "session", "SNS" and "push_data" preferences. They are also checked
 * against static flags in MS, so the steps inside each test run in a fixed order.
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
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ssyx.MiShang.HomePage;
import ssyx.MiShang.Host;
import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.About;
import ssyx.MiShang.UI.AvatarUpload;
import ssyx.MiShang.UI.EditDetail;
import ssyx.MiShang.UI.EditOption;
import ssyx.MiShang.UI.Help;
import ssyx.MiShang.UI.Login;
import ssyx.MiShang.UI.MyHome;
import ssyx.MiShang.UI.Repin;
import ssyx.MiShang.UI.ShareSetting;
import ssyx.MiShang.util.SDCard;

/** Jobs 48-53: settings, profile editing, avatar, share accounts, cache, help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends JobTest {
	/**
	 * home stays null until settings() runs, so any test that touches it must call settings()
	 * first.
	 */
	private String alice;
	private HomePage home;

	@Before
	public void setUp() throws Exception {
		alice = host.account("alice@example.com", "alice", "secret1");
		// bob's account exists only to make the name "bob" already taken in the profile test.
		host.account("bob@example.com", "bob", "secret2");
	}

	private EditOption settings() throws Exception {
		home = host.home(alice, "alice@example.com", "secret1", "alice");
		// The menu item with id Menu.FIRST + 3 is the one that starts EditOption. host.next
		// returns the activity that started next.
		home.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.view.Menu.FIRST + 3));
		return (EditOption) host.next();
	}

	/**
	 * Sets the text directly, with no key events, so listeners on the field see only the final
	 * text.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void theProfileIsEditedWithTheNameRuleAndSaved() throws Exception {
		EditOption settings = settings();
		host.tap(settings.findViewById(R.id.editOption1));
		EditDetail edit = (EditDetail) host.next();
		assertEquals("alice", ((EditText) edit.findViewById(R.id.nameEdit)).getText().toString());
		AutoCompleteTextView city = (AutoCompleteTextView) edit.findViewById(R.id.cityEdit);
		// The city suggestions are exactly the entries of R.array.city, with none added or
		// dropped.
		assertEquals(host.app.getResources().getStringArray(R.array.city).length, city.getAdapter().getCount());
		// A photo from the camera goes to the crop
		host.tap(edit.findViewById(R.id.avedit));
		// Item 1 of the picture dialog takes a camera photo. The URI that host.shoot returns must
		// be the data of the crop request that follows.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		android.net.Uri photo = host.shoot(edit);
		assertNotNull(photo);
		assertEquals(photo, shadowOf(edit).getNextStartedActivityForResult().intent.getData());
		// A one-character name breaks the name rule. The field gets a background as a marker and a
		// rule toast shows, without any server call.
		type(edit, R.id.nameEdit, "a");
		host.tap(edit.findViewById(R.id.summit));
		assertNotNull(edit.findViewById(R.id.nameEdit).getBackground());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("用户名必须为"));
		// The name passes the local rule but is taken on the server, so the screen shows the
		// server's refusal and stays open.
		type(edit, R.id.nameEdit, "bob");
		host.tap(edit.findViewById(R.id.summit));
		assertTrue(host.await(() -> "该用户名已被使用".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(edit.isFinishing());
		type(edit, R.id.nameEdit, "艾丽丝");
		// The second radio button is stored as gender "F", as the login read-back below shows.
		host.tap(edit.findViewById(R.id.myRadioButton2));
		city.setText("杭州");
		type(edit, R.id.signedit, "爱拍照");
		assertTrue(host.tapsAtOnceWhileServerIsSlow(edit.findViewById(R.id.summit)));
		assertTrue(host.await(edit::isFinishing));
		// The values are read back from the server's login reply, not from the screen, so they
		// prove what was saved.
		Map<String, Object> profile = host.call("login", null, "email", "alice@example.com", "pwd", "secret1");
		assertEquals("艾丽丝", profile.get("user_name"));
		assertEquals("F", profile.get("gender"));
		assertEquals("杭州", profile.get("city"));
		assertEquals("爱拍照", profile.get("signature"));
	}

	@Test
	public void aNewAvatarIsCroppedUploadedAndShownOnMyHomeAndHome() throws Exception {
		EditOption settings = settings();
		host.tap(settings.findViewById(R.id.editOption2));
		// Item 0 is the gallery. The picked content URI then leads to a CROP request for a
		// 128-pixel output.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/1")));
		Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A photo from the camera goes to the crop as well
		host.tap(settings.findViewById(R.id.editOption2));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		android.net.Uri photo = host.shoot(settings);
		assertNotNull(photo);
		assertEquals(photo, shadowOf(settings).getNextStartedActivityForResult().intent.getData());
		assertEquals(128, crop.getIntExtra("outputX", 0));
		Bitmap square = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		// The crop returns a 128x128 bitmap in the "data" extra, and host.follow picks up the
		// AvatarUpload screen that this result starts.
		shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square));
		AvatarUpload upload = (AvatarUpload) host.follow();
		assertNotNull(((ImageView) upload.findViewById(R.id.img_pick)).getDrawable());
		host.tap(upload.findViewById(R.id.ok));
		assertTrue(host.await(upload::isFinishing));
		Map<String, Object> info = host.call("user_info", null, "user_id", alice);
		// The server stores the upload under a path starting with "avatars/". MS.avatarChanged
		// tells other screens to reload the avatar.
		assertTrue(((String) info.get("user_img_url")).startsWith("avatars/"));
		assertTrue(MS.avatarChanged);
		MyHome mine = host.launch(MyHome.class, new Intent());
		// MyHome shows the avatar at its full 128 pixels, while HomePage's edit button shows it
		// scaled to 40 after host.back returns to it.
		assertEquals(128, ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.userPhoto)).getDrawable()).getBitmap().getWidth());
		host.back(home);
		assertEquals(40, ((BitmapDrawable) ((ImageButton) home.findViewById(R.id.edit)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void shareAccountsAreBoundAndUnboundAndRepinsSyncBoxesFollow() throws Exception {
		EditOption settings = settings();
		host.tap(settings.findViewById(R.id.editOption3));
		ShareSetting share = (ShareSetting) host.next();
		View unbind = share.findViewById(R.id.unbind1);
		// Before binding, a hidden button may be GONE or INVISIBLE, and both count as hidden.
		// After unbinding, it must be INVISIBLE exactly.
		assertEquals(View.GONE, unbind.getVisibility() == View.INVISIBLE ? View.GONE : unbind.getVisibility());
		// Binding the first share icon stores sina_uid in "SNS" and shows the bind_success toast.
		host.tap(share.findViewById(R.id.shareIcon1));
		assertEquals(View.VISIBLE, unbind.getVisibility());
		assertNotNull(host.app.getSharedPreferences("SNS", Context.MODE_PRIVATE).getString("sina_uid", null));
		assertTrue(ShadowToast.showedToast(host.app.getString(R.string.bind_success)));
		// A Repin screen opened while bound pre-ticks only the first sync box.
		Repin repin = host.launch(Repin.class, new Intent().putExtra("pin_id", "1").putExtra("desc", ""));
		assertTrue(((CheckBox) repin.findViewById(R.id.syc_opt1)).isChecked());
		assertFalse(((CheckBox) repin.findViewById(R.id.syc_opt2)).isChecked());
		host.tap(unbind);
		assertEquals(View.INVISIBLE, unbind.getVisibility());
		assertNull(host.app.getSharedPreferences("SNS", Context.MODE_PRIVATE).getString("sina_uid", null));
		// A new Repin is needed because each screen reads the bound accounts when it is created.
		// After unbinding, its first box starts unticked.
		Repin again = host.launch(Repin.class, new Intent().putExtra("pin_id", "1").putExtra("desc", ""));
		assertFalse(((CheckBox) again.findViewById(R.id.syc_opt1)).isChecked());
	}

	@Test
	public void turningAutoNetworkStateOffIsKeptAndLetsThePushImageDownloadOnMobileData() throws Exception {
		// The variable name is bob, but it holds carol's account. Its pin gives the start-up
		// something to push.
		String bob = host.account("carol@example.com", "carol", "secret3");
		host.pin(bob, host.firstBoard(bob), "push");
		EditOption settings = settings();
		// With the switch on, the start on mobile data left the push image pending
		assertTrue(host.await(() -> host.app.getSharedPreferences("push_data", 0).getBoolean("push_ready", false)));
		assertEquals("", host.app.getSharedPreferences("push_data", 0).getString("wall_paper", ""));
		CheckBox auto = (CheckBox) settings.findViewById(R.id.autoState);
		// Both check boxes have empty text, so their labels must come from other views.
		assertEquals("", auto.getText().toString() + ((CheckBox) settings.findViewById(R.id.delcache)).getText());
		assertTrue(auto.isChecked());
		// The editOption5 row toggles autoState, and a freshly launched EditOption reads the
		// stored value back.
		host.tap(settings.findViewById(R.id.editOption5));
		assertFalse(auto.isChecked());
		EditOption reopened = host.launch(EditOption.class, new Intent());
		assertFalse(((CheckBox) reopened.findViewById(R.id.autoState)).isChecked());
		// On mobile data the push image now downloads as on Wi-Fi
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// netState is reset and the app restarted on mobile data. With the switch off, the push
		// image now fills wall_paper.
		MS.netState = 0;
		host.startApp();
		assertTrue(host.await(() -> !host.app.getSharedPreferences("push_data", 0).getString("wall_paper", "").isEmpty()));
	}

	@Test
	public void alwaysClearingTheCacheIsKeptAndUsedOnExitAndClearingNowEmptiesIt() throws Exception {
		EditOption settings = settings();
		// The editOption9 row ticks delcache and stores AlwaysDelCache in "session".
		host.tap(settings.findViewById(R.id.editOption9));
		assertTrue(((CheckBox) settings.findViewById(R.id.delcache)).isChecked());
		assertTrue(host.app.getSharedPreferences("session", 0).getBoolean("AlwaysDelCache", false));
		File cached = new File(SDCard.getCachePath(), "a.msh");
		assertTrue(cached.createNewFile());
		// The editOption10 row empties the cache at once through a service, so host.runServices
		// must run before the file disappears.
		host.tap(settings.findViewById(R.id.editOption10));
		host.runServices();
		assertTrue(host.await(() -> !cached.exists()));
		// The exit dialog's delcache box starts ticked because of the stored preference.
		// Confirming it starts the del_cache service.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((CheckBox) exit.findViewById(R.id.delcache)).isChecked());
		host.click(exit, android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals(MS.action.del_cache, shadowOf(host.app).getNextStartedService().getAction());
	}

	@Test
	public void feedbackOpensFromSettingsAndLoginAndHelpAndAboutOpenAndGoBack() throws Exception {
		EditOption settings = settings();
		host.tap(settings.findViewById(R.id.editOption6));
		Login login = host.launch(Login.class, new Intent());
		host.tap(login.findViewById(R.id.feedback));
		// Both the settings row and the login screen's feedback button must log "feedback opened"
		// under this tag, which makes two entries in all.
		assertEquals(2, ShadowLog.getLogsForTag("UMFeedbackService").stream()
				.filter(l -> l.msg.startsWith("feedback opened")).count());
		// Help closes from its guid button, and About closes from backward.
		host.tap(settings.findViewById(R.id.editOption8));
		Help help = (Help) host.next();
		host.tap(help.findViewById(R.id.guid));
		assertTrue(help.isFinishing());
		host.tap(settings.findViewById(R.id.editOption7));
		About about = (About) host.next();
		host.tap(about.findViewById(R.id.backward));
		assertTrue(about.isFinishing());
	}
}
