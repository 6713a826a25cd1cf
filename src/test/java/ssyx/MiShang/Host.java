/*
 * Plays the device and the system around the app in Robolectric tests. The constructor points the
 * plain-http proxy at a ReplacementServer and resets statics that would carry over between tests;
 * stop must be called afterwards. next, runServices and follow take the intents the app queued,
 * resolve them through the manifest, run them, and deliver results back to callers. frame, settle
 * and await move the main looper and draw the top window, so posted work and animations run. The
 * remaining helpers supply input and server-side setup.
 */
package ssyx.MiShang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import server.ReplacementServer;
import ssyx.MiShang.common.SPHelper;
import ssyx.MiShang.util.SDCard;
import ssyx.MiShang.util.Verify;

/**
 * The host's part for the tests: the replacement server behind the proxy setting, and the
 * activities and services the app starts, resolved through the manifest and set going.
 */
public class Host {
	public final ReplacementServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller built, in start order. stop tears them all down, and frame searches this
	 * list from the end for the top window.
	 */
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	public final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	public Host() throws Exception {
		// Port 0 is asked for, and the port actually used is read back below for the proxy.
		server = new ReplacementServer(0);
		// HttpURLConnection and the HttpClient built with system properties both honour these, so
		// app requests reach the server whatever host their URLs name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Process-wide state starts afresh, as in a new process
		for (Field f : MS.class.getDeclaredFields()) {
			// Constants are skipped. Every other static field gets false, 0 or null by its type,
			// so only boolean, int and reference fields can be handled.
			if (java.lang.reflect.Modifier.isFinal(f.getModifiers())) continue;
			Class<?> t = f.getType();
			f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : null);
		}
		// setAccessible lets reflection reach these fields whatever their access, so SDCard keeps
		// nothing from an earlier test.
		for (String name : new String[] { "root", "cache" }) {
			Field f = SDCard.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Queues and device records shared as statics are emptied, so nothing bound, pending or
		// stored leaks across tests.
		LegacyServiceIntents.bound.clear();
		ResultCallers.pending.clear();
		DeviceWallpaper.bitmap = null;
		DeviceWallpaper.resource = 0;
		DeviceGeocoder.place = null;
		DeviceMediaStore.files.clear();
		Robolectric.buildContentProvider(DeviceMediaStore.class).create("media");
		// The device has its SD card mounted
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public void stop() {
		// Activities end first, through pause, stop and destroy, then services, then the server. A
		// controller that can't take a step throws and is passed over, so the rest still end.
		for (ActivityController<? extends Activity> c : activities) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// an activity that already finished itself
			}
		}
		for (ServiceController<? extends Service> c : services) {
			try {
				c.destroy();
			} catch (RuntimeException ignored) {
				// a service that already stopped itself
			}
		}
		server.stop();
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		activities.add(c);
		// setup takes the activity through create, start, postCreate, resume and visible. The
		// controller is listed before this, so stop reaches it even if setup throws.
		c.setup();
		return c.get();
	}

	/** Callers waiting for a result, by the activity they started for it. */
	private final Map<Activity, Object[]> waiting = new HashMap<Activity, Object[]>();

	/**
	 * Hands finished activities' results back to the callers that wait for them, then starts the
	 * next activity the app asked for, as the system would, and returns it.
	 */
	public Activity next() throws Exception {
		// The keys are copied because finished entries are removed during the loop.
		for (Activity done : new ArrayList<Activity>(waiting.keySet())) {
			if (!done.isFinishing()) continue;
			Object[] caller = waiting.remove(done);
			// The caller gets the result code and intent that the finished activity set; the
			// looper then runs whatever the caller posted in answer.
			shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
					shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Taking an intent removes it from the queue, so an intent skipped here can't be read
		// again by a later call.
		Intent intent = shadowOf(app).getNextStartedActivity();
		ResolveInfo info = null;
		// Another app's screen (the album, the camera, the settings) is the test's to answer
		while (intent != null && (info = app.getPackageManager().resolveActivity(intent, 0)) == null) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		// Null when nothing is queued, or when only other apps' screens were queued.
		if (intent == null) return null;
		Object[] caller = null;
		for (Object[] p : ResultCallers.pending) {
			// filterEquals ignores extras, and the first match wins. The break right after the
			// removal keeps the loop from going on over a changed list.
			if (((Intent) p[0]).filterEquals(intent)) {
				ResultCallers.pending.remove(p);
				caller = new Object[] { p[1], p[2] };
				break;
			}
		}
		ActivityInfo a = info.activityInfo;
		// The class comes from the resolved activity, so implicit intents start the right screen
		// too.
		Activity started = launch(Class.forName(a.name).asSubclass(Activity.class), intent);
		if (caller != null) waiting.put(started, caller);
		return started;
	}

	/** Follows the app until nothing more starts, and returns the last activity started. */
	public Activity follow() throws Exception {
		Activity last = null;
		// Each round lets work run for about 100 ms, starts at most one queued activity, and runs
		// queued services. Five rounds in a row with neither end it. Any start resets the count,
		// so there is no cap: it returns only once the app goes quiet.
		for (int quiet = 0; quiet < 5; ) {
			settle(100);
			Activity next = next();
			boolean ran = !runServices().isEmpty();
			if (next != null) last = next;
			quiet = next == null && !ran ? quiet + 1 : 0;
		}
		return last;
	}

	/** Runs every service the app started or bound, through the manifest's filters. */
	public List<Service> runServices() throws Exception {
		List<Service> started = new ArrayList<Service>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> c = Robolectric.buildService(serviceClass(intent), intent);
			services.add(c);
			// Each intent builds its own instance: create, then onStartCommand with flags 0 and
			// start id 1.
			started.add(c.create().startCommand(0, 1).get());
		}
		while (!LegacyServiceIntents.bound.isEmpty()) {
			intent = LegacyServiceIntents.bound.remove(0);
			ServiceController<? extends Service> c = Robolectric.buildService(serviceClass(intent), intent);
			services.add(c);
			// Bound services get create and onBind, but never onStartCommand.
			started.add(c.create().bind().get());
		}
		return started;
	}

	private Class<? extends Service> serviceClass(Intent intent) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		// An intent that no manifest filter resolves fails the test, with the intent named.
		if (info == null) throw new AssertionError("no service for " + intent);
		return Class.forName(info.serviceInfo.name).asSubclass(Service.class);
	}

	/** Calls the server directly, to set up what other users did before the test. */
	@SuppressWarnings("unchecked")
	public <T> T call(String path, Map<String, byte[]> files, String... keyValues) {
		Map<String, String> p = new HashMap<String, String>();
		// Arguments pair up: ("a", "1", "b", "2") gives {a=1, b=2}. A repeated key keeps its last
		// value, and an odd count throws.
		for (int i = 0; i < keyValues.length; i += 2) p.put(keyValues[i], keyValues[i + 1]);
		// The cast is unchecked, so a reply of another type fails only at the caller's assignment.
		return (T) server.route(path, p, files == null ? new HashMap<String, byte[]>() : files);
	}

	/** Registers an account with the server; returns its id. */
	public String account(String email, String name, String pwd) {
		Map<String, Object> r = call("register", null, "email", email, "username", name, "password", pwd);
		return (String) r.get("user_id");
	}

	public String firstBoard(String userId) {
		List<Map<String, Object>> boards = call("myboards", null, "user_id", userId);
		return (String) boards.get(0).get("board_id");
	}

	/** A picture of the given size, as an uploaded file is. */
	public static byte[] png(int w, int h, int rgb) throws Exception {
		// One flat colour with no alpha, encoded as PNG bytes.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Uploads a picture for a user into a board; returns the pin id. */
	public String pin(String userId, String boardId, String desc) throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("img", png(60, 90, 0x3366aa));
		Map<String, Object> r = call("upload_pin", files, "user_id", userId, "board_id", boardId, "desc", desc);
		return (String) r.get("pin_id");
	}

	/** Keeps a signed-in session on the device, as a successful log-in leaves it. */
	public void storeSession(String userId, String email, String pwd, String name, String avatar) {
		SPHelper sp = new SPHelper(app);
		sp.store("key", userId);
		sp.store("m_user_email", email);
		sp.store("m_user_pwd", pwd);
		// The hash is Verify.MD5 of the email, password and user id run together in that order.
		sp.store("hash", Verify.MD5(email + pwd + userId));
		sp.store("m_user_name", name);
		sp.store("m_user_avatar", avatar);
		sp.store("startGuid", false);
	}

	/** Starts the launcher as the system does and follows the app until it settles. */
	public Activity startApp() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("ssyx.MiShang");
		Activity shown = launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
		await(shown::isFinishing); // the splash waits a second before it checks
		// The result of await isn't checked: after ten seconds the following starts regardless.
		Activity next = follow();
		// When the app starts nothing more, the launcher activity itself is returned.
		return next == null ? shown : next;
	}

	/** How many picture tiles a waterfall shows. */
	public static int tiles(ssyx.MiShang.widget.PuzzleView wall) {
		// Counts the children of the three column layouts, line1 to line3.
		int n = 0;
		for (int id : new int[] { R.id.line1, R.id.line2, R.id.line3 })
			n += ((android.view.ViewGroup) wall.findViewById(id)).getChildCount();
		return n;
	}

	/** Taps a view, and lets what the tap posts run. */
	public void tap(android.view.View view) {
		// performClick runs the listener at once; idle then runs what the listener posted to the
		// main looper.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a view by the given distance, down or (negative) up, as a finger does, a frame between moves. */
	public void drag(android.view.View view, float distance) {
		long t = android.os.SystemClock.uptimeMillis();
		// Dragging up starts low, at 400, and dragging down starts near the top, at 10. Example,
		// distance 200: down at 10, moves at 60, 110, 160 and 210, 40 ms apart, and the lift at
		// 210 at 500 ms.
		float from = distance < 0 ? 400 : 10;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40 * i, android.view.MotionEvent.ACTION_MOVE, 100, from + distance * i / 4, 0));
			frame();
		}
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, 100, from + distance, 0));
	}

	/**
	 * Lets the app's worker threads run while the main thread does nothing. A worker that changes
	 * a list's data off the main thread then tells the list before the next layout.
	 */
	public static void workersOnly(long millis) throws InterruptedException {
		// The main looper isn't run during the sleep; what the workers post waits for the next
		// frame, settle or await.
		Thread.sleep(millis);
	}

	/**
	 * Keeps the server from answering for a while, as a slow network does; returns once it has
	 * stopped answering. Counting the latch down lets it answer again before then.
	 */
	public java.util.concurrent.CountDownLatch holdServer(long millis) throws InterruptedException {
		java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
		java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
		new Thread(() -> {
			// The thread holds the server object's monitor. Anything that synchronizes on the
			// server waits until the latch is counted down or millis pass.
			synchronized (server) {
				held.countDown();
				try {
					release.await(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
				} catch (InterruptedException ignored) {
					// answers again
				}
			}
		}).start();
		// Returning only after held is counted keeps the caller from acting before the server is
		// held.
		held.await();
		return release;
	}

	/** Taps a button while the server is slow to answer; true when the tap came back at once. */
	public boolean tapsAtOnceWhileServerIsSlow(android.view.View button) throws InterruptedException {
		java.util.concurrent.CountDownLatch slow = holdServer(2000);
		long start = System.nanoTime();
		button.performClick();
		// The server is held for 2 s, so a click that returns within 1 s (10^9 ns) didn't wait on
		// it on the main thread.
		boolean atOnce = System.nanoTime() - start < 1000000000L;
		// Counting down lets the server answer at once, rather than after the full 2 s.
		slow.countDown();
		return atOnce;
	}

	/**
	 * The camera an activity started for a result: it saves its photo where it is told and hands
	 * back no data. Returns where it saved the photo.
	 */
	public android.net.Uri shoot(Activity activity) throws Exception {
		// Takes the activity's next request for a result, and fails the test unless it is an image
		// capture.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		if (!"android.media.action.IMAGE_CAPTURE".equals(camera.getAction())) throw new AssertionError(camera);
		android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		java.io.File photo = null;
		if (output != null) {
			// The platform hands a file the app names to the camera as the picture store's entry for it
			photo = new java.io.File("content".equals(output.getScheme()) ? DeviceMediaStore.files.get(output) : output.getPath());
			// A 90×120 picture is written there. With no output given, nothing is written and null
			// is returned.
			java.nio.file.Files.write(photo.toPath(), png(90, 120, 0x884422));
		}
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		return photo == null ? null : android.net.Uri.fromFile(photo);
	}

	/**
	 * Lays a view out at once at a changed size and back, as a frame does when something beside it
	 * grows: a list then checks that its adapter has told it of every change to its data.
	 */
	public static void layoutNow(android.view.View view) {
		// Each call changes the frame, so both lay out the children again; the second call
		// restores the original bounds.
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() - 1);
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() + 1);
	}

	/** Scrolls a view down to its end in small steps, as a finger does, from a little above where it is. */
	public static void scrollToEnd(android.widget.ScrollView view) {
		// Example: content 1000 high in a view 400 high gives end 600. From scrollY 250 it goes to
		// 150, then 250, 350, 450, 550 and 600. Content no taller than the view makes end 0 or
		// less, so only the first scroll happens.
		int end = view.getChildAt(0).getHeight() - view.getHeight();
		int y = Math.max(0, view.getScrollY() - 100);
		view.scrollTo(0, y);
		while (y < end) {
			y = Math.min(end, y + 100);
			view.scrollTo(0, y);
		}
	}

	/** A quick horizontal swipe across a view; a negative distance goes left. */
	public void swipe(android.view.View view, float distance) {
		swipe(view, distance, 200);
	}

	/** The same, at the given height in the view. */
	public void swipe(android.view.View view, float distance, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		// Left swipes start at x 280 and right ones at 40. Four moves 10 ms apart and the lift at
		// 50 ms make it fast. With -200 the points are 280, 230, 180, 130 and 80.
		float x = distance < 0 ? 280 : 40;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x + distance * i / 4, y, 0));
		}
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x + distance, y, 0));
		frame();
	}

	/** A touch that doesn't move. */
	public void touch(android.view.View view) {
		long t = android.os.SystemClock.uptimeMillis();
		// Down and up at (150, 200), 40 ms apart, with no move between them.
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 150, 200, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 150, 200, 0));
		frame();
	}

	/** The next activity the app asked for, without starting it. */
	public Intent peek() {
		// The queue is left as it is, so next still starts this intent.
		return shadowOf(app).peekNextStartedActivity();
	}

	/** The user comes back to an activity that was covered by another. */
	public void back(Activity activity) {
		for (ActivityController<? extends Activity> c : activities) {
			// Only the matching controller is paused and resumed, as happens when the user comes
			// back to it.
			if (c.get() == activity) c.pause().resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs a user in as a stored session and opens the app on HomePage. */
	public HomePage home(String userId, String email, String pwd, String name) throws Exception {
		storeSession(userId, email, pwd, name, "");
		// The cast fails if the app settles on any screen other than HomePage.
		return (HomePage) startApp();
	}

	/** Taps a dialog's button; the dialog hands the tap on through the main looper. */
	public void click(android.app.Dialog dialog, int which) {
		((android.app.AlertDialog) dialog).getButton(which).performClick();
		// which is a DialogInterface button constant, such as BUTTON_POSITIVE, and the dialog must
		// be an AlertDialog for the cast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what is due on the main looper, and one frame's time of layout and drawing. */
	private void frame() {
		// The clock moves 16 ms, about one frame at 60 per second, and whatever falls due runs.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
		// The screen is drawn, which runs the views' scroll animations
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity top = activities.get(i).get();
			// The search goes from the last started activity backwards, skipping finished ones and
			// ones without a window, and draws only the first live one.
			if (top.isFinishing() || top.getWindow() == null) continue;
			top.getWindow().getDecorView().draw(canvas);
			break;
		}
	}

	/**
	 * Drawing goes into a single pixel that nothing reads; only the side effects of drawing
	 * matter.
	 */
	private final android.graphics.Canvas canvas = new android.graphics.Canvas(
			android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));

	/** Lets the app's threads and posts run for a while. */
	public void settle(long millis) throws InterruptedException {
		// Each turn is a frame and then a 20 ms sleep, so 100 ms gives about five frames and 0 ms
		// still gives one. A full idle ends it.
		long end = System.currentTimeMillis() + millis;
		do {
			frame();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads finish and their posts run, until the condition holds. */
	public boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The condition is polled for up to 10 s, with a frame before each check. It returns false
		// only if the condition still fails after a last idle.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			frame();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}
}
