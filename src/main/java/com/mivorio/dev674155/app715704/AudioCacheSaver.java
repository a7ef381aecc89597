/*
 * Each intent runs on the IntentService worker thread, one at a time; receivers learn the outcome
 * only from the broadcast action's suffix and match it by the FILENAME extra, which is echoed even
 * when null.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap of each intent to its file in the app's files directory and
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev674155.app715704.extra.AUDIO_CACHE");
        // Becomes SAVED only after writeObject returns; a missing file name or cache, or an
        // IOException, keeps ERROR.
        String result = "ERROR";
        if (fileName != null && cache != null) {
            // MODE_PRIVATE overwrites any earlier file of that name, and only the raw HashMap is
            // written, the type AudioCacheLoader casts back.
            try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
                out.writeObject(cache.items);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.mivorio.dev674155.app715704.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev674155.app715704.extra.FILENAME", fileName);
        sendBroadcast(done);
    }
}
