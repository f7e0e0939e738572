/*
 * Tests Audio271761_PlaylistManager as an IntentService run one intent at a time. Each result is
 * checked through the broadcasts it sends and the STATUS extra of the last one. The current
 * playlist is static and shared with AudioService, so setUp clears it and each test sets what it
 * needs. Files written by SAVE are read back by later loads within the same test.
 */
package com.syratix.adiya.one;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * P prefixes the manager's actions and broadcasts, and X prefixes its extra keys.
     */
    private static final String P = "com.syratix.adiya.one.Audio271761.PlaylistManager.";
    private static final String X = "com.syratix.adiya.one.PlaylistManager.extra.";
    private final ContextWrapper app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        broadcasts = new Broadcasts(app, P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
                P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED", P + "broadcast.ERROR");
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent action(String name) {
        return new Intent(P + "action." + name, null, RuntimeEnvironment.getApplication(), Audio271761_PlaylistManager.class);
    }

    /**
     * Returns the received action names plus the STATUS of the last one, e.g.
     * [PLAYLIST_NOT_LOADED] NOT_FOUND; a success without a STATUS extra shows null.
     */
    private String handle(Intent intent) {
        broadcasts.received.clear();
        Robolectric.buildIntentService(Audio271761_PlaylistManager.class, intent).create().handleIntent().destroy();
        Intent last = broadcasts.received.isEmpty() ? null : broadcasts.received.get(broadcasts.received.size() - 1);
        return broadcasts.actions() + " " + (last == null ? null : last.getStringExtra(X + "STATUS"));
    }

    /**
     * Every field gets a distinct value, so the save-and-load round trip can compare each one.
     */
    private static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder("list", "My list");
        builder.colorLab = 7;
        builder.tabOrder = 2;
        builder.trackType = "audio";
        return builder.addTracks(new String[] {"http://example.com/1.mp3", "http://example.com/2.mp3"},
                new String[] {"One", "Two"}, new String[] {"First", "Second"}, new String[] {"audio", "audio"}).build();
    }

    @Test
    public void savesThenLoadsThePlaylist() {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("[PLAYLIST_SAVED] null", handle(action("SAVE").putExtra(X + "FILENAME", "list.dat")));
        // Clearing the current playlist makes sure the loaded one comes from the file.
        Audio271761_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("[PLAYLIST_LOADED] null", handle(Audio271761_PlaylistManager.createLoadIntent(app, "list.dat")));

        Playlist loaded = Audio271761_PlaylistManager.getCurrentPlaylist();
        assertEquals("list", broadcasts.last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("My list", 7, 2, "audio", 2, "Two", "Second", "http://example.com/2.mp3"), Arrays.asList(loaded.title,
                loaded.colorLab, loaded.tabOrder, loaded.trackType, loaded.tracks.size(), loaded.tracks.get(1).title,
                loaded.tracks.get(1).description, loaded.tracks.get(1).file));
        // Loading also hands the same playlist object to AudioService and records FRESH as the
        // manager's status.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistManagerStatus.FRESH, Audio271761_PlaylistManager.getStatus(app));
    }

    @Test
    public void reportsWhyAPlaylistWasNotLoaded() throws Exception {
        // A missing file is reported as NOT_FOUND, not as an error.
        assertEquals("[PLAYLIST_NOT_LOADED] NOT_FOUND", handle(Audio271761_PlaylistManager.createLoadIntent(app, "none.dat")));

        Audio271761_PlaylistManager.setCurrentPlaylist(playlist());
        handle(action("SAVE").putExtra(X + "FILENAME", "old.dat"));
        // Sleeping 5 ms makes old.dat older than the 1 ms maximum age, so the load reports STALE.
        Thread.sleep(5);
        assertEquals("[PLAYLIST_NOT_LOADED] STALE", handle(action("LOAD").putExtra(X + "FILENAME", "old.dat").putExtra(X + "MAX_AGE_MILLISECS", 1L)));

        // An empty file cannot be loaded and gives ERROR_LOADING with PLAYLIST_NOT_LOADED, while
        // an empty filename sends a plain ERROR.
        app.openFileOutput("broken.dat", Context.MODE_PRIVATE).close();
        assertEquals("[PLAYLIST_NOT_LOADED] ERROR_LOADING", handle(Audio271761_PlaylistManager.createLoadIntent(app, "broken.dat")));
        assertEquals("[ERROR] ERROR_LOADING", handle(Audio271761_PlaylistManager.createLoadIntent(app, "")));
        // No failure leaves the status stuck in a loading or expanding state.
        assertFalse(Audio271761_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandsTheCurrentPlaylistFromResourcesAndSavesIt() {
        Intent expand = action("EXPAND").putExtra(X + "FILES_RES_ID", R.array.audio_271761_files)
                .putExtra(X + "TITLES_RES_ID", R.array.audio_271761_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.audio_271761_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.audio_271761_track_types)
                .putExtra(X + "FILENAME", "expanded.dat").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // Expanding needs a current playlist; without one it fails.
        assertEquals("[ERROR] ERROR_EXPANDING", handle(expand));

        // With an empty playlist present, the resource arrays supply its three tracks, and
        // SAVE_AFTER_EXPANDING saves to expanded.dat right after.
        Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("app", "App").build());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] null", handle(expand));

        Playlist expanded = Audio271761_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        // Expanding keeps the playlist's id and hands the result to AudioService.
        assertEquals("app", expanded.id);
        assertSame(expanded, AudioService.playlist);
        assertTrue(app.getFileStreamPath("expanded.dat").exists());
    }

    @Test
    public void savingWithoutAPlaylistOrAFilenameFails() {
        // Saving fails without a current playlist, and again without a FILENAME extra.
        assertEquals("[ERROR] ERROR_SAVING", handle(action("SAVE").putExtra(X + "FILENAME", "none.dat")));
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("[ERROR] ERROR_SAVING", handle(action("SAVE")));
    }

    @Test
    public void cancelEndsALoad() {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist());
        handle(action("SAVE").putExtra(X + "FILENAME", "list.dat"));
        Intent load = Audio271761_PlaylistManager.createLoadIntent(app, "list.dat");
        broadcasts.received.clear();

        Audio271761_PlaylistManager service = Robolectric.buildIntentService(Audio271761_PlaylistManager.class, load).create().get();
        // The CANCEL arrives through onStartCommand before the load is handled, and the load then
        // ends as an ERROR with CANCELLED_LOADING.
        service.onStartCommand(action("CANCEL"), 0, 1);
        service.onHandleIntent(load);

        assertEquals("CANCELLED_LOADING", broadcasts.last("ERROR").getStringExtra(X + "STATUS"));
    }
}
