package com.mivorio.dev674155.app715704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info of an audio page, as a user gets it: long-press a row, pick "Track info"; dialog 3
 * runs the fetch, dialog 2 shows the result. One test per kind of track, and a failed fetch.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Pages.parameters();
    }

    private final String page;
    private ActivityController<? extends Activity> controller;
    private AudioItem item;
    private int position;

    public TrackInfoTest(String page) {
        this.page = page;
    }

    /** Opens the page (the local server must be up for its feed); false if it has no track of that source. */
    private boolean open(AudioItem.Source source) throws Exception {
        controller = AppLauncher.open(page);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
        for (position = 0; position < adapter.getItemCount(); position++) {
            if ((item = adapter.getItem(position)).source == source) {
                return true;
            }
        }
        return false;
    }

    /** Long-presses the track's row and picks "Track info"; the fetch runs at once. */
    private void askForInfo() {
        askForInfo(Runnable::run);
    }

    /** Long-presses the track's row and picks "Track info"; the fetch runs on that executor. */
    private void askForInfo(Executor fetch) {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int entry = 0;
        while (!menu.getAdapter().getItem(entry).toString().equals(controller.get().getString(R.string.audio_context_menu_track_info))) {
            entry++;
        }
        ShadowPausedAsyncTask.overrideExecutor(fetch);
        menu.clickOnItem(entry);
        AppLauncher.idle();
    }

    /** The text of that view of the track-info dialog, or null when it is hidden. */
    private static String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsTheTagsOfItsFile() throws Exception {
        // MediaMetadataRetriever is a shadow here: each bundled tone answers with the tones' tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        try (TestServer server = new TestServer()) {
            assumeTrue(open(AudioItem.Source.ASSET));
            askForInfo();
        }
        assertEquals(item.title, text(R.id.title_text));
        assertEquals("Mivorio Tones", text(R.id.artist_text));
        assertEquals("Placeholder Tones", text(R.id.album_text));
        assertEquals("2026", text(R.id.year_text));
    }

    @Test
    public void aRotationWhileABundledTracksInfoLoadsKeepsThePage() throws Exception {
        try (TestServer server = new TestServer()) {
            assumeTrue(open(AudioItem.Source.ASSET));
            askForInfo(fetch -> {});   // the fetch is still pending, its progress dialog shown
            controller.recreate();
            // Android shows the progress dialog again before the page's list is loaded anew
            controller.get().showDialog(3);
            AppLauncher.runServices();
        }
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        assertTrue(recycler.getAdapter().getItemCount() > 0);
    }

    @Test
    public void remoteFileShowsItsTagsReadOverHttp() throws Exception {
        try (TestServer server = new TestServer()) {
            assumeTrue(open(AudioItem.Source.REMOTE));
            askForInfo();
        }
        // track.mp3 is tone1.mp3: its ID3 title follows the item's title
        assertEquals(item.title + "\n\nTone 1", text(R.id.title_text));
        assertEquals("Mivorio Tones", text(R.id.artist_text));
        assertEquals("Placeholder Tones", text(R.id.album_text));
        assertEquals("2026", text(R.id.year_text));
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsServerStatusAlsoAfterARotation() throws Exception {
        try (TestServer server = new TestServer()) {
            assumeTrue(open(AudioItem.Source.LIVE));
            askForInfo();
        }
        // server/7.html: 3 listeners, online, peak 10, max 50, 2 unique, 128 kbps, the song
        String status = "Status: online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 50\nBitrate: 128 kbps";
        assertEquals(item.title + "\n\nMivorio Tones - Live Tone", text(R.id.title_text));
        assertEquals(status, text(R.id.shoutcast_text));
        controller.recreate();
        // Android shows a managed dialog again after a recreate; Robolectric's Activity keeps none
        controller.get().showDialog(2);
        assertEquals(status, text(R.id.shoutcast_text));
    }

    @Test
    public void aFailedFetchToasts() throws Exception {
        try (TestServer server = new TestServer()) {
            assumeTrue(open(AudioItem.Source.LIVE));
        }
        // now the port is held by a server without a status page
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", TestServer.PORT), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            askForInfo();
        } finally {
            server.stop(0);
        }
        assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(2));
    }
}
