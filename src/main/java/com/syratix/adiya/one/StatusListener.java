/*
 * Callback taking a cache item's key together with its new CacheItem.Status.
 */
package com.syratix.adiya.one;

/**
 * Told when a cache item's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
