/*
 * Lets the user type text, pick a cloud voice and set speed and pitch, then synthesizes and plays
 * the text while the synthesizer also writes raw PCM to a file. When buffering reaches 100% during
 * a run, a background thread waits for that PCM file, encodes it to MP3 and reports back through
 * mHandler, which enables the confirm button. Confirm returns the MP3 as a Base64 string in the
 * "audio_data" result extra. The UI listeners, the synthesizer callbacks and the encoder thread
 * share the flags mTTS_Speaking, mTTS_Encoding and mData_Available, plus the run counter.
 */
package card.mugeda.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import card.mugeda.com.tools.MP3Encoder;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TTSActivity extends Activity {

	/**
	 * Passed to MP3Encoder.initEncoder as channels, bitrate, mode and quality, in that argument
	 * order, together with sampleRate.
	 */
	private static final int NUM_CHANNELS = 1;
	private static final int BITRATE = 8;
	private static final int QUALITY = 5;
	private static final int MODE = 3;
	
	/**
	 * Values of msg.what for messages from the encoder thread; arg1 of each message carries the
	 * run number.
	 */
	private static final int SYNTHESIS_SUCCESS = 1000;
	private static final int SYNTHESIS_FAILED = 2001;
	
	/**
	 * The encoder is initialized with this rate, and the synthesizer is given it as its
	 * "sample_rate" parameter.
	 */
	int sampleRate = 16000;
	/**
	 * Created in onCreate on the main thread, so encoder threads post their result here and the UI
	 * updates happen on that thread.
	 */
	private Handler mHandler = null;
	
	private SpeechSynthesizer mTts = null;
	
	/**
	 * Set true only when initEncoder returned 0; onDestroy frees the encoder only then.
	 */
	private boolean mp3Inited = false;

	/**
	 * Speaking is cleared when playback completes or is stopped. Encoding stays set from the start
	 * of a run until the encode result arrives, an error occurs or the user stops. The play button
	 * acts as stop while either flag is set.
	 */
	private boolean mTTS_Speaking = false;
	private boolean mTTS_Encoding = false;
	
	/**
	 * Set only by a successful encode of a run still marked encoding; confirm does nothing while
	 * it is false.
	 */
	private boolean mData_Available = false;

	/**
	 * Counts the runs. An encode thread's messages carry the run that started it, and the handler
	 * takes only those of the current run, so a stopped run's late result is dropped.
	 */
	private int mRun = 0;
	
	/**
	 * Display names and voice_name values from two resource arrays, both indexed by
	 * mSourceSelected (0 by default).
	 */
	private String[] mSourceKey = null;
	private String[] mSourceValue = null;
	private int mSourceSelected = 0;
	
	private RelativeLayout mSourceButton = null;
	private TextView mSourceText = null;
	
	private Button mTtsButton = null;
	private Button mCancelButton = null;
	private Button mConfirmButton = null;
	
	private SeekBar mSpeedBar = null;
	private TextView mSpeedText = null;
	
	private SeekBar mPitchBar = null;
	private TextView mPitchText = null;
	
	private TextView mMessageText = null;
	private ProgressBar mMessageProgress = null;
	
	private EditText mEditText = null;
	
	private File mPCMFile = null;
	private File mMP3File = null;
	
	/**
	 * Filled by MP3FileToBase64 and read by the confirm listener; it stays null if the MP3 could
	 * not be read.
	 */
	private String mAudioBase64 = null; 
	
	/**
	 * Seekbar progress as a string, sent as the synthesizer parameter on the next run; for
	 * example, progress 70 gives "70".
	 */
	private String mSpeed = "50";//语速
	private String mPitch = "50";//音调
	
	/**
	 * Optional "default_text" intent extra that pre-fills the editor.
	 */
	private String mDefaultTtsText = null;
	
	/**
	 * Synthesizer callbacks; only completion and buffer progress do anything, and the other
	 * callbacks are empty.
	 */
	private SynthesizerListener mTtsListener = new SynthesizerListener() {
		
		@Override
		public void onSpeakResumed() {
		}
		
		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
		}
		
		@Override
		public void onSpeakPaused() {

		}
		
		@Override
		public void onSpeakBegin() {

		}
		
		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

		}
		
		@Override
		public void onCompleted(SpeechError speechError) {
			mTTS_Speaking = false;
			if ( null == speechError ) {
				// On success the icon is reset here only if encoding has finished; otherwise the
				// handler resets it when the encode result arrives.
				if ( !mTTS_Encoding ) {
					mTtsButton.setBackgroundResource(R.drawable.tts_play_button);
				}
			} else if ( speechError.getErrorCode() == 20001 || speechError.getErrorCode() == 20003 ||
					 speechError.getErrorCode() == 20002 ) {
				// These three error codes show the network-failure text; any other error shows the
				// generic one. Both branches clear Encoding, so this run produces no MP3.
				mTtsButton.setBackgroundResource(R.drawable.tts_play_button);
				mMessageText.setText(R.string.tts_systhesize_network_fail);
				mMessageProgress.setVisibility(View.INVISIBLE);
				mTTS_Encoding = false;
			} else {
				mTtsButton.setBackgroundResource(R.drawable.tts_play_button);
				mMessageText.setText(R.string.tts_systhesize_fail);
				mMessageProgress.setVisibility(View.INVISIBLE);
				mTTS_Encoding = false;
			}

		}
		
		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
			
			try {
				// Shows, for example, "...45%". At 100% the encode thread is started, but only
				// while the run is still marked encoding, so a run the user stopped never encodes.
				mMessageText.setText(getString(R.string.tts_systhesize_progress)+"..."+String.valueOf(percent)+"%");
				if ( percent == 100 && mTTS_Encoding ) {
					mMessageText.setText(getResources().getString(R.string.tts_systhesize_done));
		    		createMp3AudioThread();
				}
			} catch ( Throwable e ) {
				// Any failure here maps to -6, which reportErrorMsg shows with the generic
				// record_error text; its OK button closes the activity.
				reportErrorMsg(-6);
			}
		}
	};
	
	/**
	 * The init code passed to onInit is not checked.
	 */
	private InitListener mTtsInitListener = new InitListener() {
		
		@Override
		public void onInit(int code) {
			
		}
	};
	
	/**
	 * Maps a negative code to a message: -3 and -4 give tts_failed, -2 gives
	 * record_not_initialized, and any other code (for example -5 or -6) gives record_error. The
	 * code appears in the title, for example "(-5)", and OK cancels and finishes the activity.
	 */
	private void reportErrorMsg(int errorCode) {
		
		String strError = null;
		switch ( errorCode ) {
			case -4:
			case -3:
				strError = getResources().getString(R.string.tts_failed);
				break;
				
			case -2:
				strError = getResources().getString(R.string.record_not_initialized);
				
				break;
				
			default:
				strError = getResources().getString(R.string.record_error); 
				
				break;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.audio_error_title)+"("+String.valueOf(errorCode)+")");
	    builder.setMessage(strError);
	    builder.setPositiveButton(R.string.message_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	TTSActivity.this.setResult(RESULT_CANCELED);
            	TTSActivity.this.finish();
            }
	    });
	    builder.show();
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The setup steps run in order, and each later step is skipped once one fails: utility
		// creation (-3), then synthesizer creation (-4), then encoder init (-2). A failure at -3
		// leaves mTts null.
		int retCode = 0;
		try {
			SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");
		} catch ( Throwable e ) {
			retCode = -3;
			reportErrorMsg(retCode);
		}
		
		// The custom title feature must be requested before setContentView, and the title layout
		// must be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_tts);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
								R.layout.tts_activity_titlebar);
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if ( msg.arg1 != mRun ) {
					return;
				}
				switch ( msg.what ) {
				case SYNTHESIS_SUCCESS :
					// If playback is still going, the button stays as stop, and the completion
					// callback resets it later.
					if ( !mTTS_Speaking ) {
						mTtsButton.setBackgroundResource(R.drawable.tts_play_button);
					}
					// Encoding is already false here if the user stopped the run or an error ended
					// it, so a late success does not enable confirm.
					if ( mTTS_Encoding ) {
						mConfirmButton.setTextColor(getResources().getColor(R.color.mugeda_orange));
						mData_Available = true;
						
						mMessageText.setText(Html.fromHtml(getString(R.string.tts_systhesize_success)));
						mMessageProgress.setVisibility(View.INVISIBLE);
					}
					mTTS_Encoding = false;
					break;
					
				case SYNTHESIS_FAILED :
					if ( !mTTS_Speaking ) {
						mTtsButton.setBackgroundResource(R.drawable.tts_play_button);
					}
					if ( mTTS_Encoding ) {
						mMessageText.setText(getString(R.string.tts_systhesize_start));
						mMessageProgress.setVisibility(View.INVISIBLE);
					}
					mTTS_Encoding = false;
					
					break;
				}
			}
		};
		
		mEditText = (EditText)findViewById(R.id.audio_edittext);
		mDefaultTtsText = getIntent().getStringExtra("default_text");
		if ( null != mDefaultTtsText ) {
			mEditText.setText(mDefaultTtsText);
		}
		
		// The two arrays must have the same length and order, since a single index picks both the
		// name and the voice value.
		mSourceKey = getResources().getStringArray(R.array.voicer_cloud_entries);
		mSourceValue = getResources().getStringArray(R.array.voicer_cloud_values);
		
		mSourceText = (TextView)findViewById(R.id.source_selector_text);
		mSourceText.setText(mSourceKey[mSourceSelected]);
		
		mSourceButton = (RelativeLayout)findViewById(R.id.source_selector);
		mSourceButton.setOnClickListener(new SourceSelector());
		
		mCancelButton = (Button)findViewById(R.id.tts_activity_cancel);
		mCancelButton.setOnClickListener(new CancelButtonListener());		
		mTtsButton = (Button)findViewById(R.id.tts_btn);
		mTtsButton.setOnClickListener(new TTSButtonListener());
		mConfirmButton = (Button)findViewById(R.id.tts_activity_confirm);
		mConfirmButton.setOnClickListener(new ConfirmButtonListener());
		
		mSpeedBar = (SeekBar)findViewById(R.id.speed_seekbar);
		mSpeedBar.setOnSeekBarChangeListener(new SpeedSeekBar());
		mSpeedText = (TextView)findViewById(R.id.rate_key_value);
		
		mPitchBar = (SeekBar)findViewById(R.id.pitch_seekbar);
		mPitchBar.setOnSeekBarChangeListener(new PitchSeekBar());
		mPitchText = (TextView)findViewById(R.id.pitch_key_value);
		
		mMessageText = (TextView)findViewById(R.id.message_text);
		mMessageProgress = (ProgressBar)findViewById(R.id.message_progressbar);
		
		if ( 0 == retCode ) {
			try {
				mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener);
			} catch ( Throwable e ) {
				retCode = -4;
				reportErrorMsg(retCode);
			}
		}
		
		if ( 0 == retCode ) {
		    try {
			    int re = MP3Encoder.initEncoder(NUM_CHANNELS, sampleRate, BITRATE, MODE, QUALITY);
				// A nonzero return leaves mp3Inited false without showing any dialog.
				mp3Inited = (0 == re);
			} catch ( Throwable e ) {
			    reportErrorMsg(-2);
			}
		}
	}
	
	/**
	 * Copies mRun so the thread's result is tagged with the run that started it. Polls for the PCM
	 * file up to 10 times, sleeping 2000 ms before each try (up to about 20 s), then encodes PCM
	 * to MP3 off the UI thread and posts the outcome to mHandler. Text changes go through
	 * runOnUiThread.
	 */
	private void createMp3AudioThread() {
    	
    	final int run = mRun;
    	Thread mp3EncodeThread = new Thread(new Runnable() {
    		
    		@Override
    		public void run() {
    			
    			boolean pcmReady = false;
				FileInputStream stream = null;

				// wait for the synthesized PCM file to become readable
    			for ( int idx=0; idx < 10; ++idx ) {
    				final int attempt = idx + 1;
    				try {
	    				Thread.sleep(2000);
		        		// Opening the stream only tests that the file can be opened; the finally
		        		// block closes it and ends the loop, and the encoder later opens the file
		        		// by its path.
		        		stream = new FileInputStream(mPCMFile);
		        		if ( null != stream ) {
		        			pcmReady = true;
		        			break;
		        		}
		        	} catch (final InterruptedException e) {
		        		e.printStackTrace();
		        	} catch (final IOException e) {
		        		// A failed open shows the error with the attempt count, for example
		        		// attempt 3 of 10, and the loop tries again.
		        		runOnUiThread(new Runnable() {
		        		    public void run() {
		        		    	mMessageText.setText(String.format(getString(R.string.tts_open_failed), e.toString(), attempt, 10));
		        		    }
		        		});
		        	} finally {
		        		if ( null != stream ) {
		        			try {
								stream.close();
								pcmReady = true;
								break;
							} catch (IOException e) {
								e.printStackTrace();
							}
		        		}
		        	}
	        	}
	
	        	// After 10 failed opens the run fails with a "(-9)" message and a dialog whose OK
	        	// does nothing, so the activity stays open for another try.
	        	if ( !pcmReady ) {
	        		mHandler.obtainMessage(SYNTHESIS_FAILED, run, 0).sendToTarget();
	        		runOnUiThread(new Runnable() {
	        		    public void run() {
	        		    	mMessageText.setText(getResources().getString(R.string.tts_encoding_failed)+" (-9)");
	        		    	
	        		    	AlertDialog.Builder builder = new AlertDialog.Builder(TTSActivity.this);
	        		    	builder.setTitle(R.string.audio_error_title);
	        		    	builder.setMessage(R.string.encoding_failed);
	        		    	builder.setPositiveButton(R.string.message_ok, new DialogInterface.OnClickListener() {
	        		            public void onClick(DialogInterface dialog, int which) {
	        		            }
	        		    	});
	        		    	builder.show();
	        		    }
	        		});
	        		
	        	} else {
	            	runOnUiThread(new Runnable() {
	            	    public void run() {
	            	    	mMessageText.setText(getResources().getString(R.string.tts_prepare_encoding));
	            	    }
	            	});
	        		
	            	// Runs on this worker thread; 0 means success, and any other value is shown in
	            	// the message, for example "(3)".
	            	final int re = MP3Encoder.encodeTTSAudioFile(mPCMFile.getAbsolutePath(), mMP3File.getAbsolutePath());
	            	if ( 0 == re ) {
	            		mHandler.obtainMessage(SYNTHESIS_SUCCESS, run, 0).sendToTarget();
	            	} else {
	            		mHandler.obtainMessage(SYNTHESIS_FAILED, run, 0).sendToTarget();
	            		
	            		runOnUiThread(new Runnable() {
	            		    public void run() {
	            		    	mMessageText.setText(getResources().getString(R.string.tts_encoding_failed)+" ("+String.valueOf(re)+")");
	            		    }
	            		});
	            	}
	        	}
    		}
    	});
    	mp3EncodeThread.start();
    }
	
	/**
	 * With external storage mounted, returns the fixed name tts.<ext> in the app's external files
	 * dir, so each run reuses the same path. Otherwise creates a new unique file in the cache dir
	 * whose name starts with tts.<ext> and, because the suffix is null, ends in ".tmp".
	 */
	private File getTempFile(String ext) throws IOException {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		final File tempFile;

		if (externalStorageAvailable) {
			tempFile = new File(getExternalFilesDir(null), "tts." + ext);
		} else {
			tempFile = File.createTempFile("tts." + ext, null, getCacheDir());
		}

		return tempFile;
	}

	/**
	 * Returns a File for tts.<ext> in internal storage without creating it.
	 */
	private File getFile(String ext) {

		final File tempFile;
		tempFile = new File(getFilesDir(), "tts." + ext);
		tempFile.exists();
		return tempFile;
	}

	/**
	 * Reads the whole MP3 in 4 KB chunks and stores its Base64 form, with DEFAULT line wrapping,
	 * in mAudioBase64; the confirm listener reads that field, not the return value. On an I/O
	 * error the field keeps its previous value.
	 */
	private String MP3FileToBase64 () {
		
		try {
			FileInputStream input = new FileInputStream(mMP3File);
	        ByteArrayOutputStream output = new ByteArrayOutputStream();
	        int n = 0;
	        byte[] buffer = new byte[4096]; // 每次从输入流读取4K
	        while (-1 != (n = input.read(buffer))) {
	            output.write(buffer, 0, n); // 每读一次，将内容写入到输出流
	        }
	        mAudioBase64 = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
	        
	        input.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		return null;
	}
	
	@Override
	protected void onDestroy() {
		// Stops any playback before releasing the synthesizer; the encoder is freed only if its
		// init succeeded.
		super.onDestroy();
		if ( null != mTts ) {
			mTts.stopSpeaking();
			mTts.destroy();
		}
		if ( mp3Inited ) {
			MP3Encoder.destroyEncoder();
		}
	}

	class SourceSelectListener implements DialogInterface.OnClickListener {
        /**
         * which is the index of the tapped item, so it indexes both source arrays.
         */
        public void onClick(DialogInterface dialog, int which){
        	
        	mSourceText.setText(mSourceKey[which]);
        	mSourceSelected = which;
        }
	}

    class SourceSelector implements View.OnClickListener{
    	
        public void onClick(View v){
        	
        	// Lists mSourceKey; picking an item updates the label and the index, and cancel leaves
        	// both unchanged.
        	AlertDialog.Builder builder = new AlertDialog.Builder(TTSActivity.this);
        	
        	builder.setItems(mSourceKey, new SourceSelectListener());
        	builder.setTitle(R.string.source_selector_title);
        	builder.setNegativeButton(R.string.source_selector_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        	});
        	builder.show();
        }  
    }
    
    /**
     * Progress goes to both the label and mSpeed; the new value applies from the next run's
     * setParameter call.
     */
    class SpeedSeekBar implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			mSpeedText.setText(String.valueOf(progress));
			mSpeed = String.valueOf(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		
	}
    
    /**
     * Same as the speed bar, for mPitch.
     */
    class PitchSeekBar implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			mPitchText.setText(String.valueOf(progress));
			mPitch = String.valueOf(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		
	}
    
    private class CancelButtonListener implements View.OnClickListener {

        public void onClick(View v) {
        	
        	// mTts is null if setup failed, so it is checked before stopping; the activity then
        	// returns RESULT_CANCELED with no data.
        	if ( null != mTts ) {
        		mTts.stopSpeaking();
        	}
        	TTSActivity.this.setResult(RESULT_CANCELED);
        	TTSActivity.this.finish();
        }
	}
    
    private class TTSButtonListener implements View.OnClickListener {

        /**
         * The same button toggles: when idle it starts a run, otherwise it stops the current one.
         */
        public void onClick(View v) {
        	
        	// Starting grays out confirm, sets both flags and increments mRun, so the handler
        	// ignores results from older runs.
        	if ( !mTTS_Speaking && !mTTS_Encoding ) {
        		mConfirmButton.setTextColor(getResources().getColor(R.color.unavailable_grey));
        		mData_Available = false;
        		
        		mTTS_Speaking = true;
        		mTTS_Encoding = true;
        		mRun++;
        	
	        	mTtsButton.setBackgroundResource(R.drawable.tts_stop_button);
	        	mMessageText.setText(getString(R.string.tts_systhesize_progress)+"..."+"0%");
	    		try {
	    			
	    			String text = ((EditText)findViewById(R.id.audio_edittext)).getText().toString();
	
	        		// All parameters must be set before startSpeaking; tts_audio_path makes the
	        		// synthesizer write its PCM to mPCMFile, which the encode thread later reads.
	        		mTts.setParameter("engine_type", "cloud");
	    			mTts.setParameter("voice_name", mSourceValue[mSourceSelected]);
	        		mTts.setParameter("speed", mSpeed);
	        		mTts.setParameter("pitch", mPitch);
	        		mTts.setParameter("volume", "100");
	        		mTts.setParameter("sample_rate", String.valueOf(sampleRate));
					
					// Output files are chosen again for each run.
					mPCMFile = getTempFile("pcm");
					mMP3File = getTempFile("mp3");
					
					mTts.setParameter("tts_audio_path", mPCMFile.getAbsolutePath());

					int code = mTts.startSpeaking(text, mTtsListener);
			        // A nonzero start code clears the flags and shows a failure; mRun stays
			        // incremented.
			        if (code != 0) {
			            mTTS_Speaking = false;
			            mTTS_Encoding = false;
			        	mTtsButton.setBackgroundResource(R.drawable.tts_play_button);
	    		    	mMessageText.setText(R.string.tts_systhesize_fail);
	    		    	mMessageProgress.setVisibility(View.INVISIBLE);
			        }
	    		} catch ( Throwable e ) {
	    			// -5 maps to record_error, and OK closes the activity.
	    			reportErrorMsg(-5);
	    		}
        	} else {
    			mTts.stopSpeaking();
       			mTtsButton.setBackgroundResource(R.drawable.tts_play_button);
       			// Clearing Encoding below makes a late 100% callback skip encoding, and the handler
       			// drops any result still in progress (see mRun).
       			if ( mTTS_Encoding ) {
       				// The pause text appears only if the run was still encoding; once encoding has
       				// finished, the success text stays.
       				mMessageText.setText(R.string.tts_systhesize_pause);
       			}
	    		mMessageProgress.setVisibility(View.INVISIBLE);
	    		mTTS_Speaking = false;
	    		mTTS_Encoding = false;
        	}
        }
	}
    
    private class ConfirmButtonListener implements View.OnClickListener {

        public void onClick(View v) {
        	
        	// Confirm does nothing until an encode succeeds. It then stops playback, converts the
        	// MP3 and returns it as "audio_data" with RESULT_OK; if mAudioBase64 is still null,
        	// the activity stays open.
        	if ( mData_Available ) {
        		mTts.stopSpeaking();
        		
        		MP3FileToBase64();
        		
        		if ( null != mAudioBase64 ) {
        		
		        	Intent intent = new Intent();
		        	intent.putExtra("audio_data", mAudioBase64);
			        TTSActivity.this.setResult(RESULT_OK, intent );
			    	TTSActivity.this.finish();
        		}
        	}
        }
	}
}
