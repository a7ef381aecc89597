/*
 * Checks the bundled HTML page. It loads its index asset, keeps asset links inside the WebView,
 * shows a spinner while loading, and sends tel, mailto and market links to other apps. A
 * NAVIGATION_PAGE extra that contains ".." falls back to the index. ShadowWebView does not render
 * or keep history, so the tests call the page's WebViewClient callbacks themselves and push
 * history entries by hand.
 */
package com.mivorio.dev674155.app715704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.Scanner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The HTML page's jobs, from the home list. The WebView is a shadow: the tests play its part. */
@RunWith(RobolectricTestRunner.class)
public class Html68677Test {
    /**
     * Asset base URL of the page. It ends in a slash, so file names are appended directly.
     */
    private static final String PAGES = "file:///android_asset/Html68677/";
    private Html68677 page;
    private WebView web;
    private ShadowWebView shadow;
    private WebViewClient client;

    @Before
    public void open() throws Exception {
        // Each test gets a fresh page opened from the home list, with its WebView, shadow and
        // client.
        page = (Html68677) AppLauncher.open("Html68677").get();
        web = page.findViewById(R.id.webView1);
        shadow = shadowOf(web);
        client = shadow.getWebViewClient();
    }

    @Test
    public void showsItsBundledPage() throws Exception {
        assertEquals(PAGES + "index.html", shadow.getLastLoadedUrl());
        try (InputStream in = page.getAssets().open("Html68677/index.html")) {
            // The "\A" delimiter makes the whole stream one token, so next() returns the entire
            // file.
            String html = new Scanner(in).useDelimiter("\\A").next();
            // Confirms the bundled page really carries each kind of link the other tests follow.
            for (String link : new String[]{"second.html", "tel:", "mailto:", "market://"}) {
                assertTrue(link, html.contains("href=\"" + link));
            }
        }
    }

    @Test
    public void linkLoadsInPlaceAndBackReturns() {
        // The shadow keeps no history by itself, so entries are pushed to let back have somewhere
        // to go.
        shadow.pushEntryToHistory(PAGES + "index.html");
        assertTrue(client.shouldOverrideUrlLoading(web, PAGES + "second.html"));
        assertEquals(PAGES + "second.html", shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(PAGES + "second.html");

        // Back is consumed by going back in the WebView's history, so the activity does not
        // finish.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGES + "index.html", web.getUrl());
        assertFalse(page.isFinishing());
    }

    @Test
    public void refreshReloadsWithTheSpinner() {
        MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(1, shadow.getReloadInvocations());

        // The spinner shows between the client's started and finished callbacks.
        client.onPageStarted(web, PAGES + "index.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(web, PAGES + "index.html");
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void telMailtoAndMarketLinksGoToOtherApps() {
        // tel maps to ACTION_DIAL, while mailto and market map to ACTION_VIEW. follow also checks
        // that the URL is passed on unchanged as the data.
        assertEquals(Intent.ACTION_DIAL, follow("tel:+15555550100").getAction());
        assertEquals(Intent.ACTION_VIEW, follow("mailto:info@example.com").getAction());
        Intent market = follow("market://details?id=com.mivorio.dev674155.app715704");
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.mivorio.dev674155.app715704", market.getDataString());
    }

    @Test
    public void telWithoutDialerToasts() {
        // With activity checking on, starting an intent that nothing resolves fails, as on a
        // device without a dialer. The link is still consumed and a toast shows instead.
        shadowOf(page.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+15555550100"));
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pathWithDotDotIsRefused() {
        // A path with ".." loads the index. A plain path such as "/second.html" is joined to the
        // folder without doubling the slash.
        assertEquals(PAGES + "index.html", loadedFor("/../secret.html"));
        assertEquals("file:///android_asset/Html68677/second.html", loadedFor("/second.html"));
    }

    private Intent follow(String url) {
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(url, sent.getDataString());
        return sent;
    }

    private String loadedFor(String navigationPage) {
        Intent intent = new Intent(page, Html68677.class)
                .putExtra("com.mivorio.dev674155.app715704.NAVIGATION_PAGE", navigationPage);
        // Built straight from an intent rather than from the home list; setup() runs the lifecycle
        // up to resume.
        Html68677 other = Robolectric.buildActivity(Html68677.class, intent).setup().get();
        return shadowOf((WebView) other.findViewById(R.id.webView1)).getLastLoadedUrl();
    }
}
