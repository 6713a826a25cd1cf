/*
 * Records each activity start that asks for a result, then lets Robolectric handle the start as
 * usual.
 */
package ssyx.MiShang;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/** Keeps which activity asked for a result, so the host can hand the result back to it. */
@Implements(Instrumentation.class)
public class ResultCallers extends ShadowInstrumentation {
	/**
	 * Static and shared across instances; each entry holds the intent, the target activity and the
	 * request code, in that order.
	 */
	static final List<Object[]> pending = new ArrayList<Object[]>();

	@Implementation
	@Override
	protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
			Activity target, Intent intent, int requestCode, Bundle options) {
		// Negative request codes ask for no result, and a null target has nothing to receive one,
		// so such starts are skipped.
		if (target != null && requestCode >= 0) pending.add(new Object[] { intent, target, requestCode });
		return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
	}
}
