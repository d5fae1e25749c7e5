/*
 * Tests the text-to-speech screen. Typed text is synthesized and encoded into an MPEG-2 layer III
 * MP3 at 16000 Hz for the page, and longer text gives a larger file. Empty text fails and leaves
 * confirm inert. The encode of a stopped run must not enable confirm for the next run.
 */
package card.mugeda.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class TTSActivityTest extends AppTest {

	/** Waits for the encode's success message, then confirms. */
	private void confirmWhenEncoded(TTSActivity tts) throws Exception {
		TextView message = (TextView) tts.findViewById(R.id.message_text);
		// The resource's bold tags are stripped because the shown text carries none of them.
		await(() -> message.getText().toString().equals(tts.getString(R.string.tts_systhesize_success).replace("<b>", "").replace("</b>", "")));
		tts.findViewById(R.id.tts_activity_confirm).performClick();
		returnResult(tts);
	}

	/** Synthesizes the text from the page's bridge call and returns the MP3 the page gets. */
	private byte[] speak(String text) throws Exception {
		main.ttsAudio(text);
		TTSActivity tts = next(main, TTSActivity.class);
		tts.findViewById(R.id.tts_btn).performClick();
		confirmWhenEncoded(tts);
		String url = page();
		assertTrue(url, url.startsWith("javascript:mucard.audioDataCallback({\"status\":\"0\",\"data\":\""));
		byte[] mp3 = pageData();
		// MPEG-2 layer III at 16000 Hz: frame sync, version 2, rate index 2
		assertEquals(0xF0, mp3[1] & 0xF8);
		assertEquals(2, (mp3[2] >> 2) & 3);
		return mp3;
	}

	@Test
	public void synthesizesTypedTextToAnMp3ForThePage() throws Exception {
		launch();
		int shortText = speak("Hello.").length;
		// The longer text must give more than twice the bytes, since more speech means more
		// frames.
		assertTrue(speak("Hello, and many happy returns of the day to you and all of your family.").length > 2 * shortText);
	}

	@Test
	public void emptyTextShowsTheFailureAndConfirmStaysOff() throws Exception {
		launch().ttsAudio("");
		TTSActivity tts = next(main, TTSActivity.class);
		tts.findViewById(R.id.tts_btn).performClick();
		// Empty text fails right away, with nothing to wait for.
		assertEquals(tts.getString(R.string.tts_systhesize_fail), ((TextView) tts.findViewById(R.id.message_text)).getText().toString());
		tts.findViewById(R.id.tts_activity_confirm).performClick();
		// Without an encoded result, confirm leaves the screen open.
		assertFalse(tts.isFinishing());
	}

	@Test
	public void aStoppedRunsLateEncodeDoesNotCountForTheNextRun() throws Exception {
		launch().ttsAudio("Hello.");
		TTSActivity tts = next(main, TTSActivity.class);
		TextView message = (TextView) tts.findViewById(R.id.message_text);
		View button = tts.findViewById(R.id.tts_btn);
		button.performClick();
		await(() -> message.getText().toString().equals(tts.getString(R.string.tts_systhesize_done)));
		// The second click stops the run once synthesis is done.
		button.performClick();
		// the stopped run's encode thread ends while the main looper waits; then the next run starts
		Thread.sleep(3500);
		button.performClick();
		// Idling delivers the stopped run's late message. Confirm must still stay off afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		tts.findViewById(R.id.tts_activity_confirm).performClick();
		assertFalse(tts.isFinishing());
		// Only the new run's own encode enables confirm.
		confirmWhenEncoded(tts);
		assertTrue(page().startsWith("javascript:mucard.audioDataCallback({\"status\":\"0\",\"data\":\""));
	}
}
