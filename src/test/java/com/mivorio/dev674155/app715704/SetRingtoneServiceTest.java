/*
 * Checks the ringtone job end to end under Robolectric. setUp marks external storage mounted,
 * registers MediaProvider under the "media" authority, starts the local track server and records
 * the suffixes of the service's two result broadcasts. setAsRingtone opens the page, can close the
 * server so that the copy fails, calls the page's setSound by reflection and runs the queued
 * services. The tests then compare the broadcasts heard, the provider's entries and the default
 * ringtone URI.
 */
package com.mivorio.dev674155.app715704;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ringtone job, started from the home list by the page's own setSound (the step of its track
 * menu's ringtone entry, which every page has switched off): a tone is copied, a failed copy leaves nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Both result actions are this prefix plus a suffix, and the receiver strips the prefix off.
     */
    private static final String PREFIX = "com.mivorio.dev674155.app715704.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Suffixes in arrival order; each test expects exactly one, "RINGTONE_SET" or "ERROR".
     */
    private final List<String> heard = new ArrayList<>();
    private MediaProvider media;
    private AutoCloseable server;

    /** The device's media store, which Robolectric lacks: each entry is a file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keyed by the id that insert hands out; the tests read entry 1L for the copied bytes.
         */
        final Map<Long, File> entries = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids are the map size plus one, so the first insert into an empty provider gets 1,
            // the id the tests expect in the ringtone URI.
            long id = entries.size() + 1;
            // Only the path is recorded here; the bytes arrive when the service writes through
            // openFile.
            entries.put(id, new File(getContext().getCacheDir(), "media" + id));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns the row count removed, 0 or 1; an empty map after a failed copy means any
            // entry inserted was deleted again.
            return entries.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(entries.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // "media" is the authority of MediaStore's content URIs, so the service's inserts and file
        // opens land in this map.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        server = new TestServer();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if each of its categories is in the filter, so adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Opens Audio233690 from the home list and sets its track at that index as the ringtone, as its track menu does. */
    private void setAsRingtone(int index, boolean hostDown) throws Exception {
        // The page loads its feed while the server is still up; closing it only afterwards makes
        // just the track copy fail.
        Activity page = AppLauncher.open("Audio233690").get();
        if (hostDown) {
            server.close();
        }
        // setSound is declared on Audio233690 and opened with setAccessible; its second argument
        // selects the ringtone type.
        Method setSound = Audio233690.class.getDeclaredMethod("setSound", int.class, int.class);
        setSound.setAccessible(true);
        setSound.invoke(page, index, RingtoneManager.TYPE_RINGTONE);
        // Runs the service that setSound started; the broadcasts reach the receiver during this
        // call.
        AppLauncher.runServices();
    }

    @Test
    public void aBundledToneBecomesTheRingtone() throws Exception {
        setAsRingtone(0, false);
        assertEquals(List.of("RINGTONE_SET"), heard);
        assertEquals(1, media.entries.size());
        // The single entry, id 1, must hold exactly the bytes of the bundled asset.
        assertArrayEquals(app.getAssets().open("audio/tone1.mp3").readAllBytes(), Files.readAllBytes(media.entries.get(1L).toPath()));
        // The default ringtone is the external audio URI with the id 1 that insert returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aFailedCopyLeavesNoMediaEntry() throws Exception {
        // Track 3 with the server closed, so its copy fails.
        setAsRingtone(3, true);
        assertEquals(List.of("ERROR"), heard);
        assertTrue(media.entries.isEmpty());
        // A failed copy leaves the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
