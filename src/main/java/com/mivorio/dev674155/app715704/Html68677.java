/*
 * Hosts a WebView that shows a bundled asset page, a restored session or a default URL from
 * resources, and routes link clicks through WebViewClientImpl. That client hands tel, mailto, geo,
 * market, vnd.youtube and MarketLinks-recognised URLs to other apps and loads the rest in place.
 * ChromeClientImpl answers geolocation prompts against the runtime location permission, parking
 * the callback and origin in fields until onRequestPermissionsResult answers under request code 1.
 * The loading flag and refreshItem are shared between the page callbacks and the options menu, so
 * the refresh item expands while a page loads and collapses when it finishes. onCreate creates the
 * CookieSyncManager that onResume, onPause and onPageFinished later fetch with getInstance.
 */
package com.mivorio.dev674155.app715704;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Html68677 extends MivorioActivity {
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();
	WebView webView;
	MenuItem refreshItem;

	private int itemIndex = -1;
	/**
	 * Selects the branch in shouldOverrideUrlLoading: false loads links inside this WebView, true
	 * tries an outside app first for non-asset URLs.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling in
	 * ChromeClientImpl; while false every origin is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom-related settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Pending geolocation answer, held between the prompt and the permission result and cleared
	 * once answered; a second prompt before that overwrites this pair.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * -1 means unresolved; onCreate replaces it with this class's position in activity_000_classes
	 * when a match exists.
	 */
	int activityIndex = -1;

	private static boolean staysInAssetFolder(String url) {
		List<String> segments = Uri.parse(url).getPathSegments();
		for (String segment : segments) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls a public no-argument WebView method found by name, so the call compiles and runs even
	 * on API levels without it; any lookup or invocation failure is ignored, and nothing happens
	 * while webView is null.
	 */
	private void invokeWebViewMethod(String method_name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(method_name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Do nothing because method not available in this API level
			} catch (IllegalAccessException e) {
				// Do nothing
			} catch (InvocationTargetException e) {
				// Do nothing
			}
		}
	}

	/**
	 * Expanding the refresh item's action view serves as the loading indicator; it does nothing
	 * until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	private final class ChromeClientImpl extends WebChromeClient {
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			// In callback.invoke the second argument grants or denies and the third, always false
			// here, tells the WebView not to remember the decision.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html68677.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Kept so the dialog handlers or onRequestPermissionsResult can answer later,
					// once the user has responded.
					geoCallback = callback;
					geoOrigin = origin;
					// When the user has declined before, a dialog explains first: OK requests the
					// permission, while Cancel or dismissing the dialog denies the origin straight
					// away.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html68677.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String rationale = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	switch (which) {
						    	case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 must match the case handled in
									// onRequestPermissionsResult, or the stored callback is never
									// answered.
									ActivityCompat.requestPermissions(Html68677.this,
											new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
											1); 						
									break;
						    	case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
						    	}
						    }
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html68677.this)
						.setMessage(rationale)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create().show();
								
					} else {
						ActivityCompat.requestPermissions(Html68677.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
	    	// Grows the quota to twice the estimated size, e.g. an estimate of 5 MB gives 10 MB.
	    	quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
	}
	
	private final class WebViewClientImpl extends WebViewClient {
		/**
		 * Last URL this client loaded or handed off; an about:blank request reloads it instead.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the flag that onCreateOptionsMenu reads, collapses the indicator and pushes
			// cookies to storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Sets the flag before the menu may exist, so onCreateOptionsMenu can expand the
			// indicator later.
			loading = true;
			updateRefreshIcon();
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true means this method dealt with the URL itself, by loading it or
			// launching another app; false lets the WebView load it. Checks run in order:
			// MarketLinks, tel, mailto/geo/market, vnd.youtube, then the general path. For example
			// "tel:123" has scheme "tel" and opens the dialer.
			boolean overridden = false;
			String scheme = null;
			if (url != null && !url.equals("")) {
				// Quick check to see if this is a custom scheme
				Uri uri = Uri.parse(url);
				if (uri != null) {
					scheme = uri.getScheme();
				}

				// Check to see if this is a link of our special market scheme
				if (MarketLinks.isMarketLink(url)) {
					// When openMarketLink returns false, the URL falls through to the scheme
					// checks below.
					overridden = MarketLinks.openMarketLink(Html68677.this, url);
					if (overridden)
						return overridden;
				}

				// Check to see if this should be handled as a dial intent
				if (scheme != null && scheme.equals("tel")) {
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
						overridden = true;
						lastUrl = url;
						return overridden;
					} catch (Exception e) {
						// Still returns true, so a tel URL is never rendered when no dialer
						// exists.
						Toast.makeText(Html68677.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
						overridden = true;
						return overridden;
					}
				}

				// Check to see if this should be handled as a geo, mailto or market intent
				if (scheme != null && (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						overridden = true;
						lastUrl = url;
						return overridden;
					} catch (Exception e) {
						// No app accepted the intent, so the WebView tries the URL itself.
						view.loadUrl(url);
						overridden = true;
						lastUrl = url;
						return overridden;
					}
				}

				// Check to see if this should be handled as a YouTube video intent
				if (scheme != null && scheme.equals("vnd.youtube")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						overridden = true;
						lastUrl = url;
						return overridden;
					} catch (Exception e) {
						view.loadUrl(url);
						overridden = true;
						lastUrl = url;
						return overridden;
					}
				}
			}
			
			// Check to see if we are supposed to open the link in an external
			// application
			if (!openExternally) {
				// The asset webkit root leaves overridden false, letting the WebView load it by
				// default.
				if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						lastUrl = url;
						overridden = true;
					} else {
						// about:blank is swapped for a reload of the last handled URL.
						view.loadUrl(lastUrl);
						overridden = true;
					}
				}
			} else {
				try {
					// Asset URLs are always kept inside the WebView; others go to
					// MarketLinks.openExternalUrl, and any failure falls back to loading in place.
					// Every path in this branch returns true.
					if (!URLUtil.isAssetUrl(url)) {
						// Attempt to open in an external application
						try {
							MarketLinks.openExternalUrl(view.getContext(), url);
							lastUrl = url;
							overridden = true;
						} catch (ActivityNotFoundException e) {
							view.loadUrl(url);
							overridden = true;
							lastUrl = url;
						}
					} else {
						// Handle the link internally.
						view.loadUrl(url);
						overridden = true;
						lastUrl = url;
					}
				} catch (Exception e) {
					// Could not open the link externally, so attempt to handle it internally.
					view.loadUrl(url);
					overridden = true;
					lastUrl = url;
				}
			}
			return overridden;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Matches the fully qualified class name against package name plus '.' plus each array
		// entry; the index stays -1 if nothing matches.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

			String activityName = this.getClass().getName();
            String packageName = getPackageName() + ".";
			String className;
			
			for (int i = 0, length = classNames.length; i < length; i++) {
				className = packageName + classNames[i];
				if (activityName.equals(className)) {
					activityIndex = i;
					break;
				}
			}
		}
		setToolbarTitle(R.string.Html68677_activity_title);
		// Must run before any getInstance call in the lifecycle and page callbacks.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClientImpl());
        // Only switched on together with the flag the chrome client checks.
        if (geolocationEnabled) {
    		webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new WebViewClientImpl());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/"
				+ getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On API 21 and later, mixed content runs in compatibility mode and third-party cookies
		// are accepted.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled toggles pinch zoom, overview mode and wide viewport as one; the on-screen
		// zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to any app that can view the URL with its MIME type; if none exists, the
		// URL goes to MarketLinks.openExternalUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					MarketLinks.openExternalUrl(webView.getContext(), url);
				}
			}
		});

		Intent intent = getIntent();
		String page = "";
		if (intent != null) {
			page = intent
					.getStringExtra("com.mivorio.dev674155.app715704.NAVIGATION_PAGE");
		}
		String pageUrl = null;
		if (page != null && !page.equals("")) {
			pageUrl = "file:///android_asset/Html68677" + page;
			if (!staysInAssetFolder(pageUrl)) {
				pageUrl = null;
			}
		}
		if (pageUrl != null) {
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html68677_webview_content));
		}
		AdManager.setupAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.placement);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can expand or collapse it; a load that started before the menu
		// existed is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			updateRefreshIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only with no history left does the activity handle
		// it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh: {
				if (webView != null) {
					webView.reload();
				}
				break;
			}
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView by name and halts cookie syncing until onResume restarts it.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// A code-1 result with nothing pending is left to the superclass.
			if (geoCallback == null || geoOrigin == null) {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}

			// An empty grantResults array, as from a cancelled request, counts as denied; clearing
			// both fields keeps a stale callback from being answered twice.
			boolean allowed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores WebView history in the bundle that onCreate restores when no page extra is given.
		webView.saveState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main); 
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return compatHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html68677_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
