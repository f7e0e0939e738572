/*
 * Test receiver that records, in arrival order, every local broadcast matching its actions.
 * actions() and last() deliver pending broadcasts before reading the list; tests clear received
 * themselves.
 */
package com.syratix.adiya.one;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in order. */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter with CATEGORY_DEFAULT still matches intents that have no category, and also
        // those that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Delivers what is queued, then the actions received, each without its common prefix. */
    List<String> actions() {
        // LocalBroadcastManager delivers sendBroadcast calls through the main looper, so idling it
        // flushes pending ones first.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        // Keeps the text after the last dot, so an action ending in .DOWNLOADED yields DOWNLOADED.
        for (Intent intent : received) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    Intent last(String action) {
        actions();
        // Searches newest first and requires the dot, so a name is matched whole; returns null
        // when none arrived.
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().endsWith("." + action)) return received.get(i);
        return null;
    }
}
