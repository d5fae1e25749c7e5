/*
 * Downloads an update package from the URL passed to execute, saves it under external storage, and
 * keeps one status-bar notification current throughout. onPreExecute tells the handler the
 * download started and posts a notification with a custom progress layout. doInBackground streams
 * the file and publishes progress in steps of about three percent, which onProgressUpdate writes
 * into that layout. onPostExecute swaps in a failure or finished layout, where the finished one
 * opens the installer on tap, and reports the outcome and saved path to the handler.
 */
package card.mugeda.com.asynctask;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import card.mugeda.com.Constants;
import card.mugeda.com.MainActivity;
import card.mugeda.com.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadUpdateTask extends AsyncTask<Object , Integer , Integer>{
	private MainActivity.MainActivityHandler mHandler;
	
	private String mPackagePath;
	
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private Notification mNotification;
	private RemoteViews mRemoteView;
	
	private Activity mActivity;

	/**
	 * Every notify call uses this ID, so progress and final states replace one entry instead of
	 * stacking.
	 */
	private int mId = 1000; 
	
	public DownloadUpdateTask(MainActivity.MainActivityHandler handler,Activity activity){
		mHandler = handler;
		mActivity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		mHandler.sendEmptyMessage(Constants.START_DOWNLOAD_PKG);
		
		mBuilder = new NotificationCompat.Builder(	mActivity)
					.setContentTitle("New Message")
					.setContentText("You've received new messages.")
					.setSmallIcon(R.drawable.notification)
					.setTicker("开始下载");
		
		mNotification = mBuilder.build();
		Intent intent = new Intent(mActivity,MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP ); 
		// A tap brings MainActivity forward; CLEAR_TOP with SINGLE_TOP reuses a running instance
		// rather than starting another.
		PendingIntent pendingIntent = PendingIntent.getActivity(mActivity,0 , intent, 0);
		mNotification.contentIntent = pendingIntent;
		// mRemoteView is the notification's content view, so onProgressUpdate's edits show up
		// after the next notify.
		mRemoteView = new RemoteViews(mActivity.getPackageName(),R.layout.notification);
		mNotification.contentView = mRemoteView;
		
		mNotificationManager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(mId, mNotification);
	}

	@Override
	protected Integer doInBackground(Object... params) {
		// 0 means the file was saved; 1 means a non-200 status or an I/O error. onPostExecute
		// branches on exactly these values.
		int re = 0;
		String url = (String)params[0];
        // The local name is the text after the final slash: a URL ending in /files/pkg.apk saves
        // to .../mucard/download/pkg.apk.
        String filename = url.substring(url.lastIndexOf('/') + 1);
        
        mPackagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mucard/download/" + filename;

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			if(response.getStatusLine().getStatusCode()==200){
				HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                Long dataLength = entity.getContentLength();
                
                // FileOutputStream does not create parent folders, so mucard/download must already
                // exist or this throws into the IOException branch.
                FileOutputStream fos = new FileOutputStream(mPackagePath);
                
				int readedByte = 0;	
                byte[] buffer = new byte[65536];
                
                int total_readed = 0;
                int prev_record = 0;
                
                while ((readedByte = is.read(buffer)) != -1) {  
                    fos.write(buffer, 0, readedByte);  
                    total_readed += readedByte;
                    
                    // Reports only once at least 3% more of the content length has arrived since
                    // the last report. With a 1,000,000-byte body and full 65,536-byte reads, each
                    // read adds about 6.5%, so every read reports, rounded down: 6, then 13.
                    int diff = total_readed - prev_record;
                    int diff_percentage = (int)((float)diff/dataLength*100);
                    if(diff_percentage >= 3){
                    	publishProgress((int)((float)total_readed/dataLength*100));
                    	prev_record = total_readed;
                    }
                }  
                
                is.close();
                fos.close();
			}else{
				re = 1;
			}
		} catch (ClientProtocolException e) {
			re = 1;
			e.printStackTrace();
		} catch (IOException e) {
			re = 1;
			e.printStackTrace();
		}
		
		return re;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		// Failure shows the failure layout with an empty intent; auto-cancel lets a tap dismiss
		// the notification.
		if(result == 1){
			mBuilder.setAutoCancel(true);
			mNotification = mBuilder.build();
			
			Intent intent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(mActivity,0, intent, 0);
			mNotification.contentIntent = pendingIntent;
			mRemoteView = new RemoteViews(mActivity.getPackageName(),R.layout.notification_download_fail);
			mNotification.contentView = mRemoteView;
			mNotification.tickerText = "下载失败";
			mNotificationManager.notify(mId, mNotification);
			
			mHandler.sendEmptyMessage(Constants.DOWNLOAD_PKG_FAIL);
		}else{
			mBuilder.setAutoCancel(true);
			mNotification = mBuilder.build();
			
			// Success opens the saved file as a package archive, which the system installer
			// handles; NEW_TASK lets the intent start an activity from a PendingIntent.
			Uri uri = Uri.fromFile(new File(mPackagePath)); 
			Intent install_intent = new Intent(Intent.ACTION_VIEW); 
			install_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install_intent.setDataAndType(uri, "application/vnd.android.package-archive");
			PendingIntent pendingIntent = PendingIntent.getActivity(mActivity,0, install_intent, 0);
			mNotification.contentIntent = pendingIntent;
			mRemoteView = new RemoteViews(mActivity.getPackageName(),R.layout.notification_download_finish);
			mNotification.contentView = mRemoteView;
			mNotification.tickerText = "下载完成";

			mNotificationManager.notify(mId, mNotification);
			
			Message msg = mHandler.obtainMessage(Constants.DOWNLOAD_PKG_FINISH);
			Bundle bundle = new Bundle();
			bundle.putString("package", mPackagePath);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		
		//通知栏显示进度
		mRemoteView.setProgressBar(R.id.notification_progress, 100, values[0], false);
		mRemoteView.setTextViewText(R.id.notification_num, values[0] + "%");
		// values[0] is a whole percentage; notifying again with the same ID and object pushes the
		// changed views to the status bar.
		mNotificationManager.notify(mId, mNotification);
	}
}
