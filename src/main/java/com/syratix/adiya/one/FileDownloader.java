/*
 * Runs download requests one intent at a time on the IntentService worker thread, and reports each
 * stage through local broadcasts that copy the request's extras. onHandleIntent reads the source
 * URI and destination and calls downloadFile. downloadFile holds a Wi-Fi lock while HttpDownloader
 * fetches the file, and ProgressListener turns its callbacks into progress broadcasts. Cancel
 * requests are read in onStartCommand on the main thread. They are matched against the volatile
 * sourceUri and timestamp of the running download and set the shared cancelled flags, and the
 * worker then sends the cancelled broadcast.
 */
package com.syratix.adiya.one;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	public static final String ACTION_CANCEL = "com.syratix.adiya.one.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.syratix.adiya.one.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.syratix.adiya.one.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.syratix.adiya.one.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.syratix.adiya.one.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.syratix.adiya.one.FileDownloader.broadcast.CANCELLED";
	public static final String EXTRA_FROM_URI = "com.syratix.adiya.one.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.syratix.adiya.one.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.syratix.adiya.one.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.syratix.adiya.one.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = "com.syratix.adiya.one.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.syratix.adiya.one.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.syratix.adiya.one.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.syratix.adiya.one.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.syratix.adiya.one.extra.ERROR_MESSAGE";
	/**
	 * Set by a matching cancel or by onDestroy on the main thread, and read on the worker thread
	 * after downloadFile returns.
	 */
	private volatile boolean cancelled;
	/**
	 * sourceUri and timestamp identify the running download so onStartCommand can match cancel
	 * requests against it.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	/**
	 * Non-null only while HttpDownloader.download runs; the finally block in downloadFile clears
	 * it.
	 */
	ProgressListener listener;
	LocalBroadcastManager broadcastManager;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Flags the service and any running transfer, so the worker stops reporting progress and
		// ends with a cancelled broadcast.
		cancelled = true;
		if(listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long fileTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A cancel request older than the current download is ignored
				boolean cancelIsCurrent = true;
				// Compares only when both stamps are set. A cancel stamped 100 against a download
				// stamped 200 is stale and ignored, while 200 or later matches; a zero on either
				// side counts as current.
				if(fileTimestamp != 0L && timestamp != 0L) {
					if(fileTimestamp >= timestamp) {
						cancelIsCurrent = true;
					} else {
						cancelIsCurrent = false;
					}
				}
				// A null URI cancels unconditionally. Otherwise the URI must be non-empty and
				// equal the running one, so nothing matches when no download has started.
				if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && cancelIsCurrent)) {
					cancelled = true;
					// A running download is flagged and reports its own cancel once it stops.
					if(listener != null)
						listener.cancelled = true;
					else
						broadcastCancelled(sourceUri, intent);
					// stopSelf() without a start id stops the service even if intents are still
					// queued.
					stopSelf();
				}
			}
		}
		// The cancel intent is still passed to IntentService, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it is queued too but is no download.
		if(ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Stored before the download starts, so cancels sent during it can be matched.
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String destPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if(sourceUri == null || destPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		// Returns null after an IOException, once downloadFile has sent its own error broadcast,
		// so nothing more is sent for that case below.
		File file = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked first, so a cancelled transfer is never reported as downloaded, even when
		// downloadFile returned a file.
		if(cancelled) {
			broadcastCancelled(sourceUri, intent);
		} else if(file != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if(intent != null)
				broadcastIntent.putExtras(intent.getExtras());
			broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
			// Replaces the requested path with the resolved file, which differs when the
			// destination was a directory.
			broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private File downloadFile(String uri, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if(uri == null || destPath == null)
			return null;
		File destFile = new File(destPath);
		// A directory destination gets a filename guessed from the URI; a URI ending in
		// /docs/report.pdf saves as report.pdf inside it.
		if(destFile.isDirectory()) {
			String filename = URLUtil.guessFileName(uri, null, null);
			if(filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			destFile = new File(destFile, filename);
		}
		// An existing file counts as already downloaded and is returned without a downloading
		// broadcast or any network access.
		if(!overwrite && destFile.exists()) {
			return destFile;
		}
		WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if(lock != null) {
				// Not reference counted, so the single release in finally frees the lock.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_DOWNLOADING);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if(intent != null)
				broadcastIntent.putExtras(intent.getExtras());
			broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, destFile.getAbsolutePath());
			broadcastManager.sendBroadcast(broadcastIntent);
			// Kept in a field while the download runs, so onStartCommand and onDestroy can flag it
			// as cancelled.
			listener = new ProgressListener(uri, new Intent(intent));
			HttpDownloader.download(uri, destFile, acceptHeader, unacceptableMimeTypes, listener);
		} catch(IOException e) {
			e.printStackTrace();
			broadcastError(uri, e.getMessage(), intent);
			return null;
		} finally {
			// Once cleared, a later cancel with no transfer running sends the cancelled broadcast
			// itself.
			listener = null;
			if(lock != null && lock.isHeld())
				lock.release();
		}
		return destFile;
	}
	
	/**
	 * Can be called with a null URI when the request lacked EXTRA_FROM_URI.
	 */
	private void broadcastError(String uri, String error, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Called from onStartCommand with the current sourceUri, which is null if no download has
	 * started.
	 */
	private void broadcastCancelled(String uri, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Callback given to HttpDownloader. Its own cancelled flag is set from the service and
	 * returned from onProgress to HttpDownloader.
	 */
	private final class ProgressListener implements HttpDownloader.Callback {
	
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		boolean cancelled;
		
		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			originalIntent = intent;
		}
		
		// Report progress every 5% of the total, but at most every 2 MB
		@Override
		public final int getProgressInterval() {
			// Takes the larger of 5% of the total and 2 MB. For 100 MB the result is 5 MB; for 10
			// MB, 5% is 512 KB, so the result is 2 MB; a total of 0 also gives 2 MB.
			return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2);
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			// After a cancel, progress broadcasts stop but true keeps being returned.
			if(!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
		
	}
	
	/**
	 * Progress reports carry the original request's extras plus byte counts, so receivers can tell
	 * downloads apart.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
