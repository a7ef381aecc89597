/*
 * Handles one intent per call on the IntentService worker. It reads the track, its asset folder
 * and the RingtoneManager type from PREFIX-named extras, then inserts a MediaStore audio row
 * flagged for that type. It copies the track's bytes into that row and makes it the type's default
 * sound. A broadcast goes out in every case: PREFIX plus RINGTONE_SET on success, or PREFIX plus
 * ERROR when any step throws, after any inserted row is deleted.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writes a track (an asset of the given folder, or a remote file) to the shared audio storage and
 * makes it the default sound of a RingtoneManager type; broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and both broadcast actions start with this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev674155.app715704.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone. Any type other than ringtone or notification is
        // treated as alarm, both for the directory and for the flag column below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        Uri uri = null;
        try {
            // The last path segment of the track's uri serves as the display name, as the fallback
            // title and, before API 29, as the file name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // The MIME type is looked up from the uri's file extension. When the map knows none,
            // audio/mpeg is used.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                    : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                    : MediaStore.Audio.AudioColumns.IS_ALARM, true);
            // From API 29 the MediaStore places the file by RELATIVE_PATH. Older versions take an
            // absolute DATA path in the public directory, which is created first.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }
            // The row must exist before its output stream can be opened. uri is kept so the catch
            // can delete the row if a later step fails.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Assets are opened as folder/uri, or as the bare uri when folder is null or empty.
            // Other items are fetched from their URL.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after try-with-resources has closed both streams, so the default is set on
            // a finished copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        }
        catch (Exception e) {
            // the track, the storage or the settings permission failed: the page hears ERROR
            if (uri != null) {
                // Removes the row inserted above, so a failed copy or setting leaves no
                // half-written entry.
                getContentResolver().delete(uri, null, null);
            }
        }
        // setPackage limits delivery to this app's receivers. CATEGORY_DEFAULT lets filters that
        // add that category match.
        sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
