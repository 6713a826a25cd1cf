/*
 * Makes an AlertDialog's buttons available before it has been shown, by creating the dialog
 * whenever a button is asked for.
 */
package ssyx.MiShang;

import android.app.AlertDialog;
import android.widget.Button;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The platform creates an activity's managed dialog before onPrepareDialog sees it, so its buttons
 * exist there; Robolectric's stand-in prepares it uncreated. Asked for a button, the dialog is
 * created first.
 */
@Implements(AlertDialog.class)
public class PlatformAlertDialog extends ShadowAlertDialog {
	@RealObject
	private AlertDialog dialog;

	@Implementation
	protected Button getButton(int which) {
		// directlyOn runs AlertDialog's own getButton instead of re-entering this shadow, which
		// would call itself without end.
		dialog.create();
		return Shadow.directlyOn(dialog, AlertDialog.class, "getButton", ClassParameter.from(int.class, which));
	}
}
