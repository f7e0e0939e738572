/*
 * Plays the Android host in tests. One AudioCacheService is created and bound callers get its
 * binder. run() feeds started intents to services and waits on AsyncTasks until nothing new
 * happens.
 */
package com.syratix.adiya.one;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part, which Robolectric only records: hands each started intent to its service and
 * connects bindings to the one AudioCacheService.
 */
final class Host implements AutoCloseable {

    final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService cache = controller.get();

    Host() {
        // bindService on the AudioCacheService component yields this instance's binder, so bound
        // code and host.cache share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs the started services and what they start in turn, until nothing is left to do. */
    @SuppressWarnings("unchecked")
    Host run() throws Exception {
        // Any intent found resets quiet to 0, so run ends only after five rounds in a row start
        // nothing.
        for (int quiet = 0; quiet < 5; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each started intent must name its component, and that component's class picks the
            // handling.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; quiet = 0) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioCacheService.class) {
                    // Robolectric records a binding's intent too; binding starts no command.
                    if (intent.getAction() != null) cache.onStartCommand(intent, 0, 0);
                } else {
                    // Any other service, such as FileDownloader, gets a fresh IntentService
                    // instance that handles this one intent and is then destroyed.
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Lets AsyncTasks (file deletes, tag reads) finish and post their results.
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            while (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) Thread.sleep(5);
            // The pause lets results posted by finished tasks reach the main looper for the next
            // round.
            Thread.sleep(20);
        }
        // Returning this lets callers chain, as in host.run().cache.
        return this;
    }

    /** Stops the service, so that its receivers leave the shared LocalBroadcastManager. */
    @Override
    public void close() {
        controller.destroy();
    }
}
