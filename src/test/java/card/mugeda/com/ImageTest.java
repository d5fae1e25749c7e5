/*
 * Tests image intake. A fake media store under MediaStore.AUTHORITY supplies the path of a picked
 * photo. The photo must reach the page as Base64 image data, turned upright and scaled, or else as
 * a failure. A camera shot is written where the app asked, uploaded to the stub server under the
 * device's ID and deleted. An empty shot is refused with status 1 and a toast.
 */
package card.mugeda.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ImageTest extends AppTest {

	/** The device's media store: its rows' DATA column names the picked file; a scanned file keeps its file Uri. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Set by pick before the result is delivered. Every query returns this value.
		 */
		static String sPicked;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row whose single column holds sPicked, whatever the Uri or selection.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { sPicked });
			return cursor;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void mediaStore() {
		// Registered before each test so that MainActivity's DATA query reaches this provider.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
	}

	private void pick(String path) throws Exception {
		launch().chooseImage();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		MediaStoreProvider.sPicked = path;
		// The id in the Uri is arbitrary because the provider ignores it.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Resizing runs in the background, so the test waits for the callback.
		await(() -> page().contains("useCustomImageCallback"));
	}

	@Test
	public void pickedPhotoReachesThePageUprightAndScaled() throws Exception {
		// A 2000 by 1000 blue image. Its left 1000 by 1000 square is then zeroed, which is
		// transparent black and encodes as black once JPEG drops alpha.
		Bitmap photo = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		photo.setPixels(new int[1000 * 1000], 0, 1000, 0, 0, 1000, 1000);
		File file = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// The EXIF tag says rotate 90, so the app has to turn the pixels itself.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		pick(file.getPath());
		String url = page();
		assertTrue(url, url.startsWith("javascript:mucard.useCustomImageCallback({\"status\":\"0\",\"data\":\""));
		byte[] png = pageData();
		Bitmap shown = BitmapFactory.decodeByteArray(png, 0, png.length);
		// the shorter side scaled to 960, then turned upright: the black left half comes on top
		assertEquals(960, shown.getWidth());
		// Worked through: 1000 scaled to 960 is a factor of 0.96, so 2000 becomes 1920. After the
		// turn, the image is 960 wide and 1920 tall.
		assertEquals(1920, shown.getHeight());
		// (480,480) lies in the top half, which holds the black square. (480,1440) lies in the
		// blue bottom half.
		assertTrue(Color.blue(shown.getPixel(480, 480)) < 50);
		assertTrue(Color.blue(shown.getPixel(480, 1440)) > 200);
	}

	@Test
	public void unreadablePhotoReachesThePageAsFailure() throws Exception {
		// No file exists at this path.
		pick("/sdcard/missing.jpg");
		assertEquals("javascript:mucard.useCustomImageCallback({\"status\":\"1\",\"desc\":\"fetch_image_failed\"});", page());
	}

	/** The camera writes the given bytes into the file the app asked for; then the upload runs. */
	private File takePhoto(byte[] jpeg) throws Exception {
		launch().takePhoto();
		Intent capture = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The file the app created, taken from the EXTRA_OUTPUT Uri.
		File file = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(file.toPath(), jpeg);
		// Null data, as a camera gives when EXTRA_OUTPUT is set.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		await(() -> page().contains("useCustomImageCallback"));
		// Both camera tests use this helper, so the temp file must be removed after success and
		// after refusal alike.
		assertFalse(file.exists());
		return file;
	}

	@Test
	public void takenPhotoIsUploadedWithTheDeviceId() throws Exception {
		// Eight bytes that must be stored unchanged.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9 };
		takePhoto(jpeg);
		String url = page();
		// device42 is the ANDROID_ID set by launch. It is followed by a numeric name with .jpg.
		assertTrue(url, url.matches("javascript:mucard.useCustomImageCallback\\(\\{\"status\":\"0\",\"url\":\"https://weixin.example/uploads/device42/\\d+.jpg\"\\}\\);"));
		String stored = url.replaceAll(".*https://weixin.example/([^\"]*)\".*", "$1");
		// The stub server stores uploads under WWW at the URL's relative path.
		assertArrayEquals(jpeg, Files.readAllBytes(new File(WWW, stored).toPath()));
	}

	@Test
	public void refusedUploadSendsStatusOneAndShowsTheFailToast() throws Exception {
		// The stub server refuses an empty body.
		takePhoto(new byte[0]);
		assertEquals("javascript:mucard.useCustomImageCallback({\"status\":\"1\",\"desc\":\"upload_image_failed\"});", page());
		assertEquals(main.getString(R.string.uploadfail), ShadowToast.getTextOfLatestToast());
	}
}
