/*
 * Checks for a newer app build. doInBackground downloads a small XML file from UPDATE_SERVER_URL
 * and parses it with DOM. It then reads a version code, a description and a download link from
 * three elements looked up by ID. The version code is the task's result, with -1 meaning no usable
 * answer, and the two strings are kept in fields. On the UI thread, onPostExecute packs all three
 * into a CHECK_UPDATE_MSG for the handler, and sends nothing when the check failed.
 */
package card.mugeda.com.asynctask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import card.mugeda.com.Constants;
import card.mugeda.com.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CheckUpdateTask extends AsyncTask<String , Integer , Integer>{
	private MainActivity.MainActivityHandler mHandler;
	
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
	 * visible to the result callback.
	 */
	private String mUpdateDesc;
	private String mUpdateUrl;
	
	public static final String UPDATE_SERVER_URL = "https://notice.example/app/mucard_update.xml"; 
	/**
	 * Both values are milliseconds: ten seconds to connect and ten seconds of read inactivity.
	 */
	private static final int REQUEST_TIMEOUT = 10 * 1000;
	private static final int SO_TIMEOUT = 10 * 1000; 
	
	/**
	 * Element ID values in the update XML; getElementById only matches attributes the parser knows
	 * to be of ID type, such as ones declared in a DTD.
	 */
	private static final String VERSIONCODE = "android_versioncode";
	private static final String DESC = "android_desc";
	private static final String URL = "android_url";
	
	public CheckUpdateTask(MainActivity.MainActivityHandler handler){
		mHandler = handler;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		// Stays -1 unless parsing reaches the version element, so a non-200 reply or any caught
		// exception makes onPostExecute send nothing.
		int versioncode=-1;

		final HttpParams httpParameters = new BasicHttpParams();
		/* 设置请求超时 */
		HttpConnectionParams.setConnectionTimeout(httpParameters,REQUEST_TIMEOUT);
		/* 设置读取超时 */
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
       
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(UPDATE_SERVER_URL);

		try{
			HttpResponse response = httpclient.execute(httpget);
			if(response.getStatusLine().getStatusCode() == 200){
		        byte[] return_bytes = EntityUtils.toByteArray(response.getEntity()) ;
		        ByteArrayInputStream  is = new ByteArrayInputStream(return_bytes);  
		        
		        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		        // Do not resolve external entities where the parser supports it
		        try {
		        	// Keeps the parser from fetching outside resources named in the document; a
		        	// parser that rejects either feature keeps its defaults.
		        	builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        	builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        } catch (ParserConfigurationException e) {
		        	// feature not supported by this parser
		        }
		        DocumentBuilder builder = builderFactory.newDocumentBuilder();
		        Document document = builder.parse(is);
		        
		        Element versioncode_element = document.getElementById(VERSIONCODE);
		        Element desc_element = document.getElementById(DESC);
		        Element url_element = document.getElementById(URL);
		        
		        // parseInt does not trim, so the element's text must be digits only.
		        versioncode = Integer.parseInt(versioncode_element.getTextContent());
		        mUpdateDesc = desc_element.getTextContent();
		        mUpdateUrl = url_element.getTextContent();
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		return versioncode;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// desc and url were set in the same run that produced result; the handler receives them
		// under the keys versioncode, desc and url.
		if(result != -1){
			Message msg = mHandler.obtainMessage(Constants.CHECK_UPDATE_MSG);
			Bundle bundle = new Bundle();
			bundle.putInt("versioncode", result);
			bundle.putString("desc", mUpdateDesc);
			bundle.putString("url", mUpdateUrl);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

	}
}
