// Stand-in for the AutoNavi map SDK (no registry serves it): only what the four com.autonavi.mapapi files of the app use.
package com.autonavi.mapapi;

import java.net.Proxy;

/** Builds requests and takes their results. */
interface ay<T, V> {
	void a(V result);

	Req<V> a(T param, Proxy proxy, String first, String second, String third);
}
