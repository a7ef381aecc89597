package com.mivorio.dev674155.app715704;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    /** Told when this helper's audio focus is gained or lost. */
    public interface FocusListener {
        void onFocusGained();

        void onFocusLost(boolean canDuck);
    }

    AudioManager audioManager;
    FocusListener _listener;

    public AudioFocusHelper(final Context ctx,
                            final FocusListener listener) {
        //noinspection ResourceType
        final Object service = ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager = (AudioManager) service;
        _listener = listener;
    }

    /**
     * The duration is passed as the focus-gain hint. This returns true only for a granted request;
     * any other result returns false.
     */
    public boolean requestFocus(int duration){
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, duration);
    }

    /** Gives up the focus when playback ends. */
    public void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Called by AudioManager on audio focus changes; forwards them to the listener.
     */
    @Override
    public void onAudioFocusChange(final int focusChange) {
        // With no listener, focus changes are ignored. Values not listed below, such as transient
        // gains, fall through and are ignored too.
        if (_listener != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN://您已获得 audio focus。
                    _listener.onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS://你已经失去了 audio focus 对未知的时间。
                    _listener.onFocusLost(false);
                    break;
                // Both permanent and transient loss report false. Only the duck case passes true.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT://您已经暂时失去了 audio focus 但编期望尽快归还。你必须是安静的,直到您得到audio focus。
                    _listener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    _listener.onFocusLost(true);
                    break;
            }
        }
    }
}
