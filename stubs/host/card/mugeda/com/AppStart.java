/*
 * Stand-in for a device: starts the app on Robolectric the way a user does, from the manifest's
 * launcher activity, with the stub servers up; see README. Prints the activity on screen and what
 * the WebView loaded, and saves the screen as target/screen.png.
 */
package card.mugeda.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		StubServers.start(new File("target/stub-www"));
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("card.mugeda.com");
			Activity main = start(launch);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("launcher activity: " + main.getClass().getName());
			WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
			System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
			Activity onScreen = main;
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null)
				onScreen = start(next);
			System.out.println("on screen: " + onScreen.getClass().getName());
			View screen = onScreen.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/screen.png");
		} finally {
			StubServers.stop();
		}
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}
}
