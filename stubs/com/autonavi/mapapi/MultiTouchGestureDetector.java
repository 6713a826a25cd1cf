// Stand-in for the AutoNavi map SDK (no registry serves it): only what the four com.autonavi.mapapi files of the app use.
package com.autonavi.mapapi;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

abstract class MultiTouchGestureDetector {
	static boolean m;
	static Method k, l;

	static {
		try {
			k = MotionEvent.class.getMethod("getX", int.class);
			l = MotionEvent.class.getMethod("getY", int.class);
			m = true;
		} catch (NoSuchMethodException e) {
			m = false;
		}
	}

	/** Receives drag and scale gestures. */
	interface Listener {
		boolean onDrag(float dx, float dy);

		boolean onDrag(Matrix matrix);

		boolean onScale(float scale);

		boolean onScale(Matrix matrix);

		boolean startScale(PointF start);

		boolean endScale(float scale, PointF centre);
	}

	Listener a;
	int b;
	Matrix c = new Matrix();
	Matrix d = new Matrix();
	PointF e = new PointF();
	PointF f = new PointF();
	PointF g = new PointF();
	float h;
	float i;
	boolean j;

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	static void access$1600(MotionEvent event) {
	}

	/** The state of the repeating map task. */
	static class a {
		int a;
		State b = new State();
		Handler c;
		Runnable d;
	}

	static class State {
		Object a;
		Tracker d = new Tracker();
		Callbacks e = new Callbacks();
	}

	static class Tracker {
		boolean l;

		void f() {
		}
	}

	static class Callbacks {
		List<ap> f = new ArrayList<ap>();
	}
}
