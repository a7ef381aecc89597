package com.mivorio.dev674155.app715704;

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
 * The ringtone job, started by the intent a page's track menu builds (Audio233690.setSound: the
 * item, the playlist's folder and the type; every page has those menu items switched off).
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev674155.app715704.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private MediaProvider media;
    private AutoCloseable server;

    /** The device's media store, which Robolectric lacks: each entry is a file. */
    public static class MediaProvider extends ContentProvider {
        final Map<Long, File> entries = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = entries.size() + 1;
            entries.put(id, new File(getContext().getCacheDir(), "media" + id));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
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
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        server = new TestServer();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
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

    private void setAsRingtone(AudioItem item) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        AppLauncher.runServices();
    }

    @Test
    public void aBundledToneBecomesTheRingtone() throws Exception {
        setAsRingtone(new AudioItem("tone1.mp3", "Tone 1", "A short bundled tone", null, null, null, AudioItem.Source.ASSET));
        assertEquals(List.of("RINGTONE_SET"), heard);
        assertEquals(1, media.entries.size());
        assertArrayEquals(app.getAssets().open("audio/tone1.mp3").readAllBytes(), Files.readAllBytes(media.entries.get(1L).toPath()));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aFailedCopyLeavesNoMediaEntry() throws Exception {
        setAsRingtone(new AudioItem("http://localhost:8765/gone.mp3", "Gone", null, null, null, null, AudioItem.Source.REMOTE));
        assertEquals(List.of("ERROR"), heard);
        assertTrue(media.entries.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
