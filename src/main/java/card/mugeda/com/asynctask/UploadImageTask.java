/*
 * Uploads an image file as a multipart POST with the device ID as userid, then reports to the web
 * page through a JavaScript callback. doInBackground returns the response body on HTTP 200 and the
 * word fail otherwise, deleting the local file either way. onPostExecute hands a successful body
 * to mucard.useCustomImageCallback. On failure it sends a fixed failure object and shows a toast.
 */
package card.mugeda.com.asynctask;

import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.Toast;

import card.mugeda.com.MainActivity;
import card.mugeda.com.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadImageTask extends AsyncTask<String , Integer , String>{
	WebView mWebView;
	MainActivity mContext;
	
	public UploadImageTask(WebView webview,MainActivity context){
		mWebView = webview;
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute(); 
	}
	
	@Override
	protected String doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		String serverUrl = "https://weixin.example/mucard_uploadimage.php";
		HttpPost httppost = new HttpPost(serverUrl);

		File file = new File(params[0]);
		ContentBody cbFile = new FileBody(file);
		
		ContentBody cbString = null;
		
		try {
			cbString = new StringBody(mContext.mDeviceId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		MultipartEntity mpEntity = new MultipartEntity();
		
        mpEntity.addPart("image", cbFile);
        mpEntity.addPart("userid",cbString);
        httppost.setEntity(mpEntity);
        
        String str = null;
        HttpResponse response;
		try {
			response = httpclient.execute(httppost);
			if(response.getStatusLine().getStatusCode()==200){
				HttpEntity entity = response.getEntity();
				str = EntityUtils.toString(entity);
			}else{
				str = "fail";
			}
		} catch (ClientProtocolException e) {
			str = "fail";
			e.printStackTrace();
		} catch (IOException e) {
			str = "fail";
			e.printStackTrace();
		}
		// Each task builds its own client, so shutting down its connection manager releases that
		// client's connections.
		httpclient.getConnectionManager().shutdown();

		// Removed whatever the outcome, so a failed upload cannot be retried from this file.
		file.delete();
		return str;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// A body equal to fail in any letter case counts as failure. Any other body is spliced
		// into the script unchanged, so the server must return a JavaScript expression such as a
		// JSON object.
		if(result.equalsIgnoreCase("fail")){
			mWebView.loadUrl("javascript:mucard.useCustomImageCallback({\"status\":\"1\",\"desc\":\"upload_image_failed\"});");
			Toast.makeText(mContext, R.string.uploadfail, Toast.LENGTH_SHORT).show();
		}else{
			mWebView.loadUrl("javascript:mucard.useCustomImageCallback(" + result + ");");
		}
		super.onPostExecute(result);
	}
}
