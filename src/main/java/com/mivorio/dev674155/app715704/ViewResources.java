package com.mivorio.dev674155.app715704;

/**
 * Styleable arrays of the app's custom views (res/values/attrs.xml).
 */
final class ViewResources {
    private ViewResources() {}

    static final class AspectRatioStyleable {
        /** Indices: 0 aspectMatch flags, 1 aspectParent id, 2 aspectParentRatioX, 3 aspectParentRatioY. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
