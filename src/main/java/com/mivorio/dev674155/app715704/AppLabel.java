package com.mivorio.dev674155.app715704;

import android.app.Activity;

/**
 * The name a page shares as "Listening to ..." when it has no track to name.
 */
public final class AppLabel {

    private AppLabel() {
    }

    /** The string of that resource id, or the app's label for an id of -1 (or 0). */
    public static String get(Activity activity, int labelId) {
        return labelId > 0 ? activity.getString(labelId)
                : activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }
}
