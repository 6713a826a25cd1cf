/*
 * Changes Robolectric's context shadow in two ways: service intents are checked only when the app
 * targets Lollipop or later, and every intent passed to bindService is recorded before binding
 * goes ahead.
 */
package ssyx.MiShang;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The platform takes implicit service intents from an app that targets SDK 20 or lower, as this
 * one does; Robolectric refuses them whatever the target. Bound intents are kept for the host.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl {
	/**
	 * Static and shared by every shadowed context, appended in call order.
	 */
	static final List<Intent> bound = new ArrayList<Intent>();

	@Override
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(intent);
		}
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		// Recorded before delegating, so an intent is kept even if the bind then fails.
		bound.add(intent);
		return super.bindService(intent, conn, flags);
	}
}
