/*
 * The app's launcher activity. It hosts the app's web page in a WebView and answers the page's
 * calls made through two JavaScript bridges. Every answer goes back to the page as a
 * "javascript:mucard.…" URL loaded into that same WebView. Calls that need another screen start a
 * child activity, and onActivityResult sorts the results by request code. Slow work goes to async
 * tasks: update checks, picked images and shortened links. Those tasks report through
 * MainActivityHandler, and for images they also use the shared mImageData_Base64 field. WeChat
 * login and share replies come back as new intents.
 */
package card.mugeda.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import card.mugeda.com.asynctask.GetShortenUrlTask;
import card.mugeda.com.asynctask.HttpHelper;
import card.mugeda.com.asynctask.ResizeImageTask;
import card.mugeda.com.asynctask.UploadImageTask;
import card.mugeda.com.wxapi.WXEntryActivity;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: shows the guide on the first launch, then the app's web page, whose calls into the
 * app arrive through the "mucardAudio" and "mucardApp" JavaScript bridges.
 */
public class MainActivity extends Activity implements WechatInfo {

	/**
	 * Public so that tests can compare the WebView's first loaded URL with it.
	 */
	public static final String HOME_PAGE = "https://weixin.example/mucard/index.html";
	/**
	 * Sent as the secret parameter when onNewIntent exchanges a login code for a token.
	 */
	private static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";

	/**
	 * Request codes let onActivityResult tell which child returned. The record and text-to-speech
	 * screens share REQUEST_AUDIO because both return "audio_data".
	 */
	private static final int REQUEST_AUDIO = 1;
	private static final int REQUEST_IMAGE = 2;
	private static final int REQUEST_PHOTO = 3;

	/**
	 * Public so that the async tasks and UpdateManager can post results to the main thread.
	 */
	public MainActivityHandler mHandler;
	/**
	 * The handler reads this field on FETCH_CUSTOMIMAGE_SUCCESS and splices it into the page
	 * callback, so it must be filled before that message is handled.
	 */
	public String mImageData_Base64;
	/**
	 * The device's ANDROID_ID. Settings.Secure.getString gives null when the setting is absent.
	 * ImageTest shows this value as a folder in the upload URL.
	 */
	public String mDeviceId;

	private WebView mWebView;
	private UpdateManager mUpdateManager;
	private IWXAPI mWXAPI;
	/**
	 * Set by takePhoto and read only when the REQUEST_PHOTO result arrives, because the camera's
	 * result intent carries no path.
	 */
	private String mPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag defaults to true, so a fresh install shows the guide. Setup still goes on
		// below, so the page loads behind the guide.
		if (getSharedPreferences("mucard", MODE_PRIVATE).getBoolean(Constants.SP_FIRSTENTER_NAME, true)) {
			startActivity(new Intent(this, GuideActivity.class));
		}

		// Created before UpdateManager, which posts its results to it.
		mHandler = new MainActivityHandler(this);
		mDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		mWXAPI = WXAPIFactory.createWXAPI(this, WXEntryActivity.WX_APP_ID, false);
		// Registration has to happen before wechatShare or wechatLogin call sendReq on this API.
		mWXAPI.registerApp(WXEntryActivity.WX_APP_ID);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links that the page follows inside this WebView instead of
		// handing them to a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.addJavascriptInterface(new AudioInterface(this, mWebView), "mucardAudio");
		// The activity itself is the bridge, so the page calls its public methods directly.
		mWebView.addJavascriptInterface(this, "mucardApp");
		setContentView(mWebView);
		mWebView.loadUrl(HOME_PAGE);

		mUpdateManager = new UpdateManager(mHandler, this);
		// Started after the page begins loading. Its answer arrives as CHECK_UPDATE_MSG in the
		// handler.
		mUpdateManager.checkUpdate();
	}

	/**
	 * WeChat's replies come back here through WXEntryActivity. A successful login's code is exchanged
	 * for the user's info, which reaches the page through wechatInfoObtained; a failed reply carries
	 * its negative errCode instead, and reaches the page through wechatCallback only.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String context = intent.getStringExtra("wechat_context");
		// Intents without the extra are ignored. One example is the guide's CLEAR_TOP and
		// SINGLE_TOP return, which lands here on the running instance.
		if (context == null)
			return;
		String code = intent.getStringExtra("wechat_code");
		// Every reply reaches the page first, whether it succeeded or failed. A null code is
		// concatenated as the text null. Example: context "wxauth" with code "-2" gives
		// {"context":"wxauth","code":"-2"}.
		mWebView.loadUrl("javascript:mucard.wechatCallback({\"context\":\"" + context + "\",\"code\":\"" + code + "\"});");
		// Only a login reply whose whole code is not a minus sign followed by digits is exchanged.
		// For example, "-4" is skipped.
		if (context.equals("wxauth") && code != null && !code.matches("-\\d+")) {
			new HttpHelper().get("https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WXEntryActivity.WX_APP_ID
					+ "&secret=" + WX_APP_SECRET + "&code=" + code + "&grant_type=authorization_code",
					new WechatAuthCallback(), "access_token");
		}
	}

	/** Gets the user's info for the token that a login's code gave. */
	private class WechatAuthCallback implements HttpHelper.Callback {
		/**
		 * An empty reply body becomes null. Any other body is passed on unchanged.
		 */
		public String execute(String result, String status) {
			return result.length() == 0 ? null : result;
		}

		public void finish(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// One callback instance serves both requests. A token reply triggers the user-info
				// request, passing itself as the callback. Any reply without access_token,
				// including the user-info reply, goes to the page.
				if (json.has("access_token")) {
					new HttpHelper().get("https://api.weixin.qq.com/sns/userinfo?access_token=" + json.getString("access_token")
							+ "&openid=" + json.optString("openid"), this, "userinfo");
				} else {
					wechatInfoObtained(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void wechatInfoObtained(JSONObject json) {
		// The JSON object is inlined as a JavaScript object literal argument.
		mWebView.loadUrl("javascript:mucard.wechatInfoCallback(" + json.toString() + ");");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child sends nothing to the page.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_AUDIO:
			// The audio data is Base64. Uri.encode percent-encodes characters such as plus, slash
			// and equals. AppTest reverses this with Uri.decode before decoding the Base64.
			mWebView.loadUrl("javascript:mucard.audioDataCallback({\"status\":\"0\",\"data\":\""
					+ Uri.encode(data.getStringExtra("audio_data")) + "\"});");
			break;
		case REQUEST_IMAGE:
			// The picker returns a content Uri. The DATA column gives the file path that the
			// resize task reads.
			Cursor cursor = getContentResolver().query(data.getData(),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// An empty cursor leaves path as null.
			String path = cursor.moveToFirst() ? cursor.getString(0) : null;
			cursor.close();
			// ImageTest shows the outcome reaching the page as useCustomImageCallback, either with
			// data or with status 1.
			new ResizeImageTask(this).execute(path);
			break;
		case REQUEST_PHOTO:
			// The upload task is given the WebView. ImageTest shows it answering with a URL or
			// status 1, and the temp file is gone afterwards.
			new UploadImageTask(mWebView, this).execute(mPhotoPath);
			break;
		}
	}

	/************************** the page's calls (bridge "mucardApp") **************************/

	public void recordAudio() {
		startActivityForResult(new Intent(this, RecordActivity.class), REQUEST_AUDIO);
	}

	public void ttsAudio(String defaultText) {
		// default_text fills the text to speak. TTSActivityTest shows that an empty text fails.
		startActivityForResult(new Intent(this, TTSActivity.class).putExtra("default_text", defaultText), REQUEST_AUDIO);
	}

	public void chooseImage() {
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_IMAGE);
	}

	/** The camera writes the photo into a temp file that UploadImageTask deletes after the upload. */
	public void takePhoto() throws IOException {
		// An IOException here propagates to the page's call. If getExternalCacheDir returns null,
		// createTempFile falls back to the default temp directory.
		File photo = File.createTempFile("photo", ".jpg", getExternalCacheDir());
		mPhotoPath = photo.getAbsolutePath();
		// With EXTRA_OUTPUT, the camera writes to the file and the result intent can be null. That
		// is why REQUEST_PHOTO uses mPhotoPath instead.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, REQUEST_PHOTO);
	}

	public void share(String source, String url) {
		// ShareTest passes the sources mail, message, weibo and qq. Each one ends in one of the
		// methods below, called with the shortened link.
		new GetShortenUrlTask(this, source).execute(url);
	}

	public void wechatShare(String scene, String url, String title, String desc) {
		WXWebpageObject page = new WXWebpageObject();
		page.webpageUrl = url;
		WXMediaMessage message = new WXMediaMessage(page);
		message.title = title;
		message.description = desc;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The scene plus the current milliseconds tags each request.
		req.transaction = scene + System.currentTimeMillis();
		req.message = message;
		// Any scene other than "wxtimeline" goes to a chat session.
		req.scene = scene.equals("wxtimeline") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mWXAPI.sendReq(req);
	}

	public void wechatLogin() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "mucard";
		// onNewIntent exchanges a reply's code only when its context is "wxauth".
		req.transaction = "wxauth" + System.currentTimeMillis();
		mWXAPI.sendReq(req);
	}

	/************************** sharing a shortened link (GetShortenUrlTask) **************************/

	public void shareToWeibo(String url) {
		// The link is encoded as the url query parameter. ShareTest reads it back with
		// getQueryParameter.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://service.weibo.com/share/share.php?url=" + Uri.encode(url))));
	}

	public void shareToQQ(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://connect.qq.com/widget/shareqq/index.html?url=" + Uri.encode(url))));
	}

	public void sendEmail(String url) {
		// SENDTO with a bare mailto lets the mail app choose the recipient, and the link is the
		// body text.
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_TEXT, url));
	}

	public void sendMessage(String url) {
		// sms_body carries the link as the message text.
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", url));
	}

	/** Receives the update, image and download results of the async tasks (codes in Constants). */
	public static class MainActivityHandler extends Handler {
		private final MainActivity mActivity;

		MainActivityHandler(MainActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Copied into a final local so the dialog's listener can use it.
			final MainActivity a = mActivity;
			Bundle data = msg.getData();
			switch (msg.what) {
			case Constants.CHECK_UPDATE_MSG:
				int installed;
				try {
					// Looking up this app's own package. If the lookup fails, the update is
					// silently dropped.
					installed = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					return;
				}
				// Only a strictly newer server version prompts. With 12 installed, server version
				// 12 does nothing and 13 shows the dialog.
				if (data.getInt("versioncode") <= installed)
					return;
				final String url = data.getString("url");
				new AlertDialog.Builder(a).setTitle(R.string.update_title).setMessage(data.getString("desc"))
						.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Creates the download folder before the download starts. The
								// result of mkdirs is ignored.
								new File(Environment.getExternalStorageDirectory(), "mucard/download").mkdirs();
								a.mUpdateManager.downloadUpdate(url);
							}
						}).setNegativeButton(R.string.cancel, null).show();
				break;
			case Constants.START_DOWNLOAD_PKG:
				Toast.makeText(a, R.string.download_start, Toast.LENGTH_SHORT).show();
				break;
			case Constants.DOWNLOAD_PKG_FINISH:
				Intent install = new Intent(Intent.ACTION_VIEW);
				// "package" holds the downloaded APK's path. The package-archive MIME type routes
				// it to the system installer.
				install.setDataAndType(Uri.fromFile(new File(data.getString("package"))), "application/vnd.android.package-archive");
				a.startActivity(install);
				break;
			case Constants.DOWNLOAD_PKG_FAIL:
				Toast.makeText(a, R.string.download_fail, Toast.LENGTH_SHORT).show();
				break;
			case Constants.FETCH_CUSTOMIMAGE_SUCCESS:
				// Sends status 0 with the prepared image data.
				a.mWebView.loadUrl("javascript:mucard.useCustomImageCallback({\"status\":\"0\",\"data\":\"" + a.mImageData_Base64 + "\"});");
				break;
			case Constants.FETCH_CUSTOMIMAGE_FAIL:
				// A fixed failure answer that carries no data.
				a.mWebView.loadUrl("javascript:mucard.useCustomImageCallback({\"status\":\"1\",\"desc\":\"fetch_image_failed\"});");
				break;
			}
		}
	}
}
