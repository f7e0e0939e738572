/*
 * Handles SET_DOWNLOADED requests on a worker thread. It records the key as downloaded at the
 * given path, writes the map back to its file and broadcasts SAVED, CANCELLED or ERROR. The map
 * comes from AudioCacheService when one is registered there, else from the file, else starts
 * empty.
 */
package com.syratix.adiya.one;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the map of another cache file than the current one, and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    private static final String ACTION_SET_DOWNLOADED = "com.syratix.adiya.one.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.syratix.adiya.one.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.syratix.adiya.one.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syratix.adiya.one.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A registered map is changed in place, so the service's copy in memory is updated as
            // well as the file.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, which the save below creates.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.syratix.adiya.one.extra.PATH"));
            // Path, flag and status are all set before the save, so the file holds all three.
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        broadcast(BROADCAST + result, intent);
    }
}
