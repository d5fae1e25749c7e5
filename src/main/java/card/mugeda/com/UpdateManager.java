/*
 * Keeps the main screen's handler and activity and starts async tasks that check for an update or
 * download one from a given URL; both tasks receive the handler.
 */
package card.mugeda.com;

import android.app.Activity;

import card.mugeda.com.asynctask.CheckUpdateTask;
import card.mugeda.com.asynctask.DownloadUpdateTask;

public class UpdateManager {
	
	MainActivity.MainActivityHandler mHandler;
	Activity mActivity;
	
	public UpdateManager(MainActivity.MainActivityHandler h, Activity a) {
		mHandler = h;
		mActivity= a;
	}
	
	protected void checkUpdate() {
		new CheckUpdateTask(mHandler).execute("1");
	}
	
	protected void downloadUpdate(String url) {
		new DownloadUpdateTask(mHandler, mActivity).execute(url);
	}
}
