/*
 * Resizes a bitmap to exactly the given width and height, filtered, ignoring the aspect ratio.
 */
package ssyx.MiShang.util;

import android.graphics.Bitmap;

public final class PictureDecorator {
	
	private PictureDecorator() {}
	
	public static Bitmap fitBitmap(Bitmap src, int width, int height) {
		return Bitmap.createScaledBitmap(src, width, height, true);
	}
}
