/*
 * Checks WeChat login and share round trips. The WeChat API answers each request by starting
 * WXEntryActivity. replyReachesMain checks that this activity forwards to MainActivity and
 * finishes, then hands the forwarded intent to the running main activity. The page then gets
 * mucard.wechatCallback with the context and code; for a successful login the code is exchanged,
 * and mucard.wechatInfoCallback follows.
 */
package card.mugeda.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import card.mugeda.com.wxapi.WXEntryActivity;

import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WechatTest extends AppTest {

	/** WeChat's reply reaches WXEntryActivity, which brings MainActivity back with it. */
	private void replyReachesMain(WXEntryActivity entry) {
		Intent back = shadowOf(entry).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(entry.isFinishing());
		// Robolectric only records started activities, so the intent is delivered by hand, as
		// onNewIntent.
		controller.newIntent(back);
	}

	@Test
	public void loginBringsTheUserInfoForItsCodeToThePage() throws Exception {
		launch().wechatLogin();
		replyReachesMain(next(main, WXEntryActivity.class));
		String url = page();
		// The login code is a UUID string: 36 characters of hex digits and dashes.
		assertTrue(url, url.matches("javascript:mucard.wechatCallback\\(\\{\"context\":\"wxauth\",\"code\":\"[-0-9a-f]{36}\"\\}\\);"));
		String code = url.replaceAll(".*\"code\":\"([^\"]*)\".*", "$1");
		await(() -> page().startsWith("javascript:mucard.wechatInfoCallback("));
		// The OAuth host answers openid_<code>, so the openid proves the user info came from this
		// login's code.
		assertTrue(page(), page().contains("\"openid\":\"openid_" + code + "\"") && page().contains("\"nickname\""));
	}

	@Test
	public void shareAndCancelledLoginRepliesReachThePage() throws Exception {
		launch();
		for (String scene : new String[] { "wxfriend", "wxtimeline" }) {
			main.wechatShare(scene, "https://weixin.example/card/1", "A card", "For you");
			replyReachesMain(next(main, WXEntryActivity.class));
			assertEquals("javascript:mucard.wechatCallback({\"context\":\"" + scene + "\",\"code\":\"0\"});", page());
		}
		// Built by hand because sendReq here always answers with errCode 0, so a cancelled reply
		// can't come from it.
		BaseResp cancelled = new BaseResp();
		cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		cancelled.transaction = "wxauth1";
		Bundle reply = new Bundle();
		cancelled.toBundle(reply);
		Intent intent = new Intent(main, WXEntryActivity.class).putExtras(reply);
		replyReachesMain(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get());
		// a cancelled login is no code to exchange: no user info follows
		runFor(1000);
		assertEquals("javascript:mucard.wechatCallback({\"context\":\"wxauth\",\"code\":\"-2\"});", page());
	}
}
