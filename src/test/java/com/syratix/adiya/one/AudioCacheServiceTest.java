/*
 * Exercises AudioCacheService through a Host, which delivers started intents to one service
 * instance and runs what it starts, while a Broadcasts receiver records the cache broadcasts. Each
 * test binds the cache to a map file with setCurrentFile, downloads from the TestServer and runs
 * the host. It then checks per-file statuses, saved and reloaded map files, deletion, merging and
 * the foreground state. tearDown destroys the service so its receivers leave the shared
 * LocalBroadcastManager.
 */
package com.syratix.adiya.one;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String B = "com.syratix.adiya.one.AudioCache.broadcast.";
    private static final String FILE = "com.syratix.adiya.one.extra.FILE";
    private final Context app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private Broadcasts broadcasts;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        broadcasts = new Broadcasts(app, B + "STATUS_CHANGE", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "DELETED",
                B + "ERROR", B + "SAVED", B + "LOADED");
        host = new Host();
    }

    @After
    public void tearDown() {
        server.close();
        host.close();
    }

    /**
     * actions() first delivers queued broadcasts; then the STATUS extras of that file's
     * STATUS_CHANGE intents are collected in order, e.g. QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String url) {
        broadcasts.actions();
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received)
            if (url.equals(intent.getStringExtra(FILE)) && intent.getAction().endsWith("STATUS_CHANGE"))
                statuses.add(intent.getStringExtra("com.syratix.adiya.one.extra.STATUS"));
        return statuses;
    }

    /**
     * startService only records this explicit intent; host.run() hands it to the service.
     */
    private Intent action(String name) {
        return new Intent("com.syratix.adiya.one.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    @Test
    public void cachesTwoItemsSavesTheMapThenFindsThemInTheCache() throws Exception {
        String a = server.url("/big/a.mp3"), b = server.url("/b.mp3");
        // Later checks read two.dat from disk, so the map is bound to it before any download
        // starts.
        host.cache.setCurrentFile("two.dat", false);
        app.startService(action("DOWNLOAD").putExtra(FileDownloader.EXTRA_FROM_URI, a));
        host.run();
        assertTrue(host.cache.startDownload(b));
        // With b still queued, the service holds a foreground notification.
        assertTrue(shadowOf(host.cache).getLastForegroundNotification() != null && !shadowOf(host.cache).isForegroundStopped());
        host.run();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(b));
        // The length shows the whole 5,000,000-byte body reached a's cached path.
        assertEquals(5_000_000, new File(host.cache.getItemPath(a)).length());
        assertTrue(host.cache.getItemPath(b).startsWith(host.cache.cacheMap.getDirectory()));
        // After both downloads finish, the foreground ends and the map is saved to two.dat, as the
        // reload from disk confirms.
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals("two.dat", broadcasts.last("SAVED").getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
        assertTrue(AudioCacheMap.load(app, "two.dat").isCached(b));

        // Asking again for a cached URL returns true, but only broadcasts ALREADY_IN_CACHE with
        // the existing path.
        assertTrue(host.cache.startDownload(a));
        assertEquals(host.cache.getItemPath(a), broadcasts.last("ALREADY_IN_CACHE").getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // With no active network, a new download is refused and the foreground is never entered.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.cache.startDownload(server.url("/c.mp3")));
        assertTrue("no download started, so none holds the foreground", shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedFileOrReportsWhyNot() throws Exception {
        String a = server.url("/a.mp3");
        host.cache.setCurrentFile("delete.dat", false);
        host.cache.startDownload(a);
        String path = host.run().cache.getItemPath(a);

        // Deleting removes the file and the cached mark, but keeps the item tracked at READY.
        app.startService(action("DELETE").putExtra(FileDownloader.EXTRA_FROM_URI, a));
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(host.cache.isCached(a));
        assertEquals(CacheItem.Status.READY, host.cache.getItem(a).status);
        assertEquals(path, broadcasts.last("DELETED").getStringExtra(FileDownloader.EXTRA_TO_PATH));

        // File.delete fails on a non-empty directory, so pointing a's path at this folder makes
        // the next delete fail.
        File folder = new File(app.getCacheDir(), "not-empty");
        new File(folder, "inside").mkdirs();
        host.cache.setItemFlag(a, true);
        host.cache.cacheMap.setPath(a, folder.getPath());
        // deleteItem accepts the request with true; the failure arrives later as an ERROR
        // broadcast, and a stays cached.
        assertTrue(host.cache.deleteItem(a));
        host.run();
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                broadcasts.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertTrue(host.cache.isCached(a));
    }

    @Test
    public void keepsTheMapInItsFileForANewServiceInstance() throws Exception {
        String a = server.url("/a.mp3");
        host.cache.setCurrentFile("keep.dat", false);
        host.cache.startDownload(a);
        // ONLY_IF_CHANGED still saves here, because the download changed the map.
        app.startService(action("SAVE_CACHE").putExtra("com.syratix.adiya.one.extra.ONLY_IF_CHANGED", true));
        host.run();
        assertEquals("keep.dat", broadcasts.last("SAVED").getStringExtra(AudioCacheLoader.EXTRA_FILENAME));

        host.close();
        // Dropping the statically held map makes the new service read keep.dat from its file.
        AudioCacheService.putCacheMap("keep.dat", null);
        host = new Host();
        host.cache.setCurrentFile("keep.dat", false);
        host.run();
        assertEquals("keep.dat", broadcasts.last("LOADED").getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
        assertTrue(host.cache.isCached(a));

        broadcasts.received.clear();
        app.startService(action("LOAD_CACHE").putExtra(AudioCacheLoader.EXTRA_FILENAME, "missing.dat"));
        host.run();
        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
    }

    @Test
    public void foldsARetiredCacheFileIntoTheCurrentOne() throws Exception {
        String old = server.url("/old.mp3"), current = server.url("/current.mp3");
        host.cache.setCurrentFile("retired.dat", false);
        host.cache.startDownload(old);
        app.startService(action("SAVE_CACHE"));
        host.run();
        host.cache.setCurrentFile("current.dat", false);
        host.cache.startDownload(current);
        host.run();
        // Dropping retired.dat in the same way makes the merge load it from disk.
        AudioCacheService.putCacheMap("retired.dat", null);

        // AudioCacheLoader runs as its own started service, which Host.run builds as an
        // IntentService.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheLoader.EXTRA_FILENAME, "retired.dat")
                .putExtra("com.syratix.adiya.one.extra.MERGE_AND_DELETE", true));
        host.run();

        assertEquals("retired.dat", broadcasts.last("LOADED").getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
        assertTrue(host.cache.isCached(old) && host.cache.isCached(current));
        // The retired entries are merged into the current map object itself; then the retired file
        // is deleted and marked not found.
        assertSame(host.cache.cacheMap, AudioCacheService.getCacheMap("current.dat"));
        assertFalse(app.getFileStreamPath("retired.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "retired.dat"));
    }

    @Test
    public void recordsADownloadMadeForAnotherCacheFileThere() throws Exception {
        String a = server.url("/a.mp3");
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.cache.setCurrentFile("first.dat", false);
        // The cache switches to second.dat before the download runs, yet the result lands in
        // first.dat.
        host.cache.download(a, false, true, play);
        host.cache.setCurrentFile("second.dat", false);
        host.run();

        AudioCacheMap first = AudioCacheMap.load(app, "first.dat");
        assertTrue(first.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(a).status);
        assertFalse(host.cache.isTracked(a));
        assertEquals(first.getItemPath(a), broadcasts.last("DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The PendingIntent given to download is sent on completion, which starts an activity with
        // action play.
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }
}
