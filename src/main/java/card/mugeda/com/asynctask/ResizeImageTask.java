/*
 * Prepares a picked photo for the page. doInBackground decodes the file at half size and turns it
 * upright from its EXIF orientation. When either side exceeds 960 pixels, it scales the image so
 * the shorter side becomes 960, then returns it as Base64 PNG text. onPostExecute stores that
 * text, URI-encoded, in the activity's mImageData_Base64 and signals success. If the file could
 * not be decoded, it signals failure instead.
 */
package card.mugeda.com.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import card.mugeda.com.Constants;
import card.mugeda.com.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ResizeImageTask extends AsyncTask<String , Integer , String>{
	MainActivity mActivity;
	
	private static final int mTargetWidth = 960;
	private static final int mTargetHeight = 960;
	
	public ResizeImageTask(MainActivity activity){
		mActivity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... paths) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at half width and height before any later scaling.
		options.inSampleSize = 2;
		Bitmap myBitmap = BitmapFactory.decodeFile(paths[0],options);
		
		String imgBase64 = null;

		if(myBitmap != null){
            int imgWidth = myBitmap.getWidth();
            int imgHeight = myBitmap.getHeight();
            
            float finalRatio = 1.0f;
            
            ExifInterface exif = null;
            
			try {
				exif = new ExifInterface(paths[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            // A missing EXIF block counts as normal orientation, so no rotation is added.
            int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL); 
            Matrix matrix = new Matrix();
            
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                matrix.postRotate(90);  
            }else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){  
                matrix.postRotate(180);  
            }else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
            	matrix.postRotate(270); 
            }
            
            boolean switchSize = false;
            
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270){
            	switchSize = true;
            }

            float ratioSrc = (float)imgWidth/imgHeight;
            float ratioDst = 1.0f;
            float scaleRatio = 0.0f;
            
            if(switchSize){
            	// After a 90 or 270 degree turn, width and height swap, so the ratio is inverted
            	// to describe the upright image.
            	ratioSrc = 1.0f/ratioSrc;
            }
            
            // Divides the upright image's shorter side by 960: a 2000x1500 decode gives 1500/960 =
            // 1.5625, scale 0.64, output 1280x960. If neither side exceeds 960, finalRatio stays 1
            // and only rotation applies.
            if(imgWidth > mTargetWidth || imgHeight > mTargetHeight){ 
              if(ratioSrc > ratioDst){ // 缩放 
            	  finalRatio = ((float)(switchSize ? imgWidth : imgHeight))/mTargetHeight; 
              }else{  
            	  finalRatio = ((float)(switchSize ? imgHeight : imgWidth))/mTargetWidth;  
              }
            }

            scaleRatio = 1.0f/finalRatio;
            matrix.postScale(scaleRatio,scaleRatio);
            
            myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, imgWidth, imgHeight,matrix,true);
            
            ByteArrayOutputStream output;
            byte[] imgByteArray;
            byte[] imgBase64Array;
            
            output = new ByteArrayOutputStream();  
            // PNG is lossless, so the quality argument 0 does not change the output.
            myBitmap.compress(Bitmap.CompressFormat.PNG, 0, output);  
            
            imgByteArray = output.toByteArray();  
            
            // Base64.DEFAULT wraps lines, so the text holds newlines that Uri.encode later escapes
            // along with +, / and =.
            imgBase64Array = Base64.encode(imgByteArray, Base64.DEFAULT); 
            imgBase64 = new String(imgBase64Array); 
            
            myBitmap.recycle();  
		}
		
		return imgBase64;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if(result == null)
			mActivity.mHandler.sendEmptyMessage(Constants.FETCH_CUSTOMIMAGE_FAIL);
		else{
			mActivity.mImageData_Base64 = Uri.encode(result);
			mActivity.mHandler.sendEmptyMessage(Constants.FETCH_CUSTOMIMAGE_SUCCESS);
		}
	}
}
