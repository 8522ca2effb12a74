/*
 * Runs on CacheTaskService's worker thread, outside the foreground. It opens the named private
 * file, parses it with AudioCacheMap.readFrom at the service's maximum size, and registers the
 * result with AudioCacheService.putCache. It then broadcasts the outcome through result and send.
 */
package com.MiraLor.latestpunjabi.song2020;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file named by EXTRA_FILENAME into a new map and registers it under that
 * name: LOADED, FILE_NOT_FOUND, or ERROR when the file cannot be read. Every result carries the
 * request's EXTRA_FILENAME and MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends CacheTaskService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    void handle(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String outcome;
        try (InputStream in = openFileInput(fileName)) {
            // Registration follows a complete parse, so a malformed file never replaces a
            // registered map with a partly read one.
            AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(in, AudioCacheService.getMaxCacheSize()));
            outcome = "LOADED";
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            outcome = "ERROR";
        }
        send(result(request, outcome));
    }
}
