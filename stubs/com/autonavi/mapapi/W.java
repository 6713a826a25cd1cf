// Stand-in for the AutoNavi map SDK (no registry serves it): only what the four com.autonavi.mapapi files of the app use.
package com.autonavi.mapapi;

/** Listener for a finished location lookup. */
interface W {
	void onTransComplete(PhoneStateManager.a result);
}
