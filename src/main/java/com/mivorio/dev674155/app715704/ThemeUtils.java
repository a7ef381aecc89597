package com.mivorio.dev674155.app715704;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from theme attributes, for tinting a page's controls like its toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute gives, or 0. */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    /** The resource (a style or theme) a theme attribute names, or 0 for none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The context with that theme applied over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (white if it has none). */
    public static int getTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /** The theme's secondary text colour, or the fallback. */
    public static int getSecondaryTextColor(Context themed, int fallbackColor) {
        return readColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int readColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
