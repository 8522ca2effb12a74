/*
 * Subclasses implement handle and build their outcomes with result and send. onStartCommand
 * records each request in queued on the main thread before IntentService hands it to the worker
 * thread. onHandleIntent takes the request out again and runs handle. onDestroy reports whatever
 * is still queued as CANCELLED and sets destroyed for a handle that is still running.
 */
package com.MiraLor.latestpunjabi.song2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles its requests one after another on a worker thread and stops itself when idle. Each
 * outcome goes out as a local broadcast "com.MiraLor.latestpunjabi.song2020." + name +
 * ".broadcast." + outcome that carries the request's extras; requests still waiting when the
 * service is destroyed end in CANCELLED. One started with startForegroundService goes into the
 * foreground at each start, on the channel that AudioCacheService creates.
 */
abstract class CacheTaskService extends IntentService {

    private final String broadcastPrefix;
    private final boolean foreground;
    /**
     * Shared between the main thread, which adds and drains it, and the worker thread, which
     * removes from it. synchronizedList makes each single call atomic.
     */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Volatile so the worker thread sees a destroy set on the main thread; FileDownloader checks
     * it between reads.
     */
    volatile boolean destroyed;

    CacheTaskService(String name, boolean foreground) {
        super(name);
        broadcastPrefix = "com.MiraLor.latestpunjabi.song2020." + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground)
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // A request that onDestroy already reported as CANCELLED is gone from the list and is
        // skipped here, so it never gets two outcomes.
        if (queued.remove(intent))
            handle(intent);
    }

    /**
     * Runs on the worker thread and sends the request's outcome.
     */
    abstract void handle(Intent request);

    final Intent result(Intent request, String outcome) {
        // Example: name FileDownloader with outcome PROGRESS gives the action
        // "com.MiraLor.latestpunjabi.song2020.FileDownloader.broadcast.PROGRESS".
        Intent result = new Intent(broadcastPrefix + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    final void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Iterating a synchronizedList needs its lock held. Clearing under the same lock keeps the
        // worker thread from removing an entry in between.
        synchronized (queued) {
            for (Intent intent : queued)
                send(result(intent, "CANCELLED"));
            queued.clear();
        }
        super.onDestroy();
    }
}
