/*
 * Stand-in for the app's servers, which can't be reached from here; see README. One small server,
 * HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80 (stubs/hosts points the app's host names here):
 * the update server notice.example (static files), the upload server weixin.example, the short-URL
 * service api.t.sina.com.cn and WeChat's OAuth API api.weixin.qq.com.
 */
package card.mugeda.com;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers implements HttpHandler {
	private static HttpServer sHttp;
	private static HttpsServer sHttps;

	private final File mFolder;
	private final Map<String, String> mShortCodes = new HashMap<>();
	private final Map<String, String> mTokens = new HashMap<>();
	private int mUploads;

	private StubServers(File folder) {
		mFolder = folder;
	}

	/** Serves the given folder and the services above until stop(). */
	public static synchronized void start(File folder) throws Exception {
		folder.mkdirs();
		StubServers handler = new StubServers(folder);
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		sHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		sHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] { sHttps, sHttp }) {
			server.createContext("/", handler);
			server.start();
		}
	}

	public static synchronized void stop() {
		sHttps.stop(0);
		sHttp.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		if (path.equals("/mucard_uploadimage.php")) {
			upload(ex);
		} else if (path.equals("/short_url/shorten.json")) {
			String longUrl = query.get("url_long");
			String code = mShortCodes.get(longUrl);
			if (code == null) {
				code = Integer.toString(mShortCodes.size() + 1, 36);
				mShortCodes.put(longUrl, code);
			}
			send(ex, 200, "[{\"url_short\":\"http://t.cn/" + code + "\",\"url_long\":\"" + longUrl + "\",\"type\":0}]\n");
		} else if (path.equals("/sns/oauth2/access_token")) {
			String code = query.get("code");
			if (code == null || code.isEmpty()) {
				send(ex, 200, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			mTokens.put(token, "openid_" + code);
			// Unlike WeChat's OAuth service, the openid here is derived from the code, so each
			// login gives a new openid; the reply has no refresh_token, and tokens stay valid
			// after expires_in.
			send(ex, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"openid\":\"openid_" + code
					+ "\",\"scope\":\"snsapi_userinfo\"}");
		} else if (path.equals("/sns/userinfo")) {
			String openid = mTokens.get(query.get("access_token"));
			// The real service returns the user's profile; here the nickname comes from the
			// openid's hash code and sex is always 1.
			send(ex, 200, openid == null ? "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}"
					: "{\"openid\":\"" + openid + "\",\"nickname\":\"user " + openid.hashCode() + "\",\"sex\":1}");
		} else {
			File file = new File(mFolder, path);
			if (!file.isFile()) {
				send(ex, 404, "not found");
				return;
			}
			ex.sendResponseHeaders(200, file.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		}
	}

	/** Stores the multipart "image" under uploads/userid/ and answers its URL; no image is refused. */
	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// Every boundary, the first one too, then stands after a CRLF.
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write('\r');
		all.write('\n');
		all.write(ex.getRequestBody().readAllBytes());
		byte[] body = all.toByteArray();
		byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		for (int at = indexOf(body, boundary, 0); at >= 0;) {
			int next = indexOf(body, boundary, at + boundary.length);
			if (next < 0)
				break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at + boundary.length);
			String headers = new String(body, at, headersEnd - at, StandardCharsets.ISO_8859_1);
			int name = headers.indexOf("name=\"") + 6;
			byte[] content = new byte[next - headersEnd - 4];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			parts.put(headers.substring(name, headers.indexOf('"', name)), content);
			at = next;
		}
		byte[] image = parts.get("image");
		byte[] userid = parts.get("userid");
		if (image == null || image.length == 0 || userid == null) {
			send(ex, 400, "{\"status\":\"1\",\"desc\":\"no image\"}");
			return;
		}
		String stored = "uploads/" + new String(userid, StandardCharsets.UTF_8) + "/" + (++mUploads) + ".jpg";
		File file = new File(mFolder, stored);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), image);
		send(ex, 200, "{\"status\":\"0\",\"url\":\"https://weixin.example/" + stored + "\"}");
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i + pattern.length <= data.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return map;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
