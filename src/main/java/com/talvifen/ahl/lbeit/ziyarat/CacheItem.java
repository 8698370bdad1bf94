/*
 * Holds one cache entry's mutable state; AudioCacheMap reads and writes these fields inside its
 * synchronized blocks.
 */
package com.talvifen.ahl.lbeit.ziyarat;

/**
 * One entry of the audio cache, keyed by its source URI: where its file is kept, whether it is
 * pinned against eviction, and how far its download has come.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public boolean pinned;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * A fresh item stands for "no such item": no file, not pinned, READY.
     */
    public static CacheItem empty() {
        // A new object each call, so a caller changing it affects no one else.
        return new CacheItem();
    }
}
