/*
 * Shortens a long URL through a web URL-shortening API, then hands the result to the MainActivity
 * sharing method chosen by mSource. doInBackground returns the short URL, or null when the request
 * or parsing fails. onPostExecute passes that value on unchanged, null included.
 */
package card.mugeda.com.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import card.mugeda.com.MainActivity;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetShortenUrlTask extends AsyncTask<String,Integer,String>{
	MainActivity mActivity;
	String mSource;
	
	public GetShortenUrlTask(MainActivity activity,String source){
		mActivity = activity;
		mSource = source;
	}

	@Override
	protected String doInBackground(String... params) {
		String apiKey = "YOUR_SINA_APP_KEY";
		String apiUrl = "http://api.t.sina.com.cn/short_url/shorten.json?source="+ apiKey + "&url_long=";
		// Percent-escapes the long URL so its own ? and & characters stay inside url_long.
		apiUrl += Uri.encode(params[0]);

	    HttpGet httpget = new HttpGet(apiUrl);
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    String str = null;

		try {
			HttpResponse response = httpclient.execute(httpget);   
			if(response.getStatusLine().getStatusCode()==200){
				HttpEntity entity = response.getEntity();
				str = EntityUtils.toString(entity);
				// Cuts off the body's first character and last two before parsing, leaving the
				// object that holds url_short.
				str = str.substring(1,str.length()-2); 
				JSONObject jsonObject = new JSONObject(str);
				str  = jsonObject.getString("url_short");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			str = null;
			e.printStackTrace();
		}
		return str;
	}

	@Override
	protected void onPostExecute(String result) {
		// Source names match ignoring case; any other value calls nothing.
		if(mSource.equalsIgnoreCase("weibo")){
			mActivity.shareToWeibo(result);
		}else if(mSource.equalsIgnoreCase("qq")){
			mActivity.shareToQQ(result);
		}else if(mSource.equalsIgnoreCase("mail")){
			mActivity.sendEmail(result);
		}else if(mSource.equalsIgnoreCase("message")){
			mActivity.sendMessage(result);
		}
		super.onPostExecute(result);
	}
}
