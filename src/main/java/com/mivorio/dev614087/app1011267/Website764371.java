/*
 * Hosts a single WebView screen whose first page comes from an intent extra, saved state or a
 * string resource, and routes tapped links either into the view or out to other apps. ChromeClient
 * answers storage-quota and geolocation prompts. When a location permission is still missing, it
 * parks the WebView callback and origin in fields until onRequestPermissionsResult receives
 * request code 1. PageClient decides per URL whether the WebView loads it (false) or an intent
 * takes it (true), and keeps lastLoadedUrl so an about:blank request can replay it. Its page
 * callbacks update currentUrl and pageLoading, which drive the refresh item and retries.
 */
package com.mivorio.dev614087.app1011267;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website764371 extends MivorioActivity {

	/**
	 * -1 means not yet resolved; onCreate asks AccentColors only while the field still holds -1.
	 */
	int accentColor = -1;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last URL whose load started, never about:blank; refresh, the offline retry and the offline
	 * error filter all read it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the offline dialog is shown only while this is true.
	 */
	private boolean resumed;
	private int pendingState = -1;
	/**
	 * When true, sms links skip their own branch in handleUrl and every non-web URL is normalized
	 * and opened outside the WebView.
	 */
	private boolean externalHandling = false;
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt handling; while false, every
	 * prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Together with pendingOrigin, this holds a geolocation request while the runtime permission
	 * flow is open. onRequestPermissionsResult answers it and then clears both.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	/**
	 * Fine and coarse location are requested together, and the result counts as granted only when
	 * both are granted.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Looks up a public no-argument WebView method by name and invokes it reflectively. Lookup,
	 * access and invocation failures are all swallowed, so the lifecycle calls below go on quietly
	 * when the method is absent. It does nothing once webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) return;

		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu catches up by checking pageLoading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website764371_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only when the theme check reports "material".
		return themeChecker.isTheme(this, "material");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first. Default handling runs only when there is no
		// history or the WebView was dropped after a renderer loss.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(accentColor == -1)
			accentColor = AccentColors.resolve(this);
		setToolbarTitle(R.string.Website764371_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name; for package "a.b" this gives "/data/data/a.b/databases/".
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookie acceptance are set only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads become an ACTION_VIEW intent carrying the server's MIME type. If no activity
		// accepts it, the URL goes to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimeType, long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException exc) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Starts as "" so that a null intent, a missing extra or an empty extra all fall through
		// to the later branches.
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null)
			navPage = intent.getStringExtra("com.mivorio.dev614087.app1011267.NAVIGATION_PAGE");

		if (navPage != null && !navPage.equals(""))
			webView.loadUrl("file:///android_asset/Website764371" + navPage);
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl( getString( R.string.Website764371_webview_content));

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can animate it. If a load began before the menu existed, the
		// animation starts here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null)
			{
				// Reloads currentUrl rather than the WebView's own URL, so after the offline
				// dialog swaps in about:blank, refresh retries the failed page. reload runs only
				// when no page start has been recorded.
				if(currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a parked callback and origin is handled here; every other
		// result goes to the superclass.
		if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
			boolean granted = false;

			// An empty result array counts as denied, and one denied permission denies the whole
			// request.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			// The final false asks the WebView not to remember the decision, so the next prompt
			// asks again.
			pendingCallback.invoke(pendingOrigin, granted, false);
			pendingCallback = null;
			pendingOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes only the WebView's navigation state; onCreate restores it when no navigation
		// extra is given.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize,
			long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {

		    // Grants twice the estimated size regardless of the current quota; an estimate of 5 MB
		    // yields 10 MB.
		    long newQuota = estimatedSize * 2;
		    quotaUpdater.updateQuota(newQuota);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// When geolocation is disabled, the else branch denies the origin immediately without
			// touching the pending fields.
			if (geolocationEnabled)
			{
				// With both permissions already granted, the origin is allowed at once and nothing
				// is parked.
				if (ContextCompat.checkSelfPermission(Website764371.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website764371.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else {
					// Parked before any request is made, so the permission result and the dialog
					// listeners can answer it later.
					pendingCallback = callback;
					pendingOrigin = origin;

					// Requests directly when no rationale is needed; otherwise the message dialog
					// runs first and its OK button issues the same request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website764371.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Website764371.this, Manifest.permission.ACCESS_COARSE_LOCATION))
						ActivityCompat.requestPermissions(Website764371.this, locationPermissions, 1);
					else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK hands over to the system request, whose answer arrives in
								// onRequestPermissionsResult. The cancel button and dismissal
								// answer the origin with a denial.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website764371.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingCallback.invoke(pendingOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(Website764371.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create();
						dlg.show();
					}
				}
			}
			else
				callback.invoke(origin, false, false);
		}
	}
	final class PageClient extends WebViewClient {
		/**
		 * Most recent URL handled, including URLs handed to other apps, so that a later
		 * about:blank request can re-dispatch it.
		 */
		String lastLoadedUrl = "";

		/**
		 * Records the URL before launching. Returns true when an activity starts, and false after
		 * showing a toast when building or starting the intent throws.
		 */
		private boolean startExternalIntent(Uri data, String scheme) {
			lastLoadedUrl = data.toString();

			try {
				Intent intent = IntentHelper.buildIntent(data, scheme);
				startActivity(intent);

				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}
		/**
		 * Errors for URLs other than currentUrl are ignored, so a failing subresource does not
		 * blank the page. Otherwise the page is replaced with about:blank, whose onPageFinished
		 * clears the history.
		 */
		private void showOfflineDialog(final WebView view, String url) {
			if (currentUrl == null || !currentUrl.equals(url))
				return;

			view.loadUrl("about:blank");

			// The dialog is built only while the activity is resumed and not finishing.
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website764371.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// currentUrl still names the failed page, because onPageStarted never
						// stores about:blank.
						if(currentUrl != null)
							view.loadUrl(currentUrl);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				android.support.v7.app.AlertDialog alertDialog = builder.create();
				alertDialog.show();

			}
		}
		/**
		 * A failResourceId of 0 suppresses the failure toast; the result is true only when the
		 * activity starts.
		 */
		private boolean startActivityForUri(String action, Uri data, int failResourceId) {
			lastLoadedUrl = data.toString();

			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);

				return true;
			} catch (Exception e) {
				if (failResourceId != 0)
				{
					Toast.makeText(getApplicationContext(), failResourceId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}
		/**
		 * Returns false to let the WebView load the URL itself, and true when the URL was consumed
		 * here. The checks run in order: open-url links, fixed schemes, externalHandling, then the
		 * asset base, about:blank and ordinary URLs.
		 */
		private boolean handleUrl(WebView view, Uri data) {
			String scheme = data.getScheme();

			String surl = data.toString();

			if (UriUtils.isOpenUrlLink(data))
			{
				if (!IntentHelper.openUri(Website764371.this, data))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(data)), Toast.LENGTH_SHORT).show();
				lastLoadedUrl = data.toString();

				return true;
			}

			// Phone links are rewritten by UriUtils.toTelUri and open the dialer with ACTION_DIAL
			// rather than placing a call.
			if("tel".equals(scheme))
			{
				startActivityForUri(android.content.Intent.ACTION_DIAL, IntentFactory.filter(UriUtils.toTelUri(data), 5432), R.string.dialer_not_available);
				return true;
			}
			else if(externalHandling == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// This branch runs only while externalHandling is false; otherwise sms links fall
				// to the generic external branch below.
				Uri uri = IntentFactory.filter(data, 5432);
				startExternalIntent(uri, scheme);
				return true;
			}
			else if("mailto".equals(scheme))
			{
				startActivityForUri(android.content.Intent.ACTION_VIEW, IntentFactory.filter(data, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme))
			{
				startActivityForUri(android.content.Intent.ACTION_VIEW, IntentFactory.filter(data, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme))
			{
				startActivityForUri(android.content.Intent.ACTION_VIEW, IntentFactory.filter(data, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme))
			{
				startActivityForUri(android.content.Intent.ACTION_VIEW, IntentFactory.filter(data, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URLs stay in the WebView. Other URLs are normalized and opened elsewhere, and
			// any exception shows a toast describing the most specific URI available; the URL is
			// consumed either way.
			if (externalHandling) {
				Uri uri = null;
				try {
					if (UriUtils.isWebUrl(data)) {
						lastLoadedUrl = surl;
						return false;
					}

					uri = IntentFactory.normalize(data);
					surl = uri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), surl);
					} catch (ActivityNotFoundException exc) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastLoadedUrl = surl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUrl(data))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.format(UriUtils.describe(data))), Toast.LENGTH_SHORT).show();
					else if (uri != null)
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(uri)), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.describe(data)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = surl;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(surl))
				return false;
			else if ("about:blank".equalsIgnoreCase(surl)) {
				// Replays the last handled URL. A listed intent scheme is dispatched again through
				// handleUrl, so a last URL of "tel:123" reopens the dialer; anything else is
				// loaded in the WebView.
				Uri lastUrl = Uri.parse(lastLoadedUrl);
				if(lastUrl != null)
				{
					scheme = lastUrl.getScheme();
					boolean isExternal = "mivorio".equals(scheme) ||
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) ||
							"smsto".equals(scheme);
					if (isExternal)
						handleUrl(view, lastUrl);
					else
						view.loadUrl(lastLoadedUrl);
				}
				return true;
			} else {
				// Ordinary URLs are recorded and left for the WebView to load in place.
				lastLoadedUrl = surl;
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state, stops the refresh animation and flushes cookies to storage.
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();

			// After the blank placeholder loads, clearing history makes canGoBack false, so Back
			// leaves the screen instead of stepping back to the failed page.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that refresh and retry still target the real page.
			if (!url.equals("about:blank"))
				currentUrl = url;

			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			// This older callback and the request-based one below both funnel into
			// showOfflineDialog, which filters by URL.
			showOfflineDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The renderer is gone, so this WebView can no longer be used. It is destroyed and the
			// field is nulled, and returning true keeps the app process alive. Back then leaves
			// the screen.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer WebViews use this overload; both overloads share handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading, and it is still recorded as
			// lastLoadedUrl.
			if (url != null && !url.equals(""))
				return handleUrl(view, Uri.parse(url));

			lastLoadedUrl = url;

			return true;
		}
	}

}
