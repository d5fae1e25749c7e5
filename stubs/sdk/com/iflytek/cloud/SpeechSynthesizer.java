/*
 * Stand-in for the iFlytek speech SDK's synthesizer and its cloud, which can't be had here; see
 * README. It hands the text on to FreeTTS (voice kevin16, 16 kHz, English only), writes 16-bit
 * little-endian mono PCM to "tts_audio_path" and reports to the listener on the main thread.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.audio.NullAudioPlayer;
import com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class SpeechSynthesizer {
	/** Error code for text that gives no audio. */
	public static final int ERROR_NO_AUDIO = 10118;
	/** Error code of startSpeaking for empty text. */
	public static final int ERROR_EMPTY_TEXT = 10109;

	private static Voice sVoice;

	private final HashMap<String, String> mParams = new HashMap<String, String>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile Thread mWorker;

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		SpeechSynthesizer synthesizer = new SpeechSynthesizer();
		if (listener != null)
			listener.onInit(0);
		return synthesizer;
	}

	public boolean setParameter(String key, String value) {
		mParams.put(key, value);
		return true;
	}

	public int startSpeaking(final String text, final SynthesizerListener listener) {
		if (text == null || text.trim().length() == 0)
			return ERROR_EMPTY_TEXT;
		final String path = mParams.get("tts_audio_path");
		final float speed = percent("speed"), pitch = percent("pitch");
		mWorker = new Thread(new Runnable() {
			public void run() {
				Thread self = Thread.currentThread();
				SpeechError error = null;
				try {
					byte[] pcm = synthesize(text, speed, pitch);
					if (pcm.length == 0) {
						error = new SpeechError(ERROR_NO_AUDIO, "no audio for this text");
					} else if (path != null) {
						FileOutputStream out = new FileOutputStream(path);
						out.write(pcm);
						out.close();
					}
				} catch (IOException e) {
					error = new SpeechError(ERROR_NO_AUDIO, e.toString());
				}
				if (mWorker != self)
					return;
				final SpeechError result = error;
				mMainHandler.post(new Runnable() {
					public void run() {
						if (result == null)
							listener.onBufferProgress(100, 0, text.length(), null);
						listener.onCompleted(result);
					}
				});
			}
		});
		mWorker.start();
		return 0;
	}

	public void stopSpeaking() {
		mWorker = null;
	}

	public boolean destroy() {
		stopSpeaking();
		return true;
	}

	/** A 0..100 parameter as a factor of the normal value (50 gives 1.0). */
	private float percent(String key) {
		String value = mParams.get(key);
		return 0.5f + (value == null ? 50 : Integer.parseInt(value)) / 100f;
	}

	private static synchronized byte[] synthesize(String text, float speed, float pitch) {
		if (sVoice == null) {
			for (Voice voice : new KevinVoiceDirectory().getVoices())
				if ("kevin16".equals(voice.getName()))
					sVoice = voice;
			sVoice.allocate();
		}
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		sVoice.setAudioPlayer(new NullAudioPlayer() {
			@Override
			public boolean write(byte[] audio, int offset, int size) {
				// FreeTTS gives big-endian samples; the SDK writes little-endian ones.
				for (int i = offset; i + 1 < offset + size; i += 2) {
					pcm.write(audio[i + 1]);
					pcm.write(audio[i]);
				}
				return true;
			}

			@Override
			public boolean write(byte[] audio) {
				return write(audio, 0, audio.length);
			}
		});
		sVoice.setRate(150 * speed);
		sVoice.setPitch(100 * pitch);
		sVoice.speak(text);
		return pcm.toByteArray();
	}
}
