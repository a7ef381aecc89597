package com.mivorio.dev674155.app715704;

/**
 * The largest bitmap size the hardware canvas takes, recorded by MaxTextureSizeLinearLayout on its
 * first hardware-accelerated draw (0 until then).
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {}
}
