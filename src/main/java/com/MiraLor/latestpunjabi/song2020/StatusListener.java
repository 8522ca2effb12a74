/*
 * AudioCacheMap's setters call it with the item's status, on the setter's thread while the map's
 * lock is held.
 */
package com.MiraLor.latestpunjabi.song2020;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
