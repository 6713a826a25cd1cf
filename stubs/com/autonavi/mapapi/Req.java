// Stand-in for the AutoNavi map SDK (no registry serves it): only what the four com.autonavi.mapapi files of the app use.
package com.autonavi.mapapi;

/** A request that answers with h(). */
abstract class Req<V> {
	abstract V h();
}
