/*
 * Checks the playback controls of each audio page. Each test opens the page from the home list
 * with a TestServer running, and tones report 60000 ms, so the seek bar and time labels use one
 * minute. After every tap or menu selection the helpers run the services, so the AudioService's
 * state and the views are asserted only after the commands are handled. Shuffle and repeat choices
 * are read back from the AudioActivity preferences file, which has one fixed name for every page.
 */
package com.mivorio.dev674155.app715704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The playback jobs of an audio page, opened from the home list (each bundled tone lasts 1 min here). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackPageTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Pages.parameters();
    }

    private final String page;
    private TestServer server;
    /**
     * Kept so the lifecycle test can pause, stop, restart and resume the same activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService service;

    public PlaybackPageTest(String page) {
        this.page = page;
    }

    @Before
    public void open() throws Exception {
        // Set before the page opens, so every source reports 60000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = new TestServer();
        controller = AppLauncher.open(page);
        activity = controller.get();
        service = (AudioService) AppLauncher.service(AudioService.class.getName());
    }

    @After
    public void close() {
        // Frees the server's port for the next test's TestServer.
        server.close();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        // findViewById on a view returns the view itself when its id matches, so this reads the
        // text of that id's view.
        return ((TextView) view(id).findViewById(id)).getText().toString();
    }

    private void tap(int id) throws Exception {
        view(id).performClick();
        AppLauncher.runServices();
    }

    private View row(int position) {
        // Index among the laid-out children. It matches the adapter position only while the list
        // is unscrolled.
        return ((RecyclerView) view(R.id.recycler)).getChildAt(position);
    }

    private String play(int position) throws Exception {
        row(position).performClick();
        AppLauncher.runServices();
        // Reads the row's title after the click has been handled, so it is the title that should
        // now be playing.
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private Menu menu() {
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        // Preparing the menu first updates the checked states to the current modes before they are
        // read.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) throws Exception {
        activity.onOptionsItemSelected(menu().findItem(id));
        AppLauncher.runServices();
    }

    private String pref(String key) {
        return activity.getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private String sharedText() {
        // The next started activity must be a send intent, and its text extra is returned.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        String title = play(1);
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void pauseAndPlayToggle() throws Exception {
        String title = play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // the elapsed time blinks off
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Pausing must show the elapsed time again even if it was blinked off.
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() throws Exception {
        play(0);
        tap(R.id.next);
        // Next moves the current index from 0 to 1 and keeps playing.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        tap(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
    }

    @Test
    public void theSeekBarMovesThePositionAndTheLabelsShowTheTimes() throws Exception {
        play(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The seek bar's maximum is the duration in milliseconds, shown as m:ss.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        // Reported as a change by the user, so it seeks: 30000 ms shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppLauncher.runServices();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        play(0);
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping resets the elapsed label to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicators() throws Exception {
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        // Two taps from the page's starting repeat mode are expected to reach ALL_TRACKS.
        tap(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        // The service must hold the same modes as the saved preferences.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shuffleAndRepeatFromTheMenu() throws Exception {
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
    }

    @Test
    public void shareFromTheMenu() throws Exception {
        String title = play(0);
        select(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, title), sharedText());
    }

    @Test
    public void shareFromARowsLongPress() throws Exception {
        String title = ((TextView) row(1).findViewById(R.id.row_title)).getText().toString();
        row(1).performLongClick();
        // A long press opens a dialog, and its share item is found by text rather than by
        // position.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String share = activity.getString(R.string.audio_context_menu_share);
        for (int i = 0; i < items.getCount(); i++) {
            if (share.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        assertTrue(sharedText().contains(title));
    }

    @Test
    public void leavingBeforeTheServiceConnectsUnbindsAndTheNextStartBindsAgain() throws Exception {
        ShadowApplication app = shadowOf(activity.getApplication());
        // Leaving before the connection arrives must leave no bound connection behind.
        controller.pause().stop();
        assertEquals(List.of(), app.getBoundServiceConnections());
        controller.restart().stop();   // the connection has not come yet
        assertEquals(List.of(), app.getBoundServiceConnections());
        // Coming back binds again. Running the services lets the connection arrive, so playback
        // works.
        controller.restart().resume();
        AppLauncher.runServices();
        play(0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        select(R.id.goto_current_track);
        // With nothing played yet there is no current track, so only the toast appears.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
