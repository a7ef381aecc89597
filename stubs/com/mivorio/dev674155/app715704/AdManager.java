package com.mivorio.dev674155.app715704;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had here (README, "Stand-ins"): no ads are loaded,
 * so the pages' ad layouts stay empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void init(Application application) {
    }

    public static void attachBanner(Activity activity, LinearLayout adContainer) {
    }

    public static void setupAdLayout(Activity activity, LinearLayout adContainer, AdConfig.AdPlacement placement) {
    }

    public static void refresh() {
    }
}
