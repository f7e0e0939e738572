package com.syratix.adiya.one;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map from its app-private file, registers it with AudioCacheService and
 * broadcasts the result with the file name and the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.syratix.adiya.one.extra.FILENAME";
    private static final String BROADCAST = "com.syratix.adiya.one.AudioCacheLoader.broadcast.";
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            if (filename == null || filename.length() == 0 || AudioCacheService.isNotFound(this, filename)) {
                throw new FileNotFoundException(filename);
            }
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(this, BROADCAST + result, intent);
    }

    /**
     * Send a worker's result as a local broadcast carrying the request's extras.
     */
    static void broadcast(android.content.Context context, String action, Intent request) {
        Intent notifyIntent = new Intent(action);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
    }
}
