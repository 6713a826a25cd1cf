// Stand-in for the AutoNavi map SDK (no registry serves it): only what the four com.autonavi.mapapi files of the app use.
package com.autonavi.mapapi;

/** A callback run every 20th tick. */
interface ap {
	void a();
}
