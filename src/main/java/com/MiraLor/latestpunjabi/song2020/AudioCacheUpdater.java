/*
 * Runs on the worker thread in the foreground. It takes the map for EXTRA_AUDIO_CACHE_FILENAME
 * from AudioCacheService.getCache or else from read, then sets KEY's file name and cached flag in
 * it. It writes that map back to the private file and broadcasts the outcome. A registered map is
 * changed in place, so anyone holding it sees the download too.
 */
package com.MiraLor.latestpunjabi.song2020;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file it was started for, which is no longer current:
 * KEY is marked cached with the file at PATH in that file's map (the registered one, else the one
 * in the file, else a new one) and the file is saved. SAVED, or ERROR when it cannot be read or
 * written; each result carries the request's extras.
 */
public class AudioCacheUpdater extends CacheTaskService {

    private static final String EXTRA_KEY = "com.MiraLor.latestpunjabi.song2020.extra.KEY";
    private static final String EXTRA_PATH = "com.MiraLor.latestpunjabi.song2020.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    void handle(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String outcome = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
                map = read(fileName);
            // Only the file's name is kept, because AudioCacheMap joins item names with its own
            // directory. EXTRA_PATH must be present: new File(null) throws NullPointerException,
            // which is not caught here.
            map.setFileName(key, new File(request.getStringExtra(EXTRA_PATH)).getName());
            // setCached reports to the map's status listener if it has one; a map returned by read
            // has none.
            map.setCached(key, true);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            outcome = "SAVED";
        } catch (IOException | JSONException e) {
        }
        send(result(request, outcome));
    }

    private AudioCacheMap read(String fileName) throws IOException, JSONException {
        try (InputStream in = openFileInput(fileName)) {
            return AudioCacheMap.readFrom(in, AudioCacheService.getMaxCacheSize());
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        }
    }
}
