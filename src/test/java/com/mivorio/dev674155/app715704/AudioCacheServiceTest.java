/*
 * Drives AudioCacheService under Robolectric against a local HTTP server (TestServer) that the
 * test URLs point at. Each test starts intents as a page would and lets AppLauncher create the
 * services and hand them those intents. The last word of each AudioCache broadcast is recorded in
 * heard, so assertHeard checks the exact order of events. Cached files are checked on disk through
 * the path that getValue returns. setUp requires the four services in the manifest, external
 * storage reported mounted, and the app launched before any intent is sent.
 */
package com.mivorio.dev674155.app715704;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache service's jobs, each started by its intent as a page sends it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action, extra key and broadcast name used here.
     */
    private static final String PKG = "com.mivorio.dev674155.app715704.";
    private static final String TRACK = "http://localhost:8765/track.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp. Entries appear only once the main looper has run
     * the deliveries.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * AutoCloseable so the cancel test can swap in a different server and tearDown still stops
     * whichever one is running.
     */
    private AutoCloseable server;

    @Before
    public void setUp() throws Exception {
        // Checks that each service resolves from the manifest, naming the missing class when one
        // does not.
        for (Class<?> cls : new Class<?>[]{AudioCacheService.class, FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class}) {
            assertNotNull(cls + " is missing from the manifest", app.getPackageManager().resolveService(new Intent(app, cls), 0));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer();
        // Launching also binds the manifest's services through AppLauncher.bindManifestServices.
        AppLauncher.launch();
        listen("AudioCache", heard, "DOWNLOADING", "DOWNLOADED", "ERROR", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED");
    }

    /** Adds the last part of each broadcast of that sender and those names to into. */
    private void listen(String sender, List<String> into, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(PKG + sender + ".broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, e.g. PKG +
                // "AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
                into.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void send(String action, String uri, boolean overwrite) throws Exception {
        // Every intent carries the same FILENAME, so the file a SAVE_CACHE writes is the one a
        // later LOAD_CACHE reads.
        app.startService(new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", uri).putExtra(PKG + "extra.OVERWRITE", overwrite)
                .putExtra(PKG + "extra.FILENAME", "test_cache.dat"));
        // Runs the cache service, and any services and workers it starts, until no started intent
        // is left.
        AppLauncher.runServices();
    }

    /** Hands the next started intent to its service's onStartCommand without waiting for its worker. */
    private void deliver() throws Exception {
        // Unlike send, this does not idle the loopers, so the test can act while a worker is still
        // in the middle of a download.
        AppLauncher.start(shadowOf(app).getNextStartedService());
    }

    private AudioCacheService service() throws Exception {
        return (AudioCacheService) AppLauncher.service(AudioCacheService.class.getName());
    }

    private File cachedFile(String uri) throws Exception {
        // The service's value for a uri is taken as the cached file's path.
        return new File(service().getValue(uri));
    }

    private void assertHeard(String... actions) {
        assertEquals(Arrays.asList(actions), heard);
    }

    @Test
    public void downloadFetchesAnAudioFileIntoTheCache() throws Exception {
        send("DOWNLOAD", TRACK, false);
        assertHeard("DOWNLOADING", "DOWNLOADED");
        // Compares the cached bytes with the test resource /server/track.mp3.
        assertArrayEquals(getClass().getResourceAsStream("/server/track.mp3").readAllBytes(), Files.readAllBytes(cachedFile(TRACK).toPath()));
        assertEquals(service().getDirectory(), cachedFile(TRACK).getParent());
        assertTrue(service().getItem(TRACK).cached);
    }

    @Test
    public void downloadRefusesAnHtmlAnswer() throws Exception {
        String page = "http://localhost:8765/page.html";
        send("DOWNLOAD", page, false);
        assertHeard("DOWNLOADING", "ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service().getItem(page).state);
        assertFalse(cachedFile(page).exists());
    }

    @Test
    public void secondDownloadIsAlreadyInCacheUnlessOverwrite() throws Exception {
        send("DOWNLOAD", TRACK, false);
        send("DOWNLOAD", TRACK, false);
        assertHeard("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE");
        assertTrue(service().getItem(TRACK).cached);
        assertEquals(service().getLabel(TRACK), service().getItem(TRACK).fileName);
        // Shrinks the cached file to one byte. The overwrite download must then restore the full
        // length, which shows it replaced the file.
        Files.write(cachedFile(TRACK).toPath(), new byte[1]);
        send("DOWNLOAD", TRACK, true);
        assertHeard("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED");
        // stubs/server/track.mp3 is resolved against the test's working directory.
        assertEquals(new File("stubs/server/track.mp3").length(), cachedFile(TRACK).length());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        send("DOWNLOAD", TRACK, false);
        File file = cachedFile(TRACK);
        send("DELETE", TRACK, false);
        // DELETED may arrive after runServices returns. The loop polls up to 100 times at 20 ms,
        // about 2 seconds, until a third broadcast is heard.
        for (int i = 0; i < 100 && heard.size() < 3; i++) {
            Thread.sleep(20);
            AppLauncher.idle();
        }
        assertHeard("DOWNLOADING", "DOWNLOADED", "DELETED");
        assertFalse(file.exists());
        assertFalse(service().getItem(TRACK).cached);
    }

    @Test
    public void savedCacheLoadsInANewServiceInstance() throws Exception {
        send("DOWNLOAD", TRACK, false);
        send("SAVE_CACHE", null, false);
        String path = service().getValue(TRACK);
        // The old instance is destroyed before a fresh one is built. The fresh one starts empty,
        // as the contains check shows.
        service().onDestroy();
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.contains(TRACK));
        // onStartCommand is called directly, because the fresh instance is not the one AppLauncher
        // holds.
        fresh.onStartCommand(new Intent(PKG + "AudioCache.action.LOAD_CACHE").putExtra(PKG + "extra.FILENAME", "test_cache.dat"), 0, 1);
        AppLauncher.runServices();
        assertHeard("DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED");
        assertTrue(fresh.getItem(TRACK).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getType(TRACK));
        assertEquals(path, fresh.getValue(TRACK));
    }

    @Test
    public void cancelStopsARunningDownloadAndALaterOneCompletes() throws Exception {
        List<String> downloader = new ArrayList<>();
        listen("FileDownloader", downloader, "CANCELLED");
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Frees the port so the slow server can bind it.
        server.close();
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", TestServer.PORT), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 16384 bytes but sends 8192, then waits until the test releases it or 5
            // seconds pass. This holds the download mid-body.
            exchange.sendResponseHeaders(200, 2 * 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                started.countDown();
                cancelled.await(5, TimeUnit.SECONDS);
                out.write(new byte[8192]);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        slow.start();
        // Replaces server, so both the close below and tearDown stop the slow server.
        server = () -> slow.stop(0);
        String uri = "http://localhost:8765/slow.mp3";
        app.startService(new Intent(PKG + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", uri));
        deliver(); // the cache service starts FileDownloader
        deliver(); // whose worker fetches the file
        // Waits until the first chunk has gone out, so the cancel hits a download that is in
        // progress.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        service().cancelDownload(uri);
        // The cancel is itself a started intent, delivered here.
        deliver();
        // Releases the server handler so it finishes its response.
        cancelled.countDown();
        for (int i = 0; i < 100 && downloader.size() < 2; i++) { // the cancel's, then the worker's
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Puts the normal server back for a later download that must complete.
        server.close();
        server = new TestServer();
        send("DOWNLOAD", TRACK, false);
        // The cancelled uri stays CANCELLED with no file, while the new download completes.
        assertEquals(CacheItem.CacheState.CANCELLED, service().getType(uri));
        assertFalse(cachedFile(uri).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service().getType(TRACK));
        assertTrue(cachedFile(TRACK).exists());
    }
}
