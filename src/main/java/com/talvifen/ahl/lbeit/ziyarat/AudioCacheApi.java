/*
 * Declares what a bound client may do with the audio cache: change an entry's progress, status or
 * pin, start or delete downloads, and look up entries, paths and display names by key.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may call.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap passes the entry's key, its source URI, as fileName.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }

    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheItem.CacheStatus status);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setPinned(String key, boolean pinned);

    boolean download(String fromUri, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    boolean delete(String fileName);

    String getCacheDirectory();

    CacheItem getCacheItem(String fileName);

    boolean containsItem(String fileName);

    boolean isCached(String key);

    String getFilePath(String key);

    String getDisplayName(String key);
}
