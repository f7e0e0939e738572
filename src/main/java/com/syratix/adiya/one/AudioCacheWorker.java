/*
 * Subclasses handle requests one at a time in onHandleIntent on IntentService's worker thread.
 * They read cancelled after their work to decide whether to report CANCELLED.
 */
package com.syratix.adiya.one;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache's worker services share: a cancel flag that stopping the service sets while a
 * request runs, and results sent as local broadcasts carrying the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    protected volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    void broadcast(String action, Intent request) {
        Intent notifyIntent = new Intent(action);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which file or key the result belongs
        // to.
        notifyIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
    }
}
