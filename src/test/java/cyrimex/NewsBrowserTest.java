/*
 * Checks how NewsActivity lays out a news item and how BrowserActivity's buttons and back key
 * drive its WebView. The news test takes item 1 from ReadingService's list, shows it, and checks
 * the title, the origin line and the content blocks in order, and that the last block opens the
 * browser at the item's url. The browser tests work through Robolectric's ShadowWebView. No page
 * really loads, so history entries are pushed by hand and client callbacks are called directly.
 */
package cyrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import cn.cyrimex.R;
import cyrimex.activity.BrowserActivity;
import cyrimex.activity.NewsActivity;
import cyrimex.core.constant.DtoKey;
import cyrimex.support.reading.dto.News;
import cyrimex.support.reading.service.ReadingService;

public class NewsBrowserTest extends AppTest {

	/**
	 * PAGE is the url of news item 1. LINK is a second page, used as the target of a link tapped
	 * inside the page.
	 */
	private static final String PAGE = "http://news.example.com/1", LINK = "http://news.example.com/2";

	@Test
	public void newsShowsBlocksInOrderAndLinkOpensBrowser() {
		News news = null;
		for (News n : ReadingService.getNews(RuntimeEnvironment.getApplication())) {
			// Keeps the last item with id 1. If no item has that id, news stays null.
			news = n.id == 1 ? n : news;
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra(DtoKey.NEWS, news);
		NewsActivity screen = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
		assertEquals("某明星新专辑发布", text(screen.findViewById(R.id.tvNewsTitle)));
		// The origin line joins the source and the time with three tab characters.
		assertEquals("来源：娱乐频道\t\t\t2天前", text(screen.findViewById(R.id.tvNewsOrigin)));

		LinearLayout blocks = (LinearLayout) screen.findViewById(R.id.laytouNewsContent);
		// Four blocks in order: text, an image, text, then the link to the original. Each text
		// block ends in two newlines.
		assertEquals(4, blocks.getChildCount());
		assertEquals("新专辑今日正式发布。\n\n", text(blocks.getChildAt(0)));
		assertTrue(blocks.getChildAt(1) instanceof ImageView);
		assertEquals("首日销量破万。\n\n", text(blocks.getChildAt(2)));
		assertEquals("浏览原文", text(blocks.getChildAt(3)));

		blocks.getChildAt(3).performClick();
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(PAGE, browser.getStringExtra("url"));
	}

	@Test
	public void browserLoadsGoesBackForwardRefreshesAndHome() {
		BrowserActivity browser = open(PAGE);
		WebView view = (WebView) browser.findViewById(R.id.wvBrowser);
		ShadowWebView web = shadowOf(view);
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertEquals(PAGE, text(browser.findViewById(R.id.tvBrowserInput)));
		// The shadow keeps no history of its own, so each loaded url is pushed so that back and
		// forward have entries to move through.
		web.pushEntryToHistory(PAGE);
		web.getWebChromeClient().onReceivedTitle(view, "新专辑发布");
		// The title reaches the input box through the main looper, so the looper is run before the
		// check.
		ShadowLooper.idleMainLooper();
		assertEquals("新专辑发布", text(browser.findViewById(R.id.tvBrowserInput)));

		// A link tapped in the page.
		web.getWebViewClient().shouldOverrideUrlLoading(view, LINK);
		// Calling shouldOverrideUrlLoading the way the WebView would shows that the browser loads
		// the link in the same view.
		assertEquals(LINK, web.getLastLoadedUrl());
		web.pushEntryToHistory(LINK);
		browser.findViewById(R.id.btnBrowserBack).performClick();
		assertEquals(PAGE, view.getUrl());
		browser.findViewById(R.id.btnBrowserForward).performClick();
		assertEquals(LINK, view.getUrl());

		// The reloaded page reports its title again.
		web.performSuccessfulPageLoadClientCallbacks();
		// With the page marked loaded, refresh reloads, and afterwards the input box shows the url
		// LINK.
		browser.findViewById(R.id.btnBrowserRefresh).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(LINK, text(browser.findViewById(R.id.tvBrowserInput)));

		browser.findViewById(R.id.btnBrowserHome).performClick();
		// Home destroys the WebView and finishes the activity.
		assertTrue(web.wasDestroyCalled());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void browserAddsSchemeStopsWhileLoadingAndBackWithoutHistoryCloses() {
		BrowserActivity browser = open("news.example.com/3");
		WebView view = (WebView) browser.findViewById(R.id.wvBrowser);
		ShadowWebView web = shadowOf(view);
		assertEquals("http://news.example.com/3", web.getLastLoadedUrl());

		web.performSuccessfulPageLoadClientCallbacks();
		web.getWebChromeClient().onReceivedTitle(view, "电影节落幕");
		// onPageStarted after the load marks the page as loading again. Refresh then leaves the
		// received title in the input box instead of showing the url.
		web.getWebViewClient().onPageStarted(view, "http://news.example.com/3", null);
		browser.findViewById(R.id.btnBrowserRefresh).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("电影节落幕", text(browser.findViewById(R.id.tvBrowserInput)));

		// No history was pushed in this test, so back cannot go back inside the WebView. It
		// destroys the WebView and closes the screen.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.wasDestroyCalled());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void pageAskingForLocationIsNotGivenIt() {
		BrowserActivity browser = open(PAGE);
		WebView view = (WebView) browser.findViewById(R.id.wvBrowser);
		Boolean[] allowed = new Boolean[1];
		// The callback records the allow flag. Boolean.FALSE, not null, shows that the prompt was
		// answered, and answered with a denial.
		shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://news.example.com",
				(origin, allow, retain) -> allowed[0] = allow);
		assertEquals(Boolean.FALSE, allowed[0]);
	}

	private static BrowserActivity open(String url) {
		// The page address goes in under the "url" extra, the same key the news screen uses when
		// it opens the browser.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", url);
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
	}

	private static String text(View view) {
		// The cast is unchecked, and callers pass only TextViews.
		return ((TextView) view).getText().toString();
	}
}
