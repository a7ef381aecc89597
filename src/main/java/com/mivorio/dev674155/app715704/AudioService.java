package com.mivorio.dev674155.app715704;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that every audio page binds and drives with start intents.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
