/*
 * Checks the app's update flow against a local update host. serve writes an XML notice (version
 * code, description and package URL) into the served app folder. acceptUpdate launches the app,
 * waits for the offer dialog, confirms it and returns notification 1000. The first test checks
 * that the installer gets the served bytes and that the progress notification passed 90% before
 * its id showed the finish layout. The second checks that version code 175 brings no dialog, and
 * that a 176 notice naming an absent package ends in the fail layout and a toast.
 */
package card.mugeda.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {
	/**
	 * Files here are reachable as /app/<name> on the update host, so a package written here can be
	 * named by its file name in the notice URL.
	 */
	static final File APP = new File(WWW, "app");

	/** The update server offers the given version and package. */
	private static void serve(int versionCode, String pkg) throws Exception {
		APP.mkdirs();
		// The DOCTYPE declares each item's id attribute as type ID, which a DOM parser needs
		// before getElementById will match it.
		Files.write(new File(APP, "mucard_update.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<!DOCTYPE update [<!ATTLIST item id ID #REQUIRED>]>\n<update>\n"
				+ "<item id=\"android_versioncode\">" + versionCode + "</item>\n"
				+ "<item id=\"android_desc\">新版本：更快更稳定</item>\n"
				+ "<item id=\"android_url\">https://notice.example/app/" + pkg + "</item>\n</update>\n").getBytes("UTF-8"));
	}

	@After
	public void stopServing() {
		// Runs after every test so the notice and packages of one test are not served to the next.
		for (File file : APP.listFiles())
			file.delete();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Starts the app and accepts the update it offers. */
	private Notification acceptUpdate() throws Exception {
		launch();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本：更快更稳定", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets one task queued on the main looper run after the click before notification 1000 is
		// read.
		shadowOf(Looper.getMainLooper()).runOneTask();
		return notifications().getNotification(1000);
	}

	@Test
	public void newerVersionDownloadsWithProgressAndOpensTheInstaller() throws Exception {
		byte[] pkg = new byte[300 * 1024];
		new Random(7).nextBytes(pkg);
		Files.write(new File(APP, "mucard-1.7.6.apk").toPath(), pkg);
		serve(176, "mucard-1.7.6.apk");
		Notification progress = acceptUpdate();
		Intent install = awaitStarted();

		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(pkg, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// progress is the notification captured right after the click; its layout is inflated to
		// read the bar, which must exceed 90 with a matching label, e.g. 95 and "95%".
		View shown = progress.contentView.apply(main, null);
		int percent = ((ProgressBar) shown.findViewById(R.id.notification_progress)).getProgress();
		assertTrue(percent > 90);
		assertEquals(percent + "%", ((TextView) shown.findViewById(R.id.notification_num)).getText().toString());
		// Reading id 1000 again must give the finish layout, so the finished download replaced the
		// progress notification under the same id.
		assertEquals(R.layout.notification_download_finish, notifications().getNotification(1000).contentView.getLayoutId());
	}

	@Test
	public void equalVersionAsksNothingAndAMissingPackageFails() throws Exception {
		serve(175, "mucard-1.7.5.apk");
		launch();
		runFor(2000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// This overwrites the notice; missing.apk was never written into the app folder, so its
		// download fails.
		serve(176, "missing.apk");
		acceptUpdate();
		await(() -> notifications().getNotification(1000).contentView.getLayoutId() == R.layout.notification_download_fail);
		assertEquals(main.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
