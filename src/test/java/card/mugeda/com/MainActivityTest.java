/*
 * Covers the first launch and the page shell. On a fresh install the guide opens. Its indicators
 * follow the pager. Its button returns to MainActivity and clears the first-enter flag, so a later
 * launch starts nothing. A normal launch enables JavaScript, loads HOME_PAGE and installs both
 * bridges.
 */
package card.mugeda.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	@Test
	public void firstLaunchShowsTheGuideUntilItsButton() {
		// Built without launch(), so the first-enter flag still has its true default.
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		GuideActivity guide = next(first, GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		// Only the current page's indicator is enabled. The test moves back and forth to check
		// that the state follows.
		pager.setCurrentItem(2);
		assertTrue(guide.findViewById(R.id.indicator_3).isEnabled());
		assertFalse(guide.findViewById(R.id.indicator_1).isEnabled());
		pager.setCurrentItem(1);
		assertTrue(guide.findViewById(R.id.indicator_2).isEnabled());
		assertFalse(guide.findViewById(R.id.indicator_3).isEnabled());
		pager.setCurrentItem(2);

		guide.findViewById(R.id.start_main_activity).performClick();
		Intent back = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// These flags reuse the running MainActivity. Its onNewIntent ignores the intent because
		// it has no wechat_context.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		assertTrue(guide.isFinishing());
		assertFalse(guide.getSharedPreferences("mucard", 0).getBoolean(Constants.SP_FIRSTENTER_NAME, true));

		// With the flag now false, a new launch opens no guide.
		assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());
	}

	@Test
	public void pageShellLoadsTheHomePageWithBothBridges() throws Exception {
		WebView web = webView(launch());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals(MainActivity.HOME_PAGE, page());
		assertTrue(shadowOf(web).getJavascriptInterface("mucardAudio") instanceof AudioInterface);
		// assertSame shows that the activity instance itself is the bridge.
		assertSame(main, shadowOf(web).getJavascriptInterface("mucardApp"));
	}
}
