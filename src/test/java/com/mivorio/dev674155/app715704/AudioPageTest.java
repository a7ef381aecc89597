/*
 * Checks an audio page once per name from Pages.parameters, opening it through AppLauncher.open
 * and reading its track resources, the list shown by its RecyclerView, the manager's STATUS
 * preference and the saved playlist file. Tests that need a feed are skipped by assumption when
 * the page's types array has no "feed" entry. A TestServer answers the feed, while feedlessServer
 * takes the same port and answers 404. The two are only ever open one at a time, and the last test
 * closes the first before it starts the second.
 */
package com.mivorio.dev674155.app715704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an audio page, opened from the home list: its track list, and for a list with a feed
 * the manager's load, expand and save, the refresh menu item and an unreachable feed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPageTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Pages.parameters();
    }

    /**
     * Page name from the runner. It is the prefix of the page's resource arrays and is part of its
     * manager's preferences file name.
     */
    private final String page;

    public AudioPageTest(String page) {
        this.page = page;
    }

    private String[] array(String name) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Builds the resource name from the page and the suffix, so page "Audio233690" with
        // "titles" looks up "Audio233690_track_titles". A name with no such array gives identifier
        // 0, and getStringArray then throws.
        return res.getStringArray(res.getIdentifier(page + "_track_" + name, "array", RuntimeEnvironment.getApplication().getPackageName()));
    }

    private boolean expandable() {
        // True when at least one track type is exactly "feed".
        return List.of(array("types")).contains("feed");
    }

    private String status() {
        // Preferences are per page, so pages do not share a status. The result is null until the
        // manager has written STATUS.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.mivorio.dev674155.app715704." + page + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private static List<String> rows(Activity activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // The null check sits in the loop condition, so an activity without an adapter yields an
        // empty list rather than throwing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Holds the local server's port and answers 404 to everything: the feed cannot be fetched. */
    private static HttpServer feedlessServer() throws IOException {
        // Binds the port TestServer uses, so the page's feed request reaches this server instead.
        // Binding fails if a TestServer is still open.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", TestServer.PORT), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void listsItsTracks() throws Exception {
        // Try-with-resources frees the port after each test.
        try (TestServer server = new TestServer()) {
            Activity activity = AppLauncher.open(page).get();
            List<String> rows = rows(activity);
            String[] titles = array("titles");
            String[] types = array("types");
            // Counts the non-feed entries. The titles and types arrays are read index by index as
            // pairs; with 5 titles of which 1 is a feed, fixed is 4, and an expanded list must
            // then show more than 4 rows.
            int fixed = 0;
            for (int i = 0; i < titles.length; i++) {
                if (!types[i].equals("feed")) {
                    assertTrue(titles[i], rows.contains(titles[i]));
                    fixed++;
                }
            }
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            // The first laid-out row view must show the adapter's first title.
            assertEquals(rows.get(0), ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
            if (expandable()) {
                // no saved list yet: the manager expanded the feed into tracks and saved the list
                assertTrue(rows.size() > fixed);
                assertEquals("SAVED", status());
                assertTrue(new File(activity.getFilesDir(), page + "_playlist.json").exists());
            }
        }
    }

    @Test
    public void refreshReexpandsTheListWithItsSpinner() throws Exception {
        // Skips, rather than fails, pages without a feed.
        assumeTrue(expandable());
        try (TestServer server = new TestServer()) {
            Activity activity = AppLauncher.open(page).get();
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            activity.onOptionsItemSelected(refresh);
            // The spinner is expanded right after the selection, before the services have run.
            assertTrue(refresh.isActionViewExpanded());
            // Running the services lets the refresh finish, which collapses the spinner and saves
            // again.
            AppLauncher.runServices();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals("SAVED", status());
        }
    }

    @Test
    public void anUnreachableFeedLeavesThePageUsable() throws Exception {
        assumeTrue(expandable());
        // Started before the page opens, so the first expansion attempt gets the 404.
        HttpServer server = feedlessServer();
        try {
            Activity activity = AppLauncher.open(page).get();
            assertEquals("ERROR_EXPANDING", status());
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            assertFalse(refresh.isActionViewExpanded());
            // With no expanded list, next cannot play and shows the no-playlist toast.
            activity.findViewById(R.id.next).performClick();
            assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        } finally {
            // A delay of 0 stops the server at once, so the port is free for the next test.
            server.stop(0);
        }
    }

    @Test
    public void aSavedListIsLoadedWhileFreshAndExpandedAgainWhenStale() throws Exception {
        assumeTrue(expandable());
        List<String> expanded;
        // The first open, with the feed reachable, expands the list and writes the file.
        try (TestServer server = new TestServer()) {
            expanded = rows(AppLauncher.open(page).get());
        }
        // Created only after the TestServer above has closed, so the port is free.
        HttpServer server = feedlessServer();
        try {
            // the feed is out of reach now: only the saved file can give its tracks
            Activity activity = AppLauncher.open(page).get();
            assertEquals(expanded, rows(activity));
            assertEquals("SAVED", status());

            File file = new File(activity.getFilesDir(), page + "_playlist.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Backdates the saved list by 25 hours (25 × 3600 × 1000 = 90,000,000 ms). The L
            // suffix keeps the product in long arithmetic.
            json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            // Reopening with a stale file makes the manager try the feed again. The 404 then
            // leaves ERROR_EXPANDING instead of SAVED.
            AppLauncher.open(page);
            assertEquals("ERROR_EXPANDING", status());
        } finally {
            server.stop(0);
        }
    }
}
