/*
 * Starts the service through ServiceHost and queues one ACTION_DOWNLOAD per URL. It polls until
 * every URL's item is DOWNLOADED, ERROR or CANCELLED, then queues ACTION_SAVE_CACHE and waits for
 * BROADCAST_SAVED before printing. Statuses and paths are read from the service, and the printed
 * lines come from the intents in host.broadcasts.
 */
package com.MiraLor.latestpunjabi.song2020;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService in its host, Robolectric, on the URLs given in -Durls
 * (comma separated), makes the cache file "example" current, downloads each URL, saves the cache
 * and prints every local broadcast heard and each item's status and path. Left out of the plain
 * test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

    @Test
    public void run() {
        String urls = System.getProperty("urls");
        assertNotNull("give the URLs to fetch: -Durls=http://127.0.0.1:8000/a.mp3,...", urls);
        ServiceHost host = new ServiceHost();
        AudioCacheService service = host.start();
        service.setCurrentFile("example", false);
        for (String url : urls.split(","))
            host.run(host.intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        host.await(() -> {
            for (String url : urls.split(",")) {
                CacheItem.Status status = service.getItem(url).getStatus();
                // Any other status, such as QUEUED or DOWNLOADING, keeps the wait going, so a URL
                // that never reaches a final status keeps the run waiting.
                if (status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.ERROR && status != CacheItem.Status.CANCELLED)
                    return false;
            }
            return true;
        });
        host.run(host.intent(AudioCacheService.ACTION_SAVE_CACHE));
        host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED);

        for (Intent intent : host.broadcasts) {
            // Keeps only the part after the last dot, so an action ending in ".broadcast.SAVED"
            // prints as "SAVED". Extra names are shortened the same way.
            StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            Bundle extras = intent.getExtras();
            for (String name : extras.keySet())
                line.append(' ').append(name.substring(name.lastIndexOf('.') + 1)).append('=').append(extras.get(name));
            System.out.println(line);
        }
        for (String url : urls.split(","))
            System.out.println(url + ": " + service.getItem(url).getStatus() + " " + service.getItemPath(url));
        host.stop();
    }
}
