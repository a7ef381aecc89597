package com.mivorio.dev674155.app715704;

import java.util.Locale;

/**
 * Playback times as the player shows them.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", for example 83000 as "1:23"; negative as "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
