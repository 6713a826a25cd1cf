/*
 * Replaces Robolectric's spinner selection with the platform's, so selection listeners fire only
 * through layout.
 */
package ssyx.MiShang;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A spinner or gallery reports a new selection to its listener once, after laying it out, as the
 * platform does; Robolectric's own stand-in also reports it at once, so a listener ran twice.
 */
@Implements(AbsSpinner.class)
public class PlatformSpinner extends ShadowAbsSpinner {
	@RealObject
	private AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(int position) {
		// Calling the real AbsSpinner method skips ShadowAbsSpinner's immediate listener call,
		// leaving the platform's report after the next layout as the only one.
		Shadow.directlyOn(spinner, AbsSpinner.class, "setSelection", ClassParameter.from(int.class, position));
	}
}
