/*
 * Lets a client change one item of the current cache by its key: its status, its cached flag, its
 * download percent, or the percent and status together.
 */
package com.MiraLor.latestpunjabi.song2020;

/**
 * The item setters that AudioCacheService offers its clients.
 */
public interface AudioCacheApi {
    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int percent);

    void setItemStatusWithProgress(String key, int percent, CacheItem.Status status);
}
