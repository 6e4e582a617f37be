/*
 * Drives WebViewActivity, opened through MainActivity.callWebView with a page URL, login fields, a
 * player id and an upload URL. The tests check the loading overlay and the login script, which
 * runs only for pages with the same scheme, host and port as the first one. They also check link
 * routing, the two JavaScript bridges and the album upload through HtmlPicUploadActivity. Tab,
 * card, share and exit actions must reach Unity and close the activity, and the back key first
 * goes back in the page.
 */
package cn.galnevel.plus;

import static cn.galnevel.plus.TestSupport.awaitUnity;
import static cn.galnevel.plus.TestSupport.cell;
import static cn.galnevel.plus.TestSupport.mediaStore;
import static cn.galnevel.plus.TestSupport.unityMessages;
import static cn.galnevel.plus.TestSupport.view;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	/**
	 * Origin checks compare scheme, host and port against this URL; the tests only inspect URLs
	 * the WebView recorded.
	 */
	private static final String PAGE = "http://127.0.0.1:8080/cards/index.html";
	private MainActivity main;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		UnityConfig.GameObject = "Main Camera";
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		server = new StandInServer("findchat");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String uploadPath() {
		return "http://127.0.0.1:" + server.getPort() + "/upload";
	}

	private WebViewActivity open() {
		// The mobile and password come back in the login script, the player id as "playId", and
		// the upload URL as "path".
		main.callWebView(PAGE, "13800000000", "secret", "p9", uploadPath());
		return started(shadowOf(main).getNextStartedActivity());
	}

	private static WebViewActivity started(Intent intent) {
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private static WebView page(WebViewActivity activity) {
		return (WebView) view(activity, "webView");
	}

	// The page calls the bridge under the name it was registered with.
	private static WebViewActivity bridge(WebViewActivity activity, String name) {
		// The object registered under the name is the activity itself, under both "findchat" and
		// "nativeUI".
		return (WebViewActivity) shadowOf(page(activity)).getJavascriptInterface(name);
	}

	@Test
	public void thePageLoadsAndLogsInWhenItHasLoaded() {
		WebViewActivity activity = open();
		WebView page = page(activity);
		assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
		// Progress below 100 shows the overlay and starts the image animation.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
		assertNotNull(view(activity, "imageIv").getAnimation());
		assertEquals(View.VISIBLE, view(activity, "relativeRl").getVisibility());

		page.loadUrl("http://127.0.0.1:8080/cards/login.html");
		// At 100 the overlay is hidden and the login script loads, because login.html shares
		// PAGE's origin.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertEquals("javascript:login({\"password\":\"secret\",\"mobile\":\"13800000000\"})",
				shadowOf(page).getLastLoadedUrl());
		assertEquals(View.GONE, view(activity, "relativeRl").getVisibility());
		assertEquals(View.GONE, view(activity, "imageIv").getVisibility());
	}

	@Test
	public void aPageOfAnotherOriginGetsNoLogin() {
		WebView page = page(open());
		// A different port and a different scheme each count as another origin, so the last URL
		// stays the page and no script follows.
		for (String other : new String[] { "http://127.0.0.1:9090/cards/", "https://127.0.0.1:8080/cards/" }) {
			page.loadUrl(other);
			shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
			assertEquals(other, shadowOf(page).getLastLoadedUrl());
		}
	}

	@Test
	public void aLinkToAnotherOriginOpensInTheBrowserNotInTheBridgedPage() {
		WebViewActivity activity = open();
		WebView page = page(activity);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// A same-origin link is loaded in the page itself and starts no activity.
		assertTrue(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:8080/cards/2.html"));
		assertEquals("http://127.0.0.1:8080/cards/2.html", shadowOf(page).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Another host is still handled, returning true, but the page keeps its URL and an
		// ACTION_VIEW intent opens the link.
		assertTrue(client.shouldOverrideUrlLoading(page, "http://127.0.0.2:8080/cards/"));
		assertEquals("http://127.0.0.1:8080/cards/2.html", shadowOf(page).getLastLoadedUrl());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://127.0.0.2:8080/cards/"), browser.getData());
	}

	@Test
	public void openAlbumUploadsThePhotosAndGivesThePageTheirJson() throws Exception {
		mediaStore(new String[] { "DCIM/Camera/c1.png", "1", "Camera" });
		WebViewActivity activity = open();
		bridge(activity, "findchat").openAlbum();
		IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
		// The album request uses code 100 and allows four photos.
		assertEquals(100, album.requestCode);
		assertEquals(4, album.intent.getIntExtra("maxCount", 0));
		HtmlPicUploadActivity picker = Robolectric.buildActivity(HtmlPicUploadActivity.class, album.intent).setup().get();
		view(cell(picker, 1), "cb").performClick();
		view(picker, "tvComplete").performClick();
		// The overlay stays visible while the upload runs.
		assertEquals(View.VISIBLE, view(picker, "picRe").getVisibility());
		for (int i = 0; i < 100 && !picker.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A successful upload finishes with result code 101 and the answer JSON under
		// "jsonString".
		assertEquals(101, shadowOf(picker).getResultCode());
		String json = shadowOf(picker).getResultIntent().getStringExtra("jsonString");
		assertEquals("{\"playerId\":\"p9\",\"files\":[\"c1.png\"]}", new JSONObject(json).toString());
		assertEquals(View.GONE, view(picker, "picRe").getVisibility());

		// Passing that result back makes the page call getPictures with the same JSON.
		shadowOf(activity).receiveResult(album.intent, 101, shadowOf(picker).getResultIntent());
		assertEquals("javascript:getPictures(JSON.stringify(" + json + "))", shadowOf(page(activity)).getLastLoadedUrl());
	}

	@Test
	public void callButtonOpensTheSameAlbumAndAFailedUploadClosesIt() throws Exception {
		mediaStore(new String[] { "DCIM/Camera/c1.png", "1", "Camera" });
		WebViewActivity activity = open();
		bridge(activity, "nativeUI").callButton();
		Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(uploadPath(), album.getStringExtra("path"));
		assertEquals("p9", album.getStringExtra("playId"));

		// Stopping the server before the upload makes it fail, so the picker finishes without
		// result code 101.
		server.stop();
		HtmlPicUploadActivity picker = Robolectric.buildActivity(HtmlPicUploadActivity.class, album).setup().get();
		view(cell(picker, 1), "cb").performClick();
		view(picker, "tvComplete").performClick();
		for (int i = 0; i < 100 && !picker.isFinishing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(picker.isFinishing());
		assertNotEquals(101, shadowOf(picker).getResultCode());
	}

	@Test
	public void tabsCardsAndSharingGoToUnity() throws Exception {
		for (int tab = 1; tab <= 3; tab++) {
			WebViewActivity activity = open();
			bridge(activity, "findchat").changeTab(tab);
			assertTrue(activity.isFinishing());
		}
		// Tabs 1, 2 and 3 send firstTab, secondTab and fourTab, in that order.
		assertEquals(Arrays.asList("Main Camera|firstTab|1", "Main Camera|secondTab|2", "Main Camera|fourTab|3"),
				unityMessages());

		WebViewActivity activity = open();
		bridge(activity, "findchat").showCard(42);
		// The card id is shown in a toast and sent to Unity as text.
		assertEquals("42", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals("42", awaitUnity("webView"));

		activity = open();
		bridge(activity, "findchat").shareInfo(7);
		assertTrue(activity.isFinishing());
		assertEquals("7", awaitUnity("share"));
	}

	@Test
	public void backGoesBackInThePageThenAsksThenExits() throws Exception {
		WebViewActivity activity = open();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowOf(page(activity)).setCanGoBack(true);
		// While the page can go back, back only calls goBack.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(page(activity)).getGoBackInvocations());

		shadowOf(page(activity)).setCanGoBack(false);
		// Without page history, the first press shows a toast and keeps the activity; the second
		// press sends "exit" and finishes it.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("exit", awaitUnity("exit"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startWebViewAndWebPageOpenThePage() {
		// Both entry points start WebViewActivity and load the URL they were given.
		main.startWebView(PAGE);
		assertEquals(PAGE, shadowOf(page(started(shadowOf(main).getNextStartedActivity()))).getLastLoadedUrl());
		main.webPage(PAGE);
		assertEquals(PAGE, shadowOf(page(started(shadowOf(main).getNextStartedActivity()))).getLastLoadedUrl());
	}
}
