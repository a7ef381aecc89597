/*
 * Covers the track-info failure paths of two pages. open loads the page while the local TestServer
 * serves its feed, then binds the same port to a bare HttpServer that answers every request with a
 * fixed status and body. It then picks the first track of the wanted source, long-presses its row
 * and chooses "Track info", with AsyncTask run on the calling thread so the fetch finishes before
 * the assertions. close stops that server after each test.
 */
package com.mivorio.dev674155.app715704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * Track info of the pages that handle a failed fetch their own way: Audio233805 offers to open a
 * remote file elsewhere, Audio233814 shows the web page a stream's server sent instead of its status.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoVariantsTest {
    private Activity activity;
    /**
     * The picked track's uri; the tests expect it as the intent data and as the web view's base
     * URL.
     */
    private String address;
    private HttpServer server;

    /** Opens the page and, after its feed is in, leaves the port to a server answering every request with that status and body. */
    private void open(String page, AudioItem.Source source, int status, String body) throws Exception {
        // Closing the TestServer once the feed is in frees the port for the HttpServer bound next.
        try (TestServer feed = new TestServer()) {
            activity = AppLauncher.open(page).get();
        }
        server = HttpServer.create(new InetSocketAddress("localhost", TestServer.PORT), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // In this server a length of 0 means a chunked body, so an empty body is sent as -1,
            // which means no body at all.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        int position = 0;
        // Takes the first track of the requested source in list order.
        while (adapter.getItem(position).source != source) {
            position++;
        }
        address = adapter.getItem(position).uri;
        // long-press the row and pick "Track info"; the fetch runs at once
        recycler.scrollToPosition(position);
        // Idling lets the scrolled row be laid out, so a view holder exists at that position.
        shadowOf(Looper.getMainLooper()).idle();
        recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int entry = 0;
        // The menu entry is found by its text, so its position in the menu does not matter.
        while (!menu.getAdapter().getItem(entry).toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
            entry++;
        }
        // The fetch then runs on the calling thread inside clickOnItem.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        menu.clickOnItem(entry);
        // Runs the work the fetch posted, so its dialog or started activity is in place before the
        // assertions.
        AppLauncher.idle();
    }

    @After
    public void close() {
        server.stop(0);
    }

    @Test
    public void audio233805OffersToOpenARemoteFileWithoutInfoElsewhere() throws Exception {
        // A 404 with an empty body makes the fetch for the remote file fail.
        open("Audio233805", AudioItem.Source.REMOTE, 404, "");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_track_info), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work of the button click, which starts the viewing activity.
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(address), view.getData());
    }

    @Test
    public void audio233814ShowsTheWebPageAStreamsServerSent() throws Exception {
        String page = "<html><body>Stream is down for maintenance</body></html>";
        // A 200 carrying HTML instead of a status page.
        open("Audio233814", AudioItem.Source.LIVE, 200, page);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio233814_BadPageActivity.class.getName(), started.getComponent().getClassName());
        // The started page is built from its intent, since Robolectric only records the start.
        Activity badPage = Robolectric.buildActivity(Audio233814_BadPageActivity.class, started).setup().get();
        assertEquals(activity.getString(R.string.bad_track_info_page_title), badPage.getTitle().toString());
        String text = ((TextView) badPage.findViewById(R.id.bad_page_error)).getText().toString();
        // The error text starts with the page's error string and ends with the track address.
        assertTrue(text, text.startsWith(activity.getString(R.string.bad_track_info_page_error)) && text.endsWith(address));
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) badPage.findViewById(R.id.bad_page_html)).getLastLoadDataWithBaseURL();
        assertEquals(page, loaded.data);
        // The HTML is loaded with the track address as its base URL.
        assertEquals(address, loaded.baseUrl);
    }
}
