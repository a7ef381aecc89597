package com.mivorio.dev674155.app715704;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: opens market:// links in the store app, or their web address when no store app
 * answers. This build targets Google Play only: no Amazon or alternate store.
 */
final class MarketLinks {
    private static final String MARKET = "market://";

    private MarketLinks() {}

    static boolean isAmazonStore() {
        return false;
    }

    static boolean isAlternateStore() {
        return false;
    }

    /** The web address of a link on the alternate store; none on this build. */
    static String getAlternateStoreUrl(Context context, String link) {
        return null;
    }

    /** The package of a {@code details?id=<package>} link, or "" for any other link. */
    static String extractPackageName(String link) {
        String id = link.startsWith("details?") ? Uri.parse(MARKET + link).getQueryParameter("id") : null;
        return id == null ? "" : id;
    }

    static boolean isMarketLink(String url) {
        return url.startsWith(MARKET);
    }

    /** Opens a market:// link in the store app, or its Google Play web address; true when opened. */
    static boolean openMarketLink(Context context, String url) {
        return openWithFallback(context, url, "http://play.google.com/store/apps/" + url.substring(MARKET.length()));
    }

    /** Opens the url in another app; throws ActivityNotFoundException when none answers. */
    static void openExternalUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens url in another app, else fallbackUrl; toasts when neither opens. True when opened. */
    static boolean openWithFallback(Context context, String url, String fallbackUrl) {
        try {
            openExternalUrl(context, url);
        } catch (ActivityNotFoundException e) {
            try {
                openExternalUrl(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }
}
