/*
 * Checks the share bridge end to end through the stub shortener. Mail and message carry the same
 * short link for the same card. A different card gets a different link. Weibo and QQ open share
 * pages with that link as their url parameter.
 */
package card.mugeda.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class ShareTest extends AppTest {
	static final String CARD = "https://weixin.example/card/view.html?id=";

	/** Shares the link from the page's bridge call and returns the intent that hands it on. */
	private Intent share(String source, String url) throws InterruptedException {
		main.share(source, url);
		// Shortening is asynchronous, so this waits for the started intent.
		return awaitStarted();
	}

	@Test
	public void mailAndMessageCarryTheSameShortUrl() throws Exception {
		launch();
		Intent mail = share("mail", CARD + "1001");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		String shortUrl = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shortUrl, shortUrl.startsWith("http://t.cn/"));

		Intent message = share("message", CARD + "1001");
		assertEquals("smsto", message.getData().getScheme());
		// The same long link shortens to the same short link.
		assertEquals(shortUrl, message.getStringExtra("sms_body"));
		String other = share("mail", CARD + "1002").getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(other, other.startsWith("http://t.cn/") && !other.equals(shortUrl));
	}

	@Test
	public void weiboAndQQOpenTheirSharePagesWithTheShortUrl() throws Exception {
		launch();
		String shortUrl = share("mail", CARD + "2001").getStringExtra(Intent.EXTRA_TEXT);
		for (String source : new String[] { "weibo", "qq" }) {
			Intent view = share(source, CARD + "2001");
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// getQueryParameter decodes the value, so equality shows that the short link arrived
			// whole.
			assertEquals(shortUrl, view.getData().getQueryParameter("url"));
		}
		assertTrue(share("weibo", CARD + "2001").getData().getHost().contains("weibo"));
	}
}
