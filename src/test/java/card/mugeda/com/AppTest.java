package card.mugeda.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a user does (the stub servers up) and reads what reaches the page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File WWW = new File("target/stub-www");
	private static boolean sServersUp;

	ActivityController<MainActivity> controller;
	MainActivity main;

	/** A later launch (the guide done) on a device with an ANDROID_ID, with the servers up. */
	MainActivity launch() throws Exception {
		if (!sServersUp) {
			StubServers.start(WWW);
			sServersUp = true;
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("mucard", 0).edit()
				.putBoolean(Constants.SP_FIRSTENTER_NAME, false).commit();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return main = controller.get();
	}

	static WebView webView(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	String page() {
		return shadowOf(webView(main)).getLastLoadedUrl();
	}

	/** The Base64 "data" of the page's last callback, decoded. */
	byte[] pageData() {
		return Base64.decode(Uri.decode(page().replaceAll(".*\"data\":\"([^\"]*)\".*", "$1")), Base64.DEFAULT);
	}

	/** Runs the main looper until the condition holds (background threads do the work). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the app run for the given real time, the main looper kept going. */
	static void runFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		await(() -> System.currentTimeMillis() > end);
	}

	/** Waits until MainActivity starts something, and returns that intent. */
	Intent awaitStarted() throws InterruptedException {
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Starts the activity that `from` asked for, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished child's result back to MainActivity. */
	void returnResult(Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
