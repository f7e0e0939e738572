/*
 * A mutable record whose defaults describe an untracked entry: an empty path, not cached, READY
 * and zero progress. AudioCacheMap changes its fields in place.
 */
package com.syratix.adiya.one;

/**
 * One entry of an audio cache map: where its file lies, whether it is cached, its status and its
 * download progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * @return A new untracked item, not cached and READY
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
