/*
 * Holds one key's state. AudioCacheMap writes the package-private fields and clients read them
 * through the getters, so outside the package an item is read-only.
 */
package com.MiraLor.latestpunjabi.song2020;

/**
 * What an AudioCacheMap keeps for one key: the name of its file in the map's directory, its
 * status, its download progress in percent and whether its file is cached.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String fileName = "";
    Status status = Status.READY;
    /**
     * A percent, but no range is enforced here.
     */
    int progress;
    boolean cached;

    /**
     * The item for a key that is not held: no file, READY, not cached.
     */
    public static CacheItem empty() {
        // A new instance on each call, so a caller that changes it affects no other caller.
        return new CacheItem();
    }

    public String getFileName() {
        return fileName;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isCached() {
        return cached;
    }
}
