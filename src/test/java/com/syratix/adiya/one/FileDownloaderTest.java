/*
 * Tests FileDownloader by feeding its IntentService intents that point at the TestServer, and
 * reads the results from the broadcasts it sends. The first two tests call onHandleIntent on the
 * test thread, so everything is done when it returns. The cancel test instead queues intents
 * through onStartCommand and then drains the service's own looper.
 */
package com.syratix.adiya.one;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String B = "com.syratix.adiya.one.FileDownloader.broadcast.";
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;
    private Broadcasts broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        broadcasts = new Broadcasts(context, B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
        dir = Files.createTempDirectory("dl").toFile();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a download request; caller.extra checks that the caller's own extras come back on the
     * result broadcast.
     */
    private Intent request(String path, String to) {
        return new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, to)
                .putExtra("caller.extra", "kept");
    }

    /**
     * Calls onHandleIntent synchronously on the test thread, bypassing onStartCommand and its
     * queue.
     */
    private void handle(Intent intent) {
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void downloadsIntoAFolderWithProgressAndTheCallersExtras() {
        // The destination is a directory, so the file takes the URL's last segment, track.mp3.
        handle(request("/big/track.mp3", dir.getPath()));

        File file = new File(dir, "track.mp3");
        assertEquals(5_000_000, file.length());
        // For the 5,000,000-byte body, exactly three PROGRESS broadcasts are expected, the last
        // reporting full progress and total.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        Intent done = broadcasts.last("DOWNLOADED");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("kept", done.getStringExtra("caller.extra"));
        assertEquals(5_000_000L, broadcasts.last("PROGRESS").getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(5_000_000L, broadcasts.last("PROGRESS").getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void reportsErrorsAndKeepsAnExistingFileWithoutOverwrite() throws Exception {
        File target = new File(dir, "a.mp3");
        // With text/html listed as unacceptable, the response is rejected before anything is
        // written, and the error names the type.
        handle(request("/page.html", target.getPath())
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
        assertTrue(broadcasts.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(target.exists());

        // An HTTP 404 reply is an error too, and leaves no file behind.
        handle(request("/missing.mp3", target.getPath()));
        assertTrue(broadcasts.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(target.exists());

        // A null destination fails validation with the invalid-parameters message.
        handle(request("/a.mp3", null));
        assertEquals(context.getString(R.string.error_invalid_parameters), broadcasts.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        // With EXTRA_OVERWRITE false, an existing file is kept untouched and reported as
        // DOWNLOADED at once, with no DOWNLOADING or PROGRESS first.
        Files.write(target.toPath(), "old".getBytes());
        broadcasts.received.clear();
        handle(request("/a.mp3", target.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File target = new File(dir, "slow.mp3");
        Intent intent = request("/slow.mp3", target.getPath());
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // onStartCommand queues the intent on the service's worker, so the test thread continues
        // while the download runs.
        service.onStartCommand(intent, 0, 1);
        while (!target.exists()) Thread.sleep(10);

        // A cancel for another download changes nothing; both cancels stay queued behind the download.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/other.mp3")), 0, 2);
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/slow.mp3")), 0, 3);
        server.release.countDown();
        // IntentService keeps its looper in the private field mServiceLooper; idling it runs the
        // queued cancels to the end.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();

        // A cancelled download deletes its partial file and sends CANCELLED, with neither
        // DOWNLOADED nor ERROR.
        assertFalse(target.exists());
        assertTrue(broadcasts.actions().contains("CANCELLED"));
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
        assertFalse(broadcasts.actions().contains("ERROR"));
    }
}
