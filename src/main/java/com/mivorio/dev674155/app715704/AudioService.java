package com.mivorio.dev674155.app715704;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The playback service that every audio page binds and drives with start intents: it plays the
 * tracks of the playlist it is given (assets and URLs) with a MediaPlayer, advances at the end of
 * a track by the playlist's shuffle and repeat modes, and broadcasts its state to the pages.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusHelper.FocusListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.mivorio.dev674155.app715704.";

    /** The track a play intent without TRACK_INDEX starts, and autoplay's start. */
    public int trackIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean streaming;
    private int playerType;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioFocusHelper focusHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            playerType = intent.getIntExtra(PACKAGE + "extra.PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                int index = intent.getIntExtra(PACKAGE + "extra.TRACK_INDEX", trackIndex);
                if (state == PlaybackState.Paused && playlist != null && isCurrent(playlist.getItem(index))) {
                    start();
                }
                else {
                    play(index);
                }
            }
            else if (action.equals(getPauseAction())) {
                pause();
            }
            else if (action.equals(getStopAction())) {
                stop();
            }
            else if (action.equals(getNextAction()) && playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
            else if (action.equals(getPreviousAction()) && playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return PACKAGE + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE + "audio.action.STOP";
    }

    public String getNextAction() {
        return PACKAGE + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PACKAGE + "audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the list; what plays now goes on until a start intent says otherwise. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /** On: plays the held list from trackIndex now. Off: playback stays as it is. */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay) {
            play(trackIndex);
        }
    }

    /** The track being played, paused or last played; null before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from a URL rather than from a bundled asset. */
    public boolean isStreaming() {
        return streaming && player != null;
    }

    /** A track is loaded in the player: preparing, playing or paused. */
    public boolean hasTrack() {
        return player != null;
    }

    /** In ms; -1 while no prepared track is known. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 while no prepared track is known. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            send(new Intent(PACKAGE + "broadcast.POSITION_CHANGED").putExtra(PACKAGE + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Loads the list's track at that index into a new player and prepares it; onPrepared starts it. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        streaming = !currentItem.isAsset();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (streaming) {
                player.setDataSource(currentItem.uri);
            }
            else {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            setState(PlaybackState.Preparing);
            send(new Intent(PACKAGE + "broadcast.TRACK_CHANGED"));
            send(new Intent(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** Starts or resumes a prepared track once the audio focus is granted. */
    private void start() {
        if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            player.setVolume(1f, 1f);
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            setState(PlaybackState.Paused);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        focusHelper.abandonFocus();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        send(new Intent(PACKAGE + "broadcast.ERROR").putExtra(PACKAGE + "extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player && state == PlaybackState.Preparing) {
            start();
        }
    }

    /** The end of a track: the playlist's modes say which track follows, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player && playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        }
        else if (mp == player) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onFocusGained() {
        if (isPrepared()) {
            player.setVolume(1f, 1f);
        }
    }

    /** Ducks while another app speaks briefly; otherwise pauses. */
    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck && isPrepared()) {
            player.setVolume(0.2f, 0.2f);
        }
        else {
            pause();
        }
    }

    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private boolean isCurrent(AudioItem item) {
        return item != null && currentItem != null && player != null && currentItem.isSameTrack(item);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        send(new Intent(PACKAGE + "broadcast.STATE_CHANGED")
                .putExtra(PACKAGE + "extra.STATE", newState.name())
                .putExtra(PACKAGE + "extra.PLAYER_TYPE", playerType)
                .putExtra(PACKAGE + "extra.CURRENT_ITEM", currentItem));
    }

    private void send(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
