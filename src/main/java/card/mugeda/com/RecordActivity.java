/*
 * Records microphone audio, encodes it to MP3 and returns it Base64-encoded to the calling
 * activity. onCreate builds the recorder, MP3 encoder, player and views, and the record button
 * then drives mState through idle, recording, encoding and success or fail. A worker thread
 * streams 16-bit samples to a raw file while mState stays recording. Stopping starts a second
 * thread that joins the first, encodes the raw file to MP3, loads the MP3 into mAudioBase64 and
 * posts outcome messages to RecordHandler on the UI thread. The listen button plays the MP3
 * through its own player state, and confirm hands mAudioBase64 back as the audio_data extra.
 */
package card.mugeda.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import card.mugeda.com.tools.MP3Encoder;
import card.mugeda.com.tools.PowerImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordActivity extends Activity {

	/*************************************** 录音部分的变量 *****************************************/
	private static final int QUALITY = 5;
	/**
	 * QUALITY, MODE, NUM_CHANNELS and BITRATE are passed unchanged to MP3Encoder.initEncoder
	 * together with sampleRate, and NUM_CHANNELS 1 matches the mono recorder.
	 */
	private static final int MODE = 3;
	private static final int NUM_CHANNELS = 1;
	private static final int BITRATE = 8;
	// 录音可用数据采样频率
	private int sampleRate = 8000;

	/**
	 * Values for mState. The record button moves IDLE to RECORDING, RECORDING to MP3ENCODING, and
	 * FAIL or SUCCESS back to RECORDING. Only RecordHandler sets FAIL and SUCCESS.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_RECORDING = 1;
	private static final int STATE_MP3ENCODING = 2;
	private static final int STATE_FAIL = 3;
	private static final int STATE_SUCCESS = 4;

	/**
	 * When external storage is mounted, getTempFile gives fixed names, so each recording
	 * overwrites the previous raw and MP3 output.
	 */
	private File mRAWFile, mMP3File;
	private AudioRecord mRecorder;
	private Thread mRecordThread;
	/**
	 * initRecording sizes it to minBufferSize shorts, and each read in the capture loop refills
	 * it.
	 */
	private short[] mBuffer;
	/**
	 * It is volatile because the UI thread changes it while the capture thread polls it to know
	 * when to stop reading.
	 */
	private volatile int mState = STATE_IDLE;
	
	private Button mRecordBtn = null;
	private Button mConfirmBtn = null;
	private Button mCancelBtn = null;
	
	private RelativeLayout mListenBtn = null;
	private TextView mListenBtnText = null;
	private ImageView mListenBtnIcon = null;
	private PowerImageView mListenBtnGif = null;
	
	private Handler mRecordHandler = null;
	private TextView mIdleText = null;
	private LinearLayout mRecordingText = null;
	private LinearLayout mSuccessText = null;
	private TextView mFailText = null;

	/*************************************** 音频播放部分的变量 *****************************************/
	private MediaPlayer mPlayer = null;
	/**
	 * Listen-button states for mPlayerState, kept apart from the recording states even though the
	 * values overlap.
	 */
	public final int STATE_INITIAL = 0;
	public final int STATE_PLAYING = 1;
	public final int STATE_PAUSED = 2;
	private int mPlayerState = STATE_INITIAL;
	
	private RelativeLayout mWaitProgress = null;
	
	/**
	 * True only when initEncoder returned 0, and onDestroy destroys the encoder only in that case.
	 */
	private boolean encoderInited = false;
	/**
	 * Holds the Base64 of the last encoded MP3 and is non-null only after a successful encode.
	 */
	private String mAudioBase64 = null;

	/**
	 * Shows a modal error whose OK button ends the activity with RESULT_CANCELED. Code -2 uses the
	 * fixed not-initialized text. Any other code, for example -2005 with an exception's text, is
	 * formatted into record_error with its detail. Codes -2001 to -2006 tell which catch block
	 * raised the error.
	 */
	private void reportErrorMsg(int errorCode, String detailCause) {
		String strError = null;
		switch (errorCode) {
		case -2:
			strError = getResources().getString(R.string.record_not_initialized);
			break;
		default:
			strError = String.format(getString(R.string.record_error),
					errorCode, detailCause);
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.audio_error_title);
		builder.setMessage(strError);
		builder.setPositiveButton(R.string.message_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
		builder.show();
	}

	/**
	 * Sets up the recorder, encoder, player, views and handler in that order, then returns 0, or
	 * -2 on failure. onCreate calls it after setContentView, which the findViewById calls depend
	 * on.
	 */
	private int initAudioRecorder() {
		int errorCode = 0;
		try {
			initRecording();
			int init = MP3Encoder.initEncoder(NUM_CHANNELS, sampleRate,
					BITRATE, MODE, QUALITY);
			encoderInited = (init == 0);

			mPlayer = new MediaPlayer();
			// On completion the player is reset, so the next listen click can set the data source
			// again, and the button goes back to its idle label and icon.
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mPlayer.reset();
					mPlayerState = STATE_INITIAL;
					mListenBtnText.setText("试听");
					mListenBtnIcon.setVisibility(View.VISIBLE);
					mListenBtnGif.setVisibility(View.INVISIBLE);

				}
			});
			
			mRecordBtn = (Button) findViewById(R.id.recordBtn);
			mRecordBtn.setOnClickListener(new RecordButtonListener());
			mListenBtn = (RelativeLayout) findViewById(R.id.listenBtn);
			mListenBtn.setOnClickListener(new ListenButtonListener());
			mListenBtnText = (TextView) findViewById(R.id.listenBtnText);
			mListenBtnIcon = (ImageView) findViewById(R.id.listenBtnIcon);
			mListenBtnGif = (PowerImageView) findViewById(R.id.listenBtnGif);
			mConfirmBtn = (Button) findViewById(R.id.record_activity_confirm);
			mConfirmBtn.setOnClickListener(new ConfirmButtonListener());
			mCancelBtn = (Button) findViewById(R.id.record_activity_cancel);
			mCancelBtn.setOnClickListener(new CancelButtonListener());
			mIdleText = (TextView) findViewById(R.id.record_idle);
			mRecordingText = (LinearLayout) findViewById(R.id.recording);
			mSuccessText = (LinearLayout) findViewById(R.id.recording_finish);
			mFailText = (TextView) findViewById(R.id.record_fail);
			mWaitProgress = (RelativeLayout) findViewById(R.id.progress_layout);

			// The handler is created on the UI thread, so messages posted from worker threads are
			// handled there and can touch views.
			mRecordHandler = new RecordHandler();
		} catch (Throwable e) {
			// Any failure here, including a missing view, is shown as the "not initialized"
			// message. Closing that dialog finishes the activity with RESULT_CANCELED.
			errorCode = -2;
			reportErrorMsg(errorCode, null);
		}
		return errorCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_record);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.record_activity_titlebar);

		initAudioRecorder();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.reset();
		}
		if (mRecorder != null) {
			mRecorder.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (encoderInited) {
			MP3Encoder.destroyEncoder();
			encoderInited = false;
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
		}
	}

	/**
	 * Starts a thread that captures until mState leaves STATE_RECORDING. Each read returns up to
	 * mBuffer.length shorts, and each short is written as two bytes, high byte first. At 8000 Hz,
	 * one second of mono audio gives 8000 samples, which is 16000 bytes. A failure to open or
	 * write the file posts a message that moves the UI to STATE_FAIL.
	 */
	private void startRecording() {

		// A new recording replaces the last one, so confirm has nothing to return until it succeeds.
		mAudioBase64 = null;
		mRecordThread = new Thread(new Runnable() {

			public void run() {
				try {
					mRecorder.startRecording();
					mRAWFile = getTempFile("raw");
					DataOutputStream output = new DataOutputStream(
							new BufferedOutputStream(new FileOutputStream(
										mRAWFile)));

					while (mState == STATE_RECORDING) {
						int readSize = mRecorder.read(mBuffer, 0,
								mBuffer.length);
						for (int i = 0; i < readSize; i++) {
							output.writeShort(mBuffer[i]);
						}
					}
					// Flushing and closing here finishes the raw file before the join in
					// stopRecording returns.
					output.flush();
					output.close();
				} catch (FileNotFoundException e) {
					mRecordHandler.sendEmptyMessage(Constants.RECORD_FAIL_RAW_FILE_NOTFOUND);
					e.printStackTrace();
				} catch (IOException e) {
					mRecordHandler.sendEmptyMessage(Constants.RECORD_FAIL_IOEXCEPTION);
					e.printStackTrace();
				}
			}
		});
		mRecordThread.start();
	}

	/**
	 * Runs on the UI thread after mState has become STATE_MP3ENCODING, which ends the capture
	 * loop. The progress overlay stays up until MP3ENCODE_FINISHED is handled. The worker stops
	 * the recorder, waits for the capture thread, encodes, and then posts the outcome.
	 */
	private void stopRecording() {
		mWaitProgress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				try {
					mRecorder.stop();
					// The encode reads the raw file only after the recording thread has written
					// and closed it.
					mRecordThread.join();
					try {
						mMP3File = getTempFile("mp3");
					} catch (IOException e) {
						e.printStackTrace();
					}

					// A result of 0 counts as success, and any other value posts
					// MP3ENCODE_FAIL_INTERNALERROR.
					int result = MP3Encoder.encodeRecordAudioFile(
							mRAWFile.getAbsolutePath(),
							mMP3File.getAbsolutePath());

					if (result == 0) {
						// MP3FileToBase64 stores its output in mAudioBase64, so that field is
						// checked rather than the return value.
						MP3FileToBase64();
						if (mAudioBase64 == null)
							mRecordHandler.sendEmptyMessage(Constants.BASE64_ERROR);
						else
							mRecordHandler.sendEmptyMessage(Constants.MP3ENCODE_SUCCESS);
					} else {
						mRecordHandler.sendEmptyMessage(Constants.MP3ENCODE_FAIL_INTERNALERROR);
					}
					// It is sent after the outcome message, so the state change is handled before
					// the overlay is hidden.
					mRecordHandler.sendEmptyMessage(Constants.MP3ENCODE_FINISHED);
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							reportErrorMsg(-2005, e.toString());
						}
					});
				} catch (final Throwable t) {
					runOnUiThread(new Runnable() {
						public void run() {
							reportErrorMsg(-2006, t.toString());
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Returns the first listed rate for which getMinBufferSize is positive. Since 8000 is tried
	 * first, it is chosen whenever the device supports it, and it is also the fallback when no
	 * rate qualifies.
	 */
	private int getValidSampleRates() {
        for (int rate : new int[] {8000, 11025, 16000, 22050, 44100, 48000}) {  // add the rates you wish to check against
            int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                return rate;
            }
        }
        return 8000;
    }

	/**
	 * Sets sampleRate before initAudioRecorder passes it to the encoder, so the encoder gets the
	 * same rate the recorder uses.
	 */
	private void initRecording() {
		// 根据最小缓冲区大小动态调整录音数据采样频率
		sampleRate = getValidSampleRates();
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[minBufferSize];
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
	}
	
	/**
	 * With external storage mounted, the file is tts.<suffix> in the app's external files dir.
	 * Otherwise createTempFile makes a uniquely named file in the cache dir with prefix
	 * tts.<suffix>, and because the suffix is null it ends in .tmp.
	 */
	private File getTempFile(String suffix) throws IOException {
		File file = null;
		String state = Environment.getExternalStorageState();
		boolean externalOK = (Environment.MEDIA_MOUNTED.equals(state));
		if (externalOK) {
			file = new File(getExternalFilesDir(null), "tts." + suffix);
		} else {
			file = File.createTempFile("tts." + suffix, null, getCacheDir());
		}
		return file;
	}
	
	/**
	 * Reads the whole MP3 into memory in 4096-byte chunks and Base64-encodes it with DEFAULT
	 * flags, which wrap lines. On an I/O error mAudioBase64 keeps the null set by startRecording.
	 */
	private String MP3FileToBase64() {
		try {
			FileInputStream inputStream = new FileInputStream(mMP3File);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (true) {
				int n = inputStream.read(buffer);
				if (-1 == n) {
					break;
				}
				output.write(buffer, 0, n);
			}
			mAudioBase64 = Base64.encodeToString(output.toByteArray(),
					Base64.DEFAULT);
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Applies the view changes for the current mState. It must run on the UI thread, and both the
	 * click listener and the handler call it there.
	 */
	private void setRecordButtonBackground() {
		try {
			switch (mState) {
			case STATE_IDLE:
				mRecordBtn.setBackgroundResource(R.drawable.audio_record_button);
				break;
			case STATE_RECORDING:
				mRecordBtn.setBackgroundResource(R.drawable.audio_stop_record_button);
				mIdleText.setVisibility(View.GONE);
				mSuccessText.setVisibility(View.GONE);
				mFailText.setVisibility(View.GONE);
				mListenBtn.setVisibility(View.GONE);
				mRecordingText.setVisibility(View.VISIBLE);
				break;
			// Only the button image changes while encoding, so the recording text stays until the
			// outcome message arrives.
			case STATE_MP3ENCODING:
				mRecordBtn.setBackgroundResource(R.drawable.record_start_unavailable);
				break;
			case STATE_FAIL:
				mRecordBtn.setBackgroundResource(R.drawable.audio_record_button);
				mRecordingText.setVisibility(View.GONE);
				mFailText.setVisibility(View.VISIBLE);
				break;
			case STATE_SUCCESS:
				mRecordBtn.setBackgroundResource(R.drawable.audio_record_button);
				mRecordingText.setVisibility(View.GONE);
				mSuccessText.setVisibility(View.VISIBLE);
				mListenBtn.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			reportErrorMsg(-2001, e.toString());
		} catch (Throwable e) {
			reportErrorMsg(-2002, e.toString());
		}
	}
	
	/**
	 * STATE_MP3ENCODING falls to the default case, so clicks are ignored until RecordHandler sets
	 * success or fail.
	 */
	private class RecordButtonListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				// Confirm is greyed on every record click, and only MP3ENCODE_SUCCESS makes it orange
				// again.
				mConfirmBtn.setTextColor(getResources().getColor(R.color.unavailable_grey));
				switch (mState) {
				case STATE_IDLE:
					mState = STATE_RECORDING;
					setRecordButtonBackground();
					startRecording();
					break;
				case STATE_RECORDING:
					mState = STATE_MP3ENCODING;
					setRecordButtonBackground();
					stopRecording();
					break;
				case STATE_FAIL:
					mState = STATE_RECORDING;
					setRecordButtonBackground();
					startRecording();
					break;
				case STATE_SUCCESS:
					mState = STATE_RECORDING;
					setRecordButtonBackground();
					startRecording();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				reportErrorMsg(-2003, e.toString());
			} catch (Throwable t) {
				reportErrorMsg(-2004, t.toString());
			}
		}
	}
	
	private class ListenButtonListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			// The listen button is made visible only in STATE_SUCCESS, so mMP3File has been set by
			// the time STATE_INITIAL loads it.
			switch (mPlayerState) {
			case STATE_INITIAL:
				mPlayerState = STATE_PLAYING;
				mListenBtnText.setText("暂停");
				mListenBtnIcon.setVisibility(View.INVISIBLE);
				mListenBtnGif.setVisibility(View.VISIBLE);
				try {
					// setDataSource needs a reset player, which the completion listener provides
					// between plays.
					mPlayer.setDataSource(mMP3File.getAbsolutePath());
					mPlayer.prepare();
					mPlayer.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case STATE_PLAYING:
				mPlayerState = STATE_PAUSED;
				mListenBtnText.setText("继续");
				mPlayer.pause();
				mListenBtnIcon.setVisibility(View.VISIBLE);
				mListenBtnGif.setVisibility(View.INVISIBLE);
				break;
			case STATE_PAUSED:
				mPlayerState = STATE_PLAYING;
				mListenBtnText.setText("暂停");
				mListenBtnIcon.setVisibility(View.INVISIBLE);
				mListenBtnGif.setVisibility(View.VISIBLE);
				mPlayer.start();
				break;
			}
		}
	}
	
	private class ConfirmButtonListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			// Nothing happens until an encode has succeeded, and the Base64 string is returned
			// under the audio_data extra.
			if (mAudioBase64 != null) {
				Intent data = new Intent();
				data.putExtra("audio_data", mAudioBase64);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
	private class CancelButtonListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private class RecordHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every failure message sets STATE_FAIL, and only MP3ENCODE_SUCCESS turns the confirm
			// text orange again.
			switch (msg.what) {
			case Constants.RECORD_FAIL_RAW_FILE_NOTFOUND:
				mState = STATE_FAIL;
				setRecordButtonBackground();
				break;
			case Constants.RECORD_FAIL_IOEXCEPTION:
				mState = STATE_FAIL;
				setRecordButtonBackground();
				break;
			case Constants.MP3ENCODE_SUCCESS:
				mConfirmBtn.setTextColor(getResources().getColor(R.color.mugeda_orange));
				mState = STATE_SUCCESS;
				setRecordButtonBackground();
				break;
			case Constants.MP3ENCODE_FAIL_INTERNALERROR:
				mState = STATE_FAIL;
				setRecordButtonBackground();
				break;
			case Constants.BASE64_ERROR:
				mState = STATE_FAIL;
				setRecordButtonBackground();
				break;
			case Constants.MP3ENCODE_FINISHED:
				mWaitProgress.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	}
	
}
