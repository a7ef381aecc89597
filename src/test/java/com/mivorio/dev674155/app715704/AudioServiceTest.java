/*
 * Checks which track the AudioService moves to when a track ends under each repeat and shuffle
 * mode. Setup gives every media source a 1000 ms duration and hands the service a three-track
 * asset playlist. afterTrack starts a track by index through a play intent, then afterEnd advances
 * the main looper by one track length. The index playing afterwards is returned, or -1 if the
 * service is no longer playing.
 */
package com.mivorio.dev674155.app715704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the service plays when a track ends, by the playlist's modes (each bundled tone lasts 1 s). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source reports 1000 ms, so one idleFor of 1000 ms lets exactly one track end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist("test", "Test", Arrays.asList(tone(1), tone(2), tone(3)));
        service.setPlaylist(playlist);
    }

    private static AudioItem tone(int n) {
        return new AudioItem("tone" + n + ".mp3", "Tone " + n, null, null, null, null, AudioItem.Source.ASSET);
    }

    /** Plays that track and lets it end; the track then playing, or -1. */
    private int afterTrack(int index) {
        // The TRACK_INDEX extra picks the track to start. Flags 0 and start id 1 are passed as a
        // normal start.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index), 0, 1);
        return afterEnd();
    }

    private int afterEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return service.isPlaying() ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void withRepeatOffTheNextTrackFollowsAndTheListEndStops() {
        assertEquals(2, afterTrack(1));
        // Index 2 is the last of three tracks, so with repeat off its end stops the service.
        assertEquals(-1, afterEnd());
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(1, afterTrack(1));
    }

    @Test
    public void repeatAllWrapsToTheFirstTrack() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Ending the last index, 2, wraps to 0.
        assertEquals(0, afterTrack(2));
    }

    @Test
    public void shuffleFollowsTheShuffledOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Parcel parcel = Parcel.obtain();
        // The playlist is written to a parcel and read back, giving a second playlist in the same
        // shuffled state. It is advanced beside the service's playlist to predict each next index.
        playlist.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Playlist expected = Playlist.CREATOR.createFromParcel(parcel);
        expected.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(expected.getCurrentIndex(), afterTrack(0));
        expected.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(expected.getCurrentIndex(), afterEnd());
        // Two ends have used up the three-track order, so the third end stops playback.
        assertEquals(-1, afterEnd());
    }
}
