/*
 * Runs on the worker thread in the foreground. It looks up the registered map with
 * AudioCacheService.getCache, writes it with writeTo and broadcasts the outcome.
 */
package com.MiraLor.latestpunjabi.song2020;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to the app-private file of that name: SAVED, or
 * ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends CacheTaskService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    void handle(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // The outcome stays ERROR when no map is registered, in which case the file is never
        // opened. It also stays ERROR when opening or writing throws.
        String outcome = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
                outcome = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        send(result(request, outcome));
    }
}
