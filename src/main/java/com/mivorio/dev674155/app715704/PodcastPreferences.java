package com.mivorio.dev674155.app715704;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, in the app's default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player_type setting, STREAM when unset. */
    public static PlayerType getPlayerType(Activity activity) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
