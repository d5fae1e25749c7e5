/*
 * Holds shared constants: the version label and number, integer codes for update checks, package
 * downloads, custom image fetches and audio recording and MP3 encoding results, and preference key
 * names.
 */
package card.mugeda.com;

public class Constants {
	
	public static final String VERSION_CODE = "VER1.7.5 Fremont";
	public static final String VERSION_NUMBER = "1.7.5";
		
	/**
	 * Codes 1000 to 1011 are each used once, with 1004 declared at the end of the class, so each
	 * code names a single outcome.
	 */
	public static final int CHECK_UPDATE_MSG = 1000;
	
	public static final int START_DOWNLOAD_PKG = 1001;
	public static final int DOWNLOAD_PKG_FINISH = 1002;
	public static final int DOWNLOAD_PKG_FAIL = 1003;
	/**
	 * 拉取用户客片失败
	 */
	public static final int FETCH_CUSTOMIMAGE_FAIL = 1005;
	
	/**
	 * Keys in the mucard preferences file; GuideActivity stores first_enter as false.
	 */
	public static final String SP_FIRSTENTER_NAME = "first_enter";
	public static final String SP_SHORTCUT_ADD = "shortcut_add";
	
/*************************		音频录制		***********************************************/
	/**
	 * 找不到raw音频文件，录制音频失败
	 */
	public static final int RECORD_FAIL_RAW_FILE_NOTFOUND = 1006;
	/**
	 * 录制过程写入/输出流出现异常
	 */
	public static final int RECORD_FAIL_IOEXCEPTION = 1007;
	/**
	 * raw文件转换成mp3成功
	 */
	public static final int MP3ENCODE_SUCCESS = 1008;
	/**
	 * mp3Encode出现异常，转换失败
	 */
	public static final int MP3ENCODE_FAIL_INTERNALERROR = 1009;
	
	/**
	 * base64失败
	 */
	public static final int BASE64_ERROR = 1010;
	/**
	 * mp3转换完毕
	 */
	public static final int MP3ENCODE_FINISHED = 1011;
	
	/**
	 * 拉取用户客片成功
	 */
    public static final int FETCH_CUSTOMIMAGE_SUCCESS = 1004;
}
