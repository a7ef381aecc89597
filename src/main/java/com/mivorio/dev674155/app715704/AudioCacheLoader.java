/*
 * Each intent runs on the IntentService worker thread, one at a time, and the outcome reaches
 * callers only by broadcast with the DEFAULT category, carrying the same file name so a receiver
 * can match it to its request.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the AudioCacheMap from the file named in each intent and broadcasts LOADED with it, or
 * ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.FILENAME");
        // Stays null unless the file is read or found missing, and null selects the ERROR action;
        // a null file name therefore also ends as ERROR.
        AudioCacheMap cache = null;
        if (fileName != null) {
            try (FileInputStream fileIn = openFileInput(fileName);
                 ObjectInputStream in = new ObjectInputStream(fileIn)) {
                cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.mivorio.dev674155.app715704.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev674155.app715704.extra.FILENAME", fileName);
        done.putExtra("com.mivorio.dev674155.app715704.extra.AUDIO_CACHE", cache);
        sendBroadcast(done);
    }
}
