/*
 * Exercises the record screen against a fake microphone that delivers a tone in real time. One
 * test records, encodes, listens and returns. It then parses the MP3 headers the page receives and
 * checks that the frames cover every delivered sample. A second test blocks the raw or MP3 output
 * and expects the fail state. A third makes the encode unable to start and expects a dialog that
 * closes the screen.
 */
package card.mugeda.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class RecordActivityTest extends AppTest {

	/** Samples the microphone has delivered since the last record click. */
	static volatile long sDelivered;

	/** The microphone hears a 440 Hz tone, delivered in real time at 8 kHz. */
	@Before
	public void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				// At most 320 samples a read, which is 40 ms at 8 kHz.
				size = Math.min(size, 320);
				for (int i = 0; i < size; i++, sDelivered++)
					buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sDelivered / 8000));
				try {
					// 320 / 8 = 40 ms of sleep per read keeps delivery at real-time pace.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					// An interrupted read reports zero samples.
					return 0;
				}
				return size;
			}
		});
	}

	private RecordActivity startRecording() throws Exception {
		main.recordAudio();
		RecordActivity record = next(main, RecordActivity.class);
		// Reset after setup so the count covers this recording only.
		sDelivered = 0;
		record.findViewById(R.id.recordBtn).performClick();
		// 1.5 s of real time, about 12000 samples.
		runFor(1500);
		return record;
	}

	/** Stops the recording and waits until the encode has ended (the wait overlay hidden). */
	private void stopRecording(RecordActivity record) throws Exception {
		record.findViewById(R.id.recordBtn).performClick();
		View wait = record.findViewById(R.id.progress_layout);
		// The overlay is shown while encoding runs.
		assertEquals(View.VISIBLE, wait.getVisibility());
		await(() -> wait.getVisibility() != View.VISIBLE);
	}

	@Test
	public void recordsEncodesListensAndReturnsAnMp3ToThePage() throws Exception {
		launch();
		RecordActivity record = startRecording();
		stopRecording(record);
		assertEquals(View.VISIBLE, record.findViewById(R.id.recording_finish).getVisibility());
		// Playback of the recording sees 1500 ms of media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		TextView listen = (TextView) record.findViewById(R.id.listenBtnText);
		record.findViewById(R.id.listenBtn).performClick();
		// The listen label switches between two texts on successive clicks.
		assertEquals("暂停", listen.getText().toString());
		record.findViewById(R.id.listenBtn).performClick();
		assertEquals("继续", listen.getText().toString());

		record.findViewById(R.id.record_activity_confirm).performClick();
		// Confirm finished the screen with a result, which is now delivered to MainActivity.
		returnResult(record);
		String url = page();
		assertTrue(url, url.startsWith("javascript:mucard.audioDataCallback({\"status\":\"0\",\"data\":\""));
		byte[] mp3 = pageData();
		// 8 kbit/s MPEG-2.5 layer III at 8000 Hz: frame sync, version 2.5, rate index 2
		assertTrue(mp3.length > 500);
		assertEquals(0xFF, mp3[0] & 0xFF);
		assertEquals(0xE0, mp3[1] & 0xF8);
		// The two bits above bit 1 of the third byte are the sample-rate index.
		assertEquals(2, (mp3[2] >> 2) & 3);
		// The whole recording is there: 576 samples a frame, beyond what the microphone gave only
		// the encoder's delay and the last frame's padding
		int frames = 0;
		// Frame length in bytes is 9 times the table entry for the bitrate index (the top four
		// bits of the third byte), plus the padding bit. Index 1 gives 72 bytes, or 73 with
		// padding.
		for (int i = 0; i < mp3.length; frames++)
			i += 9 * new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64 }[(mp3[i + 2] >> 4) & 15] + ((mp3[i + 2] >> 1) & 1);
		// With 12000 samples, 23 frames give 13248, an extra 1248, which is within 576 to 2303.
		long extra = frames * 576L - sDelivered;
		assertTrue(frames + " frames for " + sDelivered + " samples", extra >= 576 && extra < 4 * 576);
	}

	@Test
	public void aFailingRecordOrEncodeShowsTheFailStateAndDropsTheLastRecording() throws Exception {
		// Mounted storage makes getExternalFilesDir return a directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File files = launch().getExternalFilesDir(null);
		RecordActivity record = startRecording();
		stopRecording(record);
		for (String blocked : new String[] { "tts.raw", "tts.mp3" }) {
			File dir = new File(files, blocked);
			dir.delete();
			// A directory under the output's name means that file cannot be written.
			dir.mkdirs();
			record.findViewById(R.id.recordBtn).performClick();
			runFor(1500);
			// A blocked raw file fails while recording. A blocked MP3 fails only when the encode
			// runs after stop.
			if (blocked.equals("tts.mp3"))
				stopRecording(record);
			assertEquals(blocked, View.VISIBLE, record.findViewById(R.id.record_fail).getVisibility());
			assertEquals(View.GONE, record.findViewById(R.id.recording_finish).getVisibility());
			record.findViewById(R.id.record_activity_confirm).performClick();
			// Confirm does nothing while the fail state shows.
			assertEquals(false, record.isFinishing());
			// Removed so the next round and later runs can write.
			dir.delete();
		}
	}

	@Test
	public void anEncodeThatCannotStartShowsTheErrorDialog() throws Exception {
		launch();
		RecordActivity record = startRecording();
		// no external storage, and the cache where the MP3 would go is gone
		File cache = record.getCacheDir();
		for (File file : cache.listFiles())
			file.delete();
		cache.delete();
		// A plain file in the cache directory's place stops anything from being created under it.
		cache.createNewFile();
		record.findViewById(R.id.recordBtn).performClick();
		// The dialog comes from background work, so the test waits for it.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(record::isFinishing);
	}
}
