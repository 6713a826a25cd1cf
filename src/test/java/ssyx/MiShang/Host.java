package ssyx.MiShang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ReplacementServer;
import ssyx.MiShang.util.SDCard;

/**
 * The host's part for the tests: the replacement server behind the proxy setting, and the
 * activities and services the app starts, resolved through the manifest and set going.
 */
public class Host {
	public final ReplacementServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	public final List<Service> services = new ArrayList<Service>();

	public Host() throws Exception {
		server = new ReplacementServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Process-wide state starts afresh, as in a new process
		for (Field f : MS.class.getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isFinal(f.getModifiers())) continue;
			Class<?> t = f.getType();
			f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : null);
		}
		for (String name : new String[] { "root", "cache" }) {
			Field f = SDCard.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		LegacyServiceIntents.bound.clear();
	}

	public void stop() {
		for (ActivityController<? extends Activity> c : activities) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// an activity that already finished itself
			}
		}
		server.stop();
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		activities.add(c);
		c.setup();
		return c.get();
	}

	/** Starts the next activity the app asked for, as the system would, and returns it. */
	public Activity next() throws Exception {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) return null;
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null) throw new AssertionError("no activity for " + intent);
		ActivityInfo a = info.activityInfo;
		return launch(Class.forName(a.name).asSubclass(Activity.class), intent);
	}

	/** Runs every service the app started or bound, through the manifest's filters. */
	public List<Service> runServices() throws Exception {
		List<Service> started = new ArrayList<Service>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Service s = Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1).get();
			started.add(s);
		}
		while (!LegacyServiceIntents.bound.isEmpty()) {
			intent = LegacyServiceIntents.bound.remove(0);
			started.add(Robolectric.buildService(serviceClass(intent), intent).create().bind().get());
		}
		services.addAll(started);
		return started;
	}

	private Class<? extends Service> serviceClass(Intent intent) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null) throw new AssertionError("no service for " + intent);
		return Class.forName(info.serviceInfo.name).asSubclass(Service.class);
	}

	/** Lets the app's threads and posts run for a while. */
	public void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads finish and their posts run, until the condition holds. */
	public boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}
}
