/*
 * Holds shadows that let TabHost, TabSpec and TabActivity run their platform code, and one that
 * drives tab activities through Robolectric activity controllers. The LocalActivityManager shadow
 * keeps one controller per tab id, remembers the shown tab and whether it is paused, and pauses
 * the old tab before showing another.
 */
package ssyx.MiShang;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Tabs as the platform runs them: the layout's TabHost with its TabWidget and tab contents, tab
 * activities started by the LocalActivityManager. Robolectric's own stand-ins keep tabs in a list
 * of their own, apart from the screen; these empty shadows let the platform's code run.
 */
public final class PlatformTabs {
	private PlatformTabs() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	/**
	 * A tab's activity is started as the system starts one, with the tab host's activity as its
	 * parent, and its window is the tab. Only the shown tab is resumed: with its host, and when the
	 * host shows it again.
	 */
	@Implements(LocalActivityManager.class)
	public static class Activities {
		/**
		 * Controllers by tab id; a second start with the same id reuses the controller and ignores
		 * the new intent.
		 */
		private final Map<String, ActivityController<? extends android.app.Activity>> started = new HashMap<String, ActivityController<? extends android.app.Activity>>();
		private ActivityController<? extends android.app.Activity> shown;
		/**
		 * True once the shown tab has been paused; it keeps pause and resume from being sent twice
		 * in a row.
		 */
		private boolean paused;
		@RealObject
		private LocalActivityManager real;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends android.app.Activity> tab = started.get(id);
			// Example: A is shown and resumed, then B is started. A is paused and paused becomes
			// true; B is new, and setup() takes it through resume, so paused is reset and
			// dispatchResume below does nothing. Starting A again pauses B and resumes A.
			if (tab != shown) dispatchPause(false);
			if (tab == null) {
				Class<? extends android.app.Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(android.app.Activity.class);
				tab = Robolectric.buildActivity(cls, intent);
				// mParent is read reflectively, making the host activity the tab's parent.
				Shadows.shadowOf(tab.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
				started.put(id, tab.setup());
				paused = false;
			}
			shown = tab;
			dispatchResume();
			return tab.get().getWindow();
		}

		@Implementation
		protected void dispatchResume() {
			if (shown != null && paused) shown.resume();
			paused = false;
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (shown != null && !paused) shown.pause();
			paused = true;
		}

		@Implementation
		protected android.app.Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}
	}
}
