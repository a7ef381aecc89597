package com.mivorio.dev674155.app715704;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

// Helper class for analytics tracking.
public final class AnalyticsTracker {
    // Send an analytics tracking event for displaying a page.
    public static void logPageView(final String activityTag) {
        // Each method first checks a.a(), the value isAnalyticsEnabled returns, and sends nothing
        // when it is false.
        if (a.a()) {
            final Map<String, String> eventParams = new HashMap<>();
            eventParams.put("package_name", "com.mivorio.dev674155.app715704");
            // A null or empty tag is left out, so the event then carries only package_name.
            if ((activityTag != null) && !activityTag.equals("")) {
                eventParams.put("activity_type", activityTag);
            }
            a.a("page_view", eventParams);
        }
    }

    // Is analytics currently enabled.
    public static boolean isAnalyticsEnabled() {
        return a.a();
    }

    // Set the end of the Analytics Session.
    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }
    
    // Notify analytics of an ad banner being displayed.
    public static void logBannerView() {
        if (a.a()) {
            final Map<String, String> eventParams = new HashMap<>();
            eventParams.put("package_name", "com.mivorio.dev674155.app715704");
            a.a("banner_ad", eventParams);
        }
    }
}
