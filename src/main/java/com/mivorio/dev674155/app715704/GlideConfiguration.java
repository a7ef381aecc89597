package com.mivorio.dev674155.app715704;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * ARGB_8888 takes 4 bytes per pixel; 1000x1000 is about 4 MB.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // prefer 32-bit ARGB_8888 bitmaps
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
