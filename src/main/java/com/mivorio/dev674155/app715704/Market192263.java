/*
 * Opens the store page named by the Market192263_sublink string resource. MarketLinks chooses the
 * store, and each branch builds a store URL plus a web fallback and passes both to
 * openWithFallback.
 */
package com.mivorio.dev674155.app715704;

import android.content.Context;
import android.widget.Toast;

public class Market192263 {

	public Market192263() {
		
	}

    public void runIntent(Context context) {
        // Get our application context
        Context appContext = context.getApplicationContext();

        // Get our link string from the resources
        String marketLink = appContext.getResources().getString(R.string.Market192263_sublink);
		// Here only a package name is needed; if extractPackageName returns an empty string, a
		// toast is shown instead.
		if (MarketLinks.isAmazonStore()) {
			String packageName = MarketLinks.extractPackageName(marketLink);
			if (packageName.length() > 0) {
				String marketUrl = "amzn://apps/" + packageName;
				String webUrl = "http://www.amazon.com/gp/mas/dl/" + packageName;
				MarketLinks.openWithFallback(context, marketUrl, webUrl);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isAlternateStore()) {
        	// A null or empty URL from getAlternateStoreUrl ends silently; otherwise the same URL
        	// serves as primary and fallback.
        	String url = MarketLinks.getAlternateStoreUrl(context, marketLink);
        	if (url != null && !url.equals("")) {
            	MarketLinks.openWithFallback(context, url, url);
        	}
        } else {
			// Build the market link URL
			String marketUrl = "market://" + marketLink;
	
			// Build the web link URL
			String fallbackUrl;
			if (marketLink.startsWith("details?") || marketLink.startsWith("developer?")) {
				fallbackUrl = "http://play.google.com/store/apps/" + marketLink;
			}
			else if (marketLink.startsWith("dev?")) {
				fallbackUrl = "https://play.google.com/store/apps/" + marketLink;
			}
			else {
				fallbackUrl = "http://play.google.com/store/" + marketLink;
			}

			MarketLinks.openWithFallback(context, marketUrl, fallbackUrl);
        }
    }

}
