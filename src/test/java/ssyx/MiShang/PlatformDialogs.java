package ssyx.MiShang;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * An activity's managed dialogs as the platform runs them: a dialog is created before
 * onPrepareDialog sees it. Robolectric's own stand-in prepares it uncreated.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return Shadow.directlyOn(activity, Activity.class, "showDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Bundle.class, args));
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Shadow.directlyOn(activity, Activity.class, "dismissDialog", ClassParameter.from(int.class, id));
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Shadow.directlyOn(activity, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
	}

	/** An activity group keeps the same dialogs, and the platform's own group and tab code. */
	@Implements(ActivityGroup.class)
	public static class Group extends PlatformDialogs {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}
}
