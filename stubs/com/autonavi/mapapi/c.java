// Stand-in for the AutoNavi map SDK (no registry serves it): only what the four com.autonavi.mapapi files of the app use.
package com.autonavi.mapapi;

import java.net.Proxy;

/** A lookup that runs c(param) on a worker thread and hands the result to b. */
abstract class c<T, V> {
	protected Proxy d;
	protected String a;
	protected String b;
	protected String c;

	c(Proxy proxy, String first, String second, String third) {
		d = proxy;
		a = first;
		b = second;
		c = third;
	}

	public void a(T param) {
		new a(param).start();
	}

	protected abstract void b(V result);

	protected abstract V c(Object param);

	class a extends Thread {
		private final Object param;

		a(Object param) {
			this.param = param;
		}

		@Override
		public void run() {
			b(c(param));
		}
	}
}
