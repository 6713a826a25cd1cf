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

	/** A tab's activity is started as the system starts one, with the tab host's activity as its parent, and its window is the tab. */
	@Implements(LocalActivityManager.class)
	public static class Activities {
		private final Map<String, android.app.Activity> started = new HashMap<String, android.app.Activity>();
		@RealObject
		private LocalActivityManager real;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			if (!started.containsKey(id)) {
				Class<? extends android.app.Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(android.app.Activity.class);
				ActivityController<? extends android.app.Activity> tab = Robolectric.buildActivity(cls, intent);
				Shadows.shadowOf(tab.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
				started.put(id, tab.setup().get());
			}
			return started.get(id).getWindow();
		}

		@Implementation
		protected android.app.Activity getActivity(String id) {
			return started.get(id);
		}
	}
}
