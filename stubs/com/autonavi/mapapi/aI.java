// Stand-in for the AutoNavi map SDK (no registry serves it): only what the four com.autonavi.mapapi files of the app use.
package com.autonavi.mapapi;

import android.location.Location;

import java.net.Proxy;

/** A location lookup against the map server; there is no such server here, so no fix: null. */
class aI extends Req<Location> {
	aI(PhoneStateManager.b request, Proxy proxy, String first, String second, String third) {
	}

	@Override
	Location h() {
		return null;
	}
}
