/*
 * A Robolectric test that starts the app through Host with no stored session. It draws the settled
 * activity's window into a bitmap, saves it as target/screen.png, and checks that the app ended on
 * PrePuzzle. Native graphics mode makes the drawing produce real pixels.
 */
package ssyx.MiShang;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity as the system starts it, against the replacement server, until
 * the app settles; then a picture of the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private Host host;

	@After
	public void tearDown() {
		// Ends the started activities, the services and the server, so the next test's Host starts
		// from nothing.
		host.stop();
	}

	@Test
	public void freshInstallSettlesOnTheGuestWaterfall() throws Exception {
		host = new Host();
		Activity shown = host.startApp();
		View screen = shown.getWindow().getDecorView();
		// The bitmap matches the window's laid-out size; a window of zero width or height would
		// make createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The app shows " + shown.getClass().getName() + " (target/screen.png)");
		assertEquals(PrePuzzle.class, shown.getClass());
	}
}
