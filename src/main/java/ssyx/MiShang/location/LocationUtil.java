/*
 * Wraps Android's LocationManager and the autonavi Geocoder. getLocation reads only cached fixes,
 * never requesting new ones, so it can return null. It tries, in order: GPS, the best enabled
 * fine-accuracy low-power provider, the best enabled provider with no accuracy requirement, and
 * finally the network provider. getAddress reverse-geocodes the first match into a single string,
 * and getDistance gives the great-circle distance in meters.
 */
package ssyx.MiShang.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.autonavi.mapapi.Geocoder;

import java.io.IOException;
import java.util.List;

import ssyx.MiShang.R;
import ssyx.MiShang.common.ToastHandler;

/**
 * 定位类
 */
public class LocationUtil {
	private LocationManager locationManager;
	private Context context;
	public static final double INVALID_LOCATION = 0.0;
	/**
	 * Equatorial radius in meters, which makes getDistance return meters.
	 */
	private final double EARTH_RADIUS = 6378137.0;

	public LocationUtil(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 返回最小时间内最大精度的地址
	 */
	public Location getLocation() {
		// getLastKnownLocation returns only what a provider has cached. The log line that follows
		// is written whether or not a fix was found.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Log.e("Location", "location from GPS");
		if (location == null) {
			Criteria myCri = new Criteria();
			myCri.setAccuracy(Criteria.ACCURACY_FINE);
			myCri.setAltitudeRequired(false);
			myCri.setBearingRequired(false);
			myCri.setCostAllowed(false);
			myCri.setSpeedRequired(false);
			myCri.setPowerRequirement(Criteria.POWER_LOW);
			String myProvider = locationManager.getBestProvider(myCri, true);

			// No provider is enabled when getBestProvider gives null: no fix from there.
			location = myProvider == null ? null : locationManager.getLastKnownLocation(myProvider);
			Log.e("Location", "location from high accuracy");
			if (location == null) {
				// Dropping the accuracy requirement lets coarse providers be picked when no fine
				// one had a cached fix.
				myCri.setAccuracy(Criteria.NO_REQUIREMENT);
				String newProvider = locationManager.getBestProvider(myCri, true);
				location = newProvider == null ? null : locationManager.getLastKnownLocation(newProvider);
				Log.e("Location", "location from lower accuracy");
			}
		}
		if (location == null) {
			// Used as the last fallback; a null here is passed on to the caller.
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Log.e("Location", "location from network");
		}
		return location;
	}

	public String getCity(Address address) {
		return null;
	}

	public String getAddress(Location location) {
		return getAddress(location,1);
	}

	public String getAddress(Location location, int max) {
		if (location != null)
			return getAddress(location.getLatitude(), location.getLongitude(), max);
		else
			return null;
	}

	/**
	 * 使用高德的google包获取地址
	 */
	public String getAddress(double latitude, double longitude, int max) {
		// Built on every call from the context and a resource string.
		Geocoder geocoder = new Geocoder(context,
				context.getString(R.string.autonavi));
		List<Address> locations;
		// On an IOException a null_address toast is shown through the context cast to
		// ToastHandler, and null is returned.
		try {
			locations = geocoder.getFromLocation(latitude, longitude, max);
			// 没有查到地址
			if (locations == null || locations.isEmpty())
				return null;
			Address address = locations.get(0);
			
			String result = "";
			// getMaxAddressLineIndex is -1 when there are no lines, so the result is then "".
			// Lines are joined with no separator, so "A" and "B" give "AB".
			for (int i = 0; i < address.getMaxAddressLineIndex() + 1; i++) {
				result += address.getAddressLine(i);
			}
			return result;
		} catch (IOException e) {
			((ToastHandler)context).showToast(R.string.null_address);
			e.printStackTrace();
		}
		return null;
	}

	public double getDistance(Location locA, Location locB) {
		return getDistance(locA.getLatitude(),locA.getLongitude(),locB.getLatitude(),locB.getLongitude());
	}
	
	/**
	 * 获取两点间距离
	 */
	public double getDistance(double lt1, double ln1, double lt2, double ln2) {
		double radLat1 = (lt1 * Math.PI / 180.0);
		double radLat2 = (lt2 * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (ln1 - ln2) * Math.PI / 180.0;
		// Haversine formula. For example, from (0,0) to (0,1): a = 0 and b ≈ 0.0174533, so s
		// equals b, and s * EARTH_RADIUS ≈ 111319.49 meters.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		// Rounds to four decimal places by scaling by 10000, rounding, and dividing back.
		return (Math.round(s * EARTH_RADIUS * 10000) / 10000.0);
	}
}
