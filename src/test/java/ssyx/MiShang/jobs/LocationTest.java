/*
 * Checks the nearby screen and the profile location line against the replacement server, with the
 * GPS fix and geocoder replaced. fix() sets the last known GPS location, and DeviceGeocoder.place
 * is the address lookups give. serverLatitude() reads back the latitude the app saved for a user.
 * The session preferences hold the last place the app used, so the tests seed or inspect it there.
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
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ssyx.MiShang.DeviceGeocoder;
import ssyx.MiShang.Host;
import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.UI.MyHome;
import ssyx.MiShang.UI.Nearby;
import ssyx.MiShang.UI.ThisUser;

/** Jobs 27 and 54: people nearby and the user's location. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends JobTest {
	private String alice, bob;

	@Before
	public void setUp() throws Exception {
		alice = host.account("alice@example.com", "alice", "secret1");
		bob = host.account("bob@example.com", "bob", "secret2");
		// Marks alice as signed in through MS's static fields, without going through the login
		// screens.
		MS.isLogin = true;
		MS.userId = alice;
		// Whatever coordinates are looked up, the place text becomes this address, as the
		// relocation beside carol below shows.
		DeviceGeocoder.place = new Address(Locale.CHINA);
		DeviceGeocoder.place.setAddressLine(0, "北京市海淀区");
	}

	private SharedPreferences session() {
		return host.app.getSharedPreferences("session", Context.MODE_PRIVATE);
	}

	private void fix(double lat, double lon) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/**
	 * The latitude comes back as a Double and reads 0 once the location has been cleared.
	 */
	private double serverLatitude(String user) {
		Map<String, Object> info = host.call("user_info", null, "user_id", user);
		return (Double) info.get("latitude");
	}

	@Test
	public void nearbyListsUsersNearTheStoredPlaceAndRelocatesAndClears() throws Exception {
		// bob sits just beside the stored place and carol in another city, so only bob is listed
		// at first.
		host.call("save_location", null, "user_id", bob, "latitude", "39.99", "longitude", "116.31");
		String carol = host.account("carol@example.com", "carol", "secret3");
		host.call("save_location", null, "user_id", carol, "latitude", "31.23", "longitude", "121.47");
		// Nearby starts from these stored coordinates and place name; the keys are used exactly as
		// written.
		session().edit().putString("last_latitude", "39.98").putString("loast_longitude", "116.30")
				.putString("last_location", "海淀").commit();
		Nearby nearby = host.launch(Nearby.class, new Intent());
		GridView grid = (GridView) nearby.findViewById(R.id.grid);
		TextView place = (TextView) nearby.findViewById(R.id.location_txt);
		assertTrue(host.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1));
		assertEquals("海淀", place.getText().toString());
		host.tap(grid.getChildAt(0).findViewById(R.id.userimg));
		Intent profile = shadowOf(host.app).getNextStartedActivity();
		assertEquals(".UI.ThisUser", profile.getComponent().getShortClassName());
		assertEquals(bob, profile.getStringExtra("user_id"));
		// Relocated beside carol
		fix(31.24, 121.48);
		// Locating shows the geocoded address, lists only carol, stores the address in the session
		// and saves alice's latitude on the server.
		host.tap(nearby.findViewById(R.id.btn_locate));
		assertTrue(host.await(() -> "北京市海淀区".equals(place.getText().toString())));
		assertTrue(host.await(() -> grid.getAdapter().getCount() == 1 && carol.equals(((Map<?, ?>) grid.getAdapter().getItem(0)).get("user_id"))));
		assertEquals("北京市海淀区", session().getString("last_location", ""));
		assertTrue(host.await(() -> serverLatitude(alice) == 31.24));
		// Clearing shows the clear_location text at once, drops the stored latitude and zeroes it
		// on the server.
		host.tap(nearby.findViewById(R.id.btn_clear));
		assertEquals(host.app.getString(R.string.clear_location), place.getText().toString());
		assertFalse(session().contains("last_latitude"));
		assertTrue(host.await(() -> serverLatitude(alice) == 0));
		// Nobody near a fix at sea
		fix(0.5, 160);
		host.tap(nearby.findViewById(R.id.btn_locate));
		// An empty result is reported by the none_nearby toast.
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.none_nearby))));
	}

	@Test
	public void profilesShowTheStoredPlaceAndMyHomeRelocatesOrClears() throws Exception {
		host.call("save_location", null, "user_id", bob, "latitude", "39.99", "longitude", "116.31");
		// Another user's profile turns their saved coordinates into the place line.
		ThisUser other = host.launch(ThisUser.class, new Intent().putExtra("user_id", bob));
		TextView otherPlace = (TextView) other.findViewById(R.id.location_txt);
		assertTrue(host.await(() -> "北京市海淀区".equals(otherPlace.getText().toString())));
		MyHome mine = host.launch(MyHome.class, new Intent());
		TextView place = (TextView) mine.findViewById(R.id.location_txt);
		// With nothing stored, alice's own profile starts on the clear_location text.
		assertEquals(host.app.getString(R.string.clear_location), place.getText().toString());
		// No fix: the relocation says so
		host.tap(place);
		// Tapping the line offers a choice where item 0 relocates and item 1 clears; without a
		// fix, relocating shows the locate_fail toast.
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(options).clickOnItem(0);
		assertTrue(host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.locate_fail))));
		fix(39.98, 116.30);
		host.tap(place);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertTrue(host.await(() -> "北京市海淀区".equals(place.getText().toString())));
		// Once a fix exists, item 0 shows the address and saves the latitude on the server.
		assertTrue(host.await(() -> serverLatitude(alice) == 39.98));
		host.tap(place);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(host.app.getString(R.string.clear_location), place.getText().toString());
		assertTrue(host.await(() -> serverLatitude(alice) == 0));
	}
}
