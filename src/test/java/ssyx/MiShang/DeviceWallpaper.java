/*
 * Records the wallpaper the app set last. setBitmap keeps the bitmap and setResource keeps the
 * resource id, each clearing the other, so a test sees exactly one of them.
 */
package ssyx.MiShang;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's wallpaper. Robolectric's own stand-in names a class of a later SDK and can't load
 * at SDK 35, so this one keeps what the app sets.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpaper {
	public static Bitmap bitmap;
	public static int resource;

	@Implementation
	protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
		bitmap = fullImage;
		resource = 0;
		// A nonzero return tells the caller the wallpaper was set.
		return 1;
	}

	@Implementation
	protected int setResource(int resid, int which) {
		resource = resid;
		bitmap = null;
		return 1;
	}
}
