// Stand-in for the AutoNavi map SDK (no registry serves it): only what the four com.autonavi.mapapi files of the app use.
package com.autonavi.mapapi;

import android.location.Location;

class PhoneStateManager {
	/** A lookup request. */
	static class b {
	}

	/** A request paired with the location it produced. */
	static class a {
		final b request;
		final Location location;

		a(b request, Location location) {
			this.request = request;
			this.location = location;
		}
	}
}
