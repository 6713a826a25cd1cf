/*
 * Replaces Geocoder's reverse lookup. Any coordinates give a list holding the static place, or an
 * empty list while place is null; maxResults is ignored.
 */
package ssyx.MiShang;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder: it names the place that a test says lies at the fix. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
	public static Address place;

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		if (place != null) found.add(place);
		return found;
	}
}
