/*
 * Plays audio for a WebView page with one MediaPlayer per source path, and reports back by running
 * mucard.audioCallback JavaScript in the view. playAudio prepares a new player asynchronously the
 * first time it sees a path, and processPlay then starts it, stores it and begins a 100 ms
 * progress loop. A later call for a stored path restarts that player directly, while pauseAudio
 * and stopAudio look it up by path, falling back to the last played path when given null.
 */
package card.mugeda.com;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

public class AudioInterface {
	 Context mContext;
	 WebView mWebView;
	 /**
	  * A player is stored only once it starts, so pause or stop on a path that is still preparing
	  * finds no entry and returns -9.
	  */
	 HashMap <String,Object> hashMapAudio=null;
	 /**
	  * Last non-null path passed to playAudio.
	  */
	 private String  activeUrl="";

	    AudioInterface(Context c,WebView webView) {
	        mContext = c;
	        mWebView=webView;
	        hashMapAudio=new HashMap<String,Object>();
	    }
	    /**
	     * The player is put in the map before the loop is posted, because the loop reads it back
	     * from the map and ends once it is missing or not playing.
	     */
	    private void processPlay(MediaPlayer mp,String path) {
			mp.start();
			hashMapAudio.put(path, mp);
			this.mWebView.loadUrl("javascript:mucard.audioCallback ({\"reference\":\"play\", \"status\":\"playing\"});");
			final Handler handler = new Handler();
			// Reports the playback position to the page every 100 ms while playing
			final Runnable mUpdateRunnable = new Runnable() {
				
				@Override
				public void run() {
					MediaPlayer mpCopy=(MediaPlayer)hashMapAudio.get(path);
					if(mpCopy==null||!mpCopy.isPlaying())return;
					int pos=mpCopy.getCurrentPosition();
					mWebView.loadUrl("javascript:mucard.audioCallback ({\"reference\":\"progress\", \"progress\":"+pos+"});");
					handler .postDelayed(this, 100);
				}
			};
			handler.postDelayed(mUpdateRunnable, 100);
		}
	    /**
	     * Returns 0 once preparation is queued, before any sound plays, or -1, -2 or -3 for
	     * argument, state and I/O failures during setup; looping is only ever switched on here.
	     */
	    public int playAudio(String path, boolean loop){
	    	int re=0;
	    	MediaPlayer mp;
	    	if(path!=null)
	    		activeUrl=path;
	    	
	    	mp = (MediaPlayer) hashMapAudio.get(path);

	        if (mp != null) {
	           processPlay(mp,path);
	       
	        }
			else{
				try {

  			        mp = new MediaPlayer();
  			        mp.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
  			        mp.setDataSource(path);
  			        if(loop)
  			        	mp.setLooping(loop);
  			      final MediaPlayer mpCopy=mp;
  			        mp.prepareAsync();
  			        
  			        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
  			            @Override
  			            public void onPrepared(MediaPlayer player) {
  			               processPlay(mpCopy,path);
  			            }
  			    });
  			    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
  			    	
  					@Override
  					public void onCompletion(MediaPlayer mp) {
  						mWebView.loadUrl("javascript:mucard.audioCallback ({\"status\":\"play\", \"result\":\"ended\"});");
  					}
  				});
        
				} 
				catch(IllegalArgumentException e) {
					re=-1;
					mp.release();
					e.printStackTrace();
				} catch (IllegalStateException e) {
					re=-2;
					mp.release();
					e.printStackTrace();
				} catch (IOException e) {
					re=-3;
					mp.release();
					Toast.makeText(mContext, "播放声音失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
	    	}
	    	return re;
	    }
	    public int pauseAudio(String path){
	    	int re=0;
	    	MediaPlayer mp;
	    	mp = (MediaPlayer) hashMapAudio.get((path==null?activeUrl:path));
	        if (mp != null) {

	            mp.pause();
	        }
	        else{
	        	re=-9;
	        }
	    	return re;
	    }
	    public int stopAudio(String path){
	    	int re=0;
	    	MediaPlayer mp;
	    	mp = (MediaPlayer) hashMapAudio.get((path==null?activeUrl:path));
	        if (mp != null) {

	            mp.stop();
	            mp.release();
	            // The key stays mapped to null, so a later playAudio for this path prepares a
	            // fresh player.
	            hashMapAudio.put((path==null?activeUrl:path), null);
	        }
	        else{
	        	re=-9;
	        }
	    	return re;
	    }
	}
