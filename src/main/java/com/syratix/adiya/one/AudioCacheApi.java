/*
 * Lists what a bound client can ask the audio cache to do: start downloads, delete entries, query
 * items by key, and update an item's progress, status or flag.
 */
package com.syratix.adiya.one;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache.
 */
public interface AudioCacheApi {
    boolean startDownload(String fromPath);

    boolean download(String fromUri, boolean lastResort, boolean autoplay, PendingIntent onDownloadSuccess);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    void setItemProgress(String url, int progress);

    void setItemStatus(String url, CacheItem.Status status);

    void setItemFlag(String url, boolean flag);
}
