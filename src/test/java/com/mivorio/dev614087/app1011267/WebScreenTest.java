/*
 * Tests the Website764371 web screen: its starting page, how its WebViewClient routes links to
 * other apps, toasts when no app can take a link, downloads, offline and renderer-loss handling,
 * the refresh spinner and back navigation. start() sets up the activity, idles the main looper and
 * keeps the WebView's shadow and client in fields, so every test calls it before using web or
 * client. link() and toast() feed one URL to shouldOverrideUrlLoading and check either the next
 * started intent or exactly one new toast.
 */
package com.mivorio.dev614087.app1011267;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
	/**
	 * PAGE is the bundled start page; WEB is a local http address used wherever a remote page is
	 * needed.
	 */
	static final String PAGE = "file:///android_asset/Website764371/index.html", WEB = "http://localhost:8000/";
	final Application app = RuntimeEnvironment.getApplication();
	Website764371 screen;
	ShadowWebView web;
	WebViewClient client;

	/**
	 * Replaces screen, web and client on each call, so after a second call only the latest
	 * activity is checked.
	 */
	void start(ActivityController<Website764371> c) {
		screen = c.setup().get();
		idle();
		web = shadowOf(screen.webView);
		client = web.getWebViewClient();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * The client must take the link over, and the next started activity must carry the given
	 * action and data; tel numbers lose their dash, e.g. tel:555-0100 becomes tel:5550100.
	 */
	void link(String url, String action, String data) {
		assertTrue(url, client.shouldOverrideUrlLoading(screen.webView, url));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(url, action, i.getAction());
		assertEquals(url, data, i.getDataString());
	}

	/**
	 * Compares toast counts, so each URL must add exactly one toast, not just match the last one
	 * shown.
	 */
	void toast(String url, String text) {
		int n = ShadowToast.shownToastCount();
		assertTrue(client.shouldOverrideUrlLoading(screen.webView, url));
		assertEquals(url, n + 1, ShadowToast.shownToastCount());
		assertEquals(url, text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensConfiguredNavigationOrSavedPage() throws Exception {
		start(Robolectric.buildActivity(Website764371.class));
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertNotNull(app.getAssets().open(PAGE.substring(22)));
		// The NAVIGATION_PAGE extra is resolved inside the asset folder, so /help.html loads
		// Website764371/help.html.
		start(Robolectric.buildActivity(Website764371.class, new Intent(app, Website764371.class)
				.putExtra("com.mivorio.dev614087.app1011267.NAVIGATION_PAGE", "/help.html")));
		assertEquals("file:///android_asset/Website764371/help.html", web.getLastLoadedUrl());
		ActivityController<Website764371> c = Robolectric.buildActivity(Website764371.class);
		start(c);
		// A history entry pushed before recreate must be what the recreated screen shows, rather
		// than the default page.
		web.pushEntryToHistory(WEB);
		screen = c.recreate().get();
		assertEquals(WEB, screen.webView.getUrl());
	}

	@Test
	public void linksGoToOtherAppsAndWebLinksStay() {
		start(Robolectric.buildActivity(Website764371.class));
		link("tel:555-0100", Intent.ACTION_DIAL, "tel:5550100");
		link("sms:5550100", Intent.ACTION_SENDTO, "sms:5550100");
		link("smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100");
		link("mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com");
		link("geo:0,0?q=Main", Intent.ACTION_VIEW, "geo:0,0?q=Main");
		link("market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x");
		link("vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc");
		// For the openurl scheme, the url query parameter, not the link itself, becomes the
		// intent's data.
		link("mivorio://openurl?url=" + WEB + "x", Intent.ACTION_VIEW, WEB + "x");
		// Plain http stays in the WebView: the client returns false and starts nothing.
		assertFalse(client.shouldOverrideUrlLoading(screen.webView, WEB));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void noAppToastsBlankReplaysAndDownloadFallsBack() throws Exception {
		start(Robolectric.buildActivity(Website764371.class));
		// With activity checking on, starting an intent that no app matches fails, which turns
		// each link below into a toast.
		shadowOf(app).checkActivities(true);
		toast("tel:5550100", app.getString(R.string.dialer_not_available));
		toast("sms:5550100", app.getString(R.string.no_app_found_to_open_url));
		toast("mailto:a@example.com", app.getString(R.string.no_email_clients_configured));
		toast("geo:0,0", app.getString(R.string.no_app_found_to_open_map_location));
		toast("vnd.youtube:abc", app.getString(R.string.no_app_found_to_open_url));
		toast("market://details?id=x", app.getString(R.string.no_app_found_to_open_market_link));
		toast("mivorio://openurl?url=" + WEB, "Failed to open " + WEB);
		toast("about:blank", "Failed to open " + WEB);
		// After WEB plus "a" has passed through the client, an intercepted about:blank leaves WEB
		// plus "a" as the last loaded url.
		assertFalse(client.shouldOverrideUrlLoading(screen.webView, WEB + "a"));
		assertTrue(client.shouldOverrideUrlLoading(screen.webView, "about:blank"));
		assertEquals(WEB + "a", web.getLastLoadedUrl());
		// A browser is registered only for http views, so the pdf download falls back to viewing
		// the address with no type set.
		ComponentName browser = new ComponentName("browser", "browser.Main");
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("http");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, f);
		web.getDownloadListener().onDownloadStart(WEB + "f.pdf", "", "", "application/pdf", 10);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(WEB + "f.pdf", i.getDataString());
		assertNull(i.getType());
	}

	@Test
	public void downloadGoesToAppForItsType() {
		start(Robolectric.buildActivity(Website764371.class));
		// With activity checking off, the first intent, which carries the MIME type, starts as is.
		web.getDownloadListener().onDownloadStart(WEB + "f.pdf", "", "", "application/pdf", 10);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(WEB + "f.pdf", i.getDataString());
		assertEquals("application/pdf", i.getType());
	}

	@Test
	public void failingPageShowsOfflineDialogAndRetryReloads() {
		start(Robolectric.buildActivity(Website764371.class));
		web.performSuccessfulPageLoadClientCallbacks();
		client.onPageStarted(screen.webView, PAGE, null);
		// A host lookup error for the page being loaded swaps in about:blank and, after looper
		// work, shows a dialog whose positive button reloads PAGE.
		client.onReceivedError(screen.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
		idle();
		assertEquals("about:blank", web.getLastLoadedUrl());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(PAGE, web.getLastLoadedUrl());
	}

	@Test
	public void offlineRules() {
		start(Robolectric.buildActivity(Website764371.class));
		web.performSuccessfulPageLoadClientCallbacks();
		client.onPageStarted(screen.webView, PAGE, null);
		// An error for a sub-resource rather than the page itself changes nothing.
		client.onReceivedError(screen.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", WEB + "img.png");
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertNull(ShadowDialog.getLatestDialog());
		// While paused, a page error still blanks the page and clears history but shows no dialog;
		// the refresh item then reloads PAGE.
		screen.onPause();
		client.onReceivedError(screen.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
		idle();
		assertEquals("about:blank", web.getLastLoadedUrl());
		assertTrue(web.wasClearHistoryCalled());
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertEquals(PAGE, web.getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsWithSpinner() {
		start(Robolectric.buildActivity(Website764371.class));
		// The first refresh calls reload; while a page loads, the refresh item's action view stays
		// expanded, and once the page has finished, refresh loads the current address.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertEquals(1, web.getReloadInvocations());
		client.onPageStarted(screen.webView, WEB, null);
		assertTrue(screen.refreshItem.isActionViewExpanded());
		client.onPageFinished(screen.webView, WEB);
		assertFalse(screen.refreshItem.isActionViewExpanded());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertEquals(WEB, web.getLastLoadedUrl());
	}

	@Test
	public void backStepsThroughHistory() {
		start(Robolectric.buildActivity(Website764371.class));
		web.pushEntryToHistory(PAGE);
		web.pushEntryToHistory(WEB);
		// Back moves one history step while an earlier entry exists and finishes the screen from
		// the first entry.
		back();
		assertEquals(PAGE, screen.webView.getUrl());
		assertFalse(screen.isFinishing());
		back();
		assertTrue(screen.isFinishing());
		// with its renderer gone the page is dropped, and back leaves the screen
		start(Robolectric.buildActivity(Website764371.class));
		web.pushEntryToHistory(PAGE);
		web.pushEntryToHistory(WEB);
		// After the renderer is gone, back finishes the screen at once despite two history
		// entries.
		client.onRenderProcessGone(screen.webView, null);
		back();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Sends a full down-and-up pair, then idles so any posted back handling runs.
	 */
	void back() {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
