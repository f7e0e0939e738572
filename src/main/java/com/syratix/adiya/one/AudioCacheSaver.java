/*
 * Writes the cache map that AudioCacheService holds for the requested file name, on a worker
 * thread, and broadcasts SAVED, CANCELLED or ERROR. The file name comes in the loader's filename
 * extra. AudioCacheUpdater also calls enterForeground from its onCreate.
 */
package com.syratix.adiya.one;

import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache map registered for a file name to that app-private file. It is started as a
 * foreground service, so it enters the foreground on the audio cache channel.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    private static final String BROADCAST = "com.syratix.adiya.one.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Enter the foreground, as a service started with startForegroundService must.
     */
    static void enterForeground(Service service) {
        // The notification id is a resource id, and the notification uses the channel whose id is
        // audio_cache.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, once per service instance, before any request is handled.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR remains when no map is registered under the name or when the save throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                // A cancel does not undo the write: the file is already saved when CANCELLED is
                // reported.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(BROADCAST + result, intent);
    }
}
