/*
 * Runs a GET on a background thread and lets a Callback handle the body in two steps. execute runs
 * off the UI thread with the decoded text and the caller's status tag. finish then runs on the UI
 * thread with whatever execute returned. Any exception still reaches execute, with empty text.
 */
package card.mugeda.com.asynctask;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper{
	public interface Callback{
		String execute(String result,String status);
		void finish(String result);
	}
	
	private static String readAll(InputStream input,String encoding){
		String result = null;
		
		try{
			InputStreamReader reader = new InputStreamReader(input,encoding);
			
			StringBuilder sBuilder = new StringBuilder();
			char[] data = new char[4096];  
			int byteReaded = 0;  
			
			while((byteReaded = reader.read(data,0,data.length)) > 0){  
				sBuilder.append(data,0,byteReaded);  
			}
			
			reader.close();
			result = sBuilder.toString();
		}catch(IOException e){
			
		}
		return result;
	}
	
	private static String getEncoding(HttpURLConnection conn){
		String encoding = "utf-8";
		
		String contentType =conn.getHeaderField("Content-Type");
		contentType = contentType == null ? "" : contentType.toLowerCase();
		if(contentType.contains("charset=")){
			int at = contentType.indexOf("charset=");
			// Takes what follows charset= in the lowercased header, e.g. text/html; charset=GBK
			// gives gbk; failing that, Content-Encoding is used, else utf-8.
			encoding = contentType.substring(at + 8,contentType.length()).trim();
		}else if(conn.getContentEncoding() != null){
			encoding = conn.getContentEncoding();
		}
		
		return encoding;
	}
	
	public void get(final String url,final Callback callback,final String status){
		new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				String result;
				
				try{
					URL src = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)src.openConnection();
					
					String encoding = getEncoding(conn);
					// readAll returns null if reading fails, so execute may get null rather than
					// text.
					String html = readAll(conn.getInputStream(),encoding);
					conn.disconnect();
					
					result = callback.execute(html,status);
				}catch(Exception e){
					result = callback.execute("",status);
				}
				
				return result;
			}
	
			@Override
			protected void onPostExecute(String result) {
				// A null from execute skips finish.
				if(result != null)
					callback.finish(result);
			}
		}.execute();
	}
}
