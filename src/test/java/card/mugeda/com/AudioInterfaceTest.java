/*
 * Drives the "mucardAudio" bridge against fake media from Robolectric's ShadowMediaPlayer. It
 * checks that playback posts playing and progress callbacks, that pause freezes progress, that
 * resume continues, and that the end is reported. It also checks that pausing or stopping an
 * unknown path answers -9.
 */
package card.mugeda.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioInterfaceTest extends AppTest {
	static final String SONG = "/sdcard/song.mp3";

	/**
	 * Advances the looper's clock in virtual time, so timed progress posts run without real
	 * waiting.
	 */
	private void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private int progress() {
		String url = page();
		assertTrue(url, url.contains("\"reference\":\"progress\""));
		// Pulls the number out of the last progress callback. The assertion above makes sure the
		// last callback was a progress one.
		return Integer.parseInt(url.replaceAll(".*\"progress\":(\\d+).*", "$1"));
	}

	@Test
	public void pagePlaysPausesResumesAndStops() throws Exception {
		// Registers 5000 ms of media with a 50 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(5000, 50));
		AudioInterface audio = (AudioInterface) shadowOf(webView(launch())).getJavascriptInterface("mucardAudio");

		assertEquals(0, audio.playAudio(SONG, false));
		idleFor(50);
		assertTrue(page().contains("\"status\":\"playing\""));
		idleFor(100);
		int first = progress();
		idleFor(300);
		assertTrue(progress() > first);

		assertEquals(0, audio.pauseAudio(null));
		int paused = progress();
		idleFor(300);
		assertEquals(paused, progress());
		assertEquals(0, audio.playAudio(SONG, false));
		assertTrue(page().contains("\"status\":\"playing\""));
		// Running past the 5000 ms duration makes completion fire.
		idleFor(5000);
		assertTrue(page().contains("\"result\":\"ended\""));
		assertEquals(0, audio.stopAudio(SONG));
	}

	@Test
	public void unknownPathsAnswerMinusNineAndPlayAfterStopBuildsANewPlayer() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(5000, 0));
		AudioInterface audio = (AudioInterface) shadowOf(webView(launch())).getJavascriptInterface("mucardAudio");
		assertEquals(-9, audio.pauseAudio("/sdcard/never.mp3"));
		assertEquals(-9, audio.stopAudio("/sdcard/never.mp3"));

		audio.playAudio(SONG, false);
		idleFor(10);
		assertEquals(0, audio.stopAudio(SONG));
		// The first stop forgot the player, so the path is unknown now.
		assertEquals(-9, audio.stopAudio(SONG));
		// Blanks the page so that the next "playing" must come from a new callback.
		webView(main).loadUrl("about:blank");
		assertEquals(0, audio.playAudio(SONG, false));
		idleFor(10);
		assertTrue(page().contains("\"status\":\"playing\""));
	}
}
