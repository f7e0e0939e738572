/*
 * Runs on a worker thread and turns each request into one broadcast: LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR. A null or empty file name, or one that AudioCacheService reports as not
 * found, is treated as a missing file.
 */
package com.syratix.adiya.one;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map from its app-private file, registers it with AudioCacheService and
 * broadcasts the result with the file name and the request's extras.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    static final String EXTRA_FILENAME = "com.syratix.adiya.one.extra.FILENAME";
    private static final String BROADCAST = "com.syratix.adiya.one.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
            // A cancelled load is read in full but never registered.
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
        broadcast(BROADCAST + result, intent);
    }
}
