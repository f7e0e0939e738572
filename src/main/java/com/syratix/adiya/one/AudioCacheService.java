/*
 * Keeps one audio cache map for the current cache file and hands work on it to other services:
 * downloads go to a downloader, saves and loads go to a saver and a loader, and downloads tagged
 * with another cache file go to an updater. Each worker reports back through local broadcasts to
 * one of four inner receivers. The receivers update the map, the pending-URL set and the
 * active-download count, then rebroadcast the outcome to clients. A static registry indexed by
 * filename lets the workers find a map when only its name travels in an intent. The service stays
 * in the foreground while counted downloads run. When the count reaches zero it saves the map if
 * it changed and leaves the foreground.
 */
package com.syratix.adiya.one;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive this instance wrapped in a LocalBinder from onBind, so they can call the
 * public methods directly instead of sending start intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so every instance and the worker services share it through getCacheMap and
     * putCacheMap. It stays null until the first registration, which is why each reader checks for
     * null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Put cache map into a filename-indexed map so that it can be looked up by filename.
     *
     * @param filename The saved filename for the cache
     * @param cacheMap New map or null to remove existing
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty filenames are ignored, so nothing is ever stored under an empty key. A
        // null map removes the entry instead of storing it, which matters because
        // ConcurrentHashMap rejects null values.
        if (filename != null && filename.length() > 0) {
            // The registry is created on first use.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Indicate whether the requested file is known to not exist
     *
     * @param context For accessing shared preferences
     * @param filename The requested file
     * @return True if known to not exist
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        // The filename must be non-null. An empty name returns false without reading preferences.
        // A name that was never marked also returns false, because false is the default for the
        // missing key.
        if (filename.length() > 0) {
            // This uses the same private preferences file and the same "notfound_" key prefix that
            // markNotFound writes. Changing either one here would make earlier marks invisible.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }
    /**
     * Called when the last counted download ends and from onDestroy. With an empty
     * currentFileName, the guard in startSave turns this into a no-op.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Start an AudioCacheSaver service to save the specified data.
     *
     * @param filename The filename for the saved cache
     * @param cacheMap The AudioCacheMap to save
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        // A second save of a file that is already being saved is dropped, so two saver runs never
        // overlap for one name. The saver receiver clears savingFileName when SAVED, CANCELLED or
        // ERROR arrives for that name. A save of a different file is still allowed, and it
        // replaces the tracked name.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map must be registered before the saver starts, because only the filename is put
            // in the intent and the saver looks the map up by that name.
            putCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.syratix.adiya.one.extra.FILENAME", filename);
            // The name is recorded before the service starts, so a repeat request in the meantime
            // is rejected by the guard above.
            savingFileName = filename;
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // on older releases.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    /**
     * Get the cache map registered for a filename.
     *
     * @param filename The saved filename for the cache
     * @return The registered cache map or null
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // This returns null when the name is null or empty, when the registry has not been
        // created, or when nothing is registered under the name.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }
    /**
     * Remember that we couldn't load a cache file. This is later used to avoid continuing
     * attempts to load a nonexistent file.
     *
     * @param context For accessing shared preferences
     * @param filename The file we couldn't load
     */
    private static void markNotFound(Context context, String filename) {
        // Marks are written per filename and read back by isNotFound. The loader receiver sets
        // them after a merge-and-delete load or a not-found merge load, so a file that was
        // absorbed or missing is not requested again.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    // apply() writes the change asynchronously, but an isNotFound call made later
                    // in the same process already sees the new value.
                    prefsEditor.apply();
                }
            }
        }
    }
    /**
     * Determine whether the cache map has changed since the last save.
     *
     * @return True if the last change is newer than the last save
     */
    private boolean isDirty() {
        // Both times are wall-clock milliseconds and both start at 0, so a new instance counts as
        // clean until the first change. The status listener sets lastChangeTime on every item
        // status change, and the loader receiver sets it after loads. The saver receiver sets
        // lastSaveTime.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Get the shared builder for the download notification, creating it on first use.
     *
     * @return The notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. The foreground notification from download and
        // the progress updates from FileDownloaderReceiver therefore share one builder and one
        // notification id. setOnlyAlertOnce keeps frequent progress updates silent. The
        // "audio_cache" channel is created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Add a download as a pending event, to be resolved by the corresponding event
     * (success, cancel, or error in downloading)
     *
     * @param url The download source
     */
    private void addPendingUrl(String url) {
        // Created lazily. The receivers set it back to null when their last entry is removed, so
        // every reader must handle null, as isPending does.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        // Because this is a set, adding a URL that is already present changes nothing. That is why
        // the DOWNLOADING handler can safely add URLs that download already added.
        pendingUrls.add(url);
    }
    /**
     * Broadcast a generic error message
     */
    final void broadcastError() {
        // Sends ERROR with an empty FILE extra and no message, so clients cannot link this error
        // to a particular item.
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is set even though it is empty, so clients that read it get an empty
        // string instead of null.
        notifyIntent.putExtra("com.syratix.adiya.one.extra.FILE", "");
        localBroadcastManager.sendBroadcast(notifyIntent);
    }
    /**
     * Save the current cache map to a file
     *
     * @param filename The file to be saved
     */
    final void saveFile(String filename) {
        // Saves the current map under the given name, which need not be currentFileName. startSave
        // also registers the map under that name.
        startSave(filename, cacheMap);
    }
    public final void setItemProgress(String url, int progress) {
        // cacheMap is null only between onDestroy and the end of the instance, so these setters
        // become no-ops then instead of throwing.
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }
    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }
    /**
     * Broadcast a completed file download
     *
     * @param fromPath Where the file came from
     * @param toPath   Local file path
     */
    final void broadcastDownloaded(String fromPath, String toPath) {
        // The DOWNLOADED broadcast carries the source URI as FROM_URI and the local file as
        // TO_PATH. Both the downloader receiver and the updater receiver use this helper.
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.DOWNLOADED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.syratix.adiya.one.extra.FROM_URI", fromPath);
        notifyIntent.putExtra("com.syratix.adiya.one.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }
    /**
     * Use a different current file. If no map is registered for it yet, an empty map is
     * used and a load of the stored data is started.
     *
     * @param filename The cache filename
     * @param mergeCurrentMap True to merge the current map into the registered one
     */
    final void setCurrentFile(String filename, boolean mergeCurrentMap) {
        // When nothing is registered, an empty map is registered and the loader is started. When
        // LOADED later arrives for the same name, the loader receiver calls this method again with
        // merging on and adopts whatever map is registered by then.
        AudioCacheMap saved = getCacheMap(filename);
        if (saved == null) {
            // Use an empty map until the stored data is loaded
            cacheMap = new AudioCacheMap(cacheDeleteListener);
            // The delete listener is passed to the constructor and the status listener is set
            // separately. Without the status listener, item changes would neither be broadcast nor
            // mark the map as dirty.
            cacheMap.statusListener = itemListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // The listeners are reattached because a registered map may have been built by another
            // component or left behind by a destroyed instance that set both listeners to null.
            saved.deleteListener = cacheDeleteListener;
            saved.statusListener = itemListener;
            // The entries of the outgoing map are merged into the registered one. Merging is
            // skipped when the two are the same object, because a map merged into itself gains
            // nothing.
            if (mergeCurrentMap && cacheMap != null && saved != cacheMap) {
                saved.merge(cacheMap);
            }
            cacheMap = saved;
        }
        // The name is set last. Downloads started after this point carry it as
        // AUDIO_CACHE_FILENAME, and that is how FileDownloaderReceiver recognises its own results.
        currentFileName = filename;
    }
    /**
     * Start downloading a file into the cache directory.
     *
     * @param fromUri    Where to get the file
     * @param lastResort True to download even if the file is already cached
     * @param autoplay   True if user has requested to play the file when download completes
     * @param onDownloadSuccess an intent to send upon successful download when autoplay is set
     * @return False if download cannot be started
     */
    public final boolean download(String fromUri, boolean lastResort, boolean autoplay, PendingIntent onDownloadSuccess) {
        // A URL that is already waiting for a downloader result returns true without starting a
        // second download or raising activeDownloads again.
        if (isPending(fromUri)) {
            return true;
        } // Don't duplicate
        Intent downloadIntent;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Passing lastResort skips reuse and forces a fresh download. A cached entry whose
            // file has disappeared also falls through to a new download instead of reporting
            // ALREADY_IN_CACHE.
            if (!lastResort && cacheMap.isCached(fromUri)) {
                // Reuse the cached file if it is still present
                String toPath = cacheMap.getItemPath(fromUri);
                if (new File( toPath ).exists()) {
                    // Setting READY goes through the status listener, so it also broadcasts
                    // STATUS_CHANGE and marks the map as dirty.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent completeIntent = new Intent();
                    completeIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.ALREADY_IN_CACHE");
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completeIntent.putExtra("com.syratix.adiya.one.extra.FROM_URI", fromUri);
                    completeIntent.putExtra("com.syratix.adiya.one.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(completeIntent);
                    return true;
                }
            }
            // When there is no connection, nothing is queued and the method returns false. It also
            // returns false for a null map or a null or empty URI.
            if (ConnectivityUtils.isConnected(this)) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Download to cache directory.
                File cacheDir = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked, and a directory that already exists is
                // fine.
                cacheDir.mkdirs();
                // A new path is generated and stored before the downloader starts, so getItemPath
                // and the receivers already report the target location while the download is
                // queued.
                String itemPath = cacheMap.generateItemPath(fromUri);
                cacheMap.setPath(fromUri, itemPath);
                downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.syratix.adiya.one.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.syratix.adiya.one.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                downloadIntent.putExtra("com.syratix.adiya.one.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.syratix.adiya.one.extra.AUTOPLAY", autoplay);
                // If the current file changes before the result arrives, this tag no longer
                // matches. FileDownloaderReceiver then treats the result as foreign and forwards
                // it to the updater for the tagged file.
                downloadIntent.putExtra("com.syratix.adiya.one.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.syratix.adiya.one.extra.TIMESTAMP", System.currentTimeMillis());
                if (onDownloadSuccess != null)
                    downloadIntent.putExtra("com.syratix.adiya.one.extra.AUTOPLAY_INTENT", onDownloadSuccess);
                downloadIntent.putExtra("com.syratix.adiya.one.extra.OVERWRITE", false);
                // This lists the MIME types the downloader is told to refuse. Here the list holds
                // only text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.syratix.adiya.one.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Counted and in the foreground only once a download really starts. Receivers
                // decrement the counter on DOWNLOADED, CANCELLED or ERROR and leave foreground
                // when it reaches zero.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count is raised only on this path, where a download is actually handed to
                // the downloader. Every receiver that lowers it clamps it at zero.
                ++activeDownloads;
                // Repeated calls with the same id only refresh the one notification while several
                // downloads run.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // The URL is marked pending here so that a repeat call returns early through
                // isPending. The receivers remove it when DOWNLOADED, CANCELLED or ERROR arrives.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }
    /**
     * Start an AudioCacheLoader service to load cached data.
     *
     * @param filename The filename from which to load
     */
    final void loadFile(String filename) {
        // A load of a file that is already loading is ignored. The loader receiver clears
        // loadingFileName when the load's outcome arrives, which allows that file to load again.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.syratix.adiya.one.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loadIntent);
            // A load started directly for the queued file consumes the queue entry, so the saver
            // receiver does not start the same load again when the save ends.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }
    /**
     * Broadcast a cache deletion
     *
     * @param deletedKey  The uri of the deleted file
     * @param deletedPath Local file path
     */
    final void broadcastDeleted(String deletedKey, String deletedPath) {
        // The DELETED broadcast is used by deleteItem's callback and by the map's delete listener.
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.DELETED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.syratix.adiya.one.extra.FROM_URI", deletedKey);
        notifyIntent.putExtra("com.syratix.adiya.one.extra.TO_PATH", deletedPath);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }
    public final void setItemFlag(String url, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(url, flag);
        }
    }
    /**
     * Broadcast an error message.
     *
     * @param key        Key for referencing the message
     * @param message    The message to broadcast
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.syratix.adiya.one.extra.ERROR_MESSAGE", message);
        notifyIntent.putExtra("com.syratix.adiya.one.extra.FILE", key);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }
    /**
     * Is this url now in the download queue and thus waiting for a download notification?
     *
     * @param url Where the file came from
     * @return True if still pending
     */
    final boolean isPending(String url) {
        // This is null-tolerant both for the lazily created set and for the URL. Every counted
        // download stays in the set until one of its end events arrives.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }
    /**
     * Asynchronously download the file
     *
     * @param fromPath Where it comes from
     * @return True if already cached, already pending or started
     */
    public final boolean startDownload(String fromPath) {
        // A plain download with no forced overwrite, no autoplay and no completion intent.
        return download(fromPath, false, false, null);
    }
    /**
     * Asynchronously delete a file
     *
     * @param key The file to be deleted
     * @return True if the item is cached and its deletion was handled
     */
    public final boolean deleteItem(String key) {
        // Returns false when the service is offline, when there is no map, when the key is null or
        // empty, or when the item is not cached. In each of these cases nothing changes.
        if (cacheMap == null || key == null || key.length() <= 0 || !ConnectivityUtils.isConnected(this)) {
            return false;
        } else if (!cacheMap.isCached(key)) {
            return false;
        }
        String toDelete = cacheMap.getItemPath(key);
        // An item with no known local path reports success without changing its flag or status.
        if (toDelete == null || toDelete.length() <= 0) {
            // No local path known
            return true;
        } else if (!new File( toDelete ).exists()) {
            // The file is already gone, so only the bookkeeping is reset. No DELETED broadcast is
            // sent on this path.
            cacheMap.setFlag(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
            return true;
        }
        // The flag and status are reset only after the file is really removed. A failed removal
        // leaves the item unchanged and broadcasts ERROR with the path inserted into the message.
        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                if (success) {
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastDeleted(key, toDelete);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toDelete));
                }
            }
        });
        // The method returns true at once, and the outcome reaches clients later as a DELETED or
        // ERROR broadcast.
        fileDeleteTask.execute(toDelete);
        return true;
    }
    /**
     * Get audio cache item info
     *
     * @param key The audio reference
     * @return Its cache map item
     */
    public final CacheItem getItem(String key) {
        // With no map, a CacheItem.empty() value is returned instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }
    /**
     * Get an existing audio cache item
     *
     * @param key The audio reference
     * @return True if mapped in this cache
     */
    public final boolean isTracked(String key) {
        // With no map, this reports untracked.
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        } else {
            return false;
        }
    }
    /**
     * Determine if specified audio is in the cache
     *
     * @param key The audio reference
     * @return True if cached
     */
    public final boolean isCached(String key) {
        // With no map, this reports uncached.
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }
    /**
     * Ask the service for the local filesystem path so that we can play it.
     *
     * @param key The audio reference
     * @return The physical path of this app's cached audio item
     */
    public final String getItemPath(String key) {
        // With no map, this returns an empty string instead of null, so callers should check the
        // length rather than only test for null.
        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        } else {
            return "";
        }
    }
    /**
     * Broadcast loading completion
     *
     * @param filename The loaded cache file
     */
    final void broadcastLoaded(String filename) {
        // LOADED carries the cache filename. The loader receiver sends it after a load into the
        // current file and after a merge.
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.LOADED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.syratix.adiya.one.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }
    /**
     * Broadcast a loading or saving cancellation
     *
     * @param filename The cache file
     */
    final void broadcastCancelled(String filename) {
        // The loader receiver and the saver receiver both use this helper, so clients see the same
        // CANCELLED action for either kind of job and tell them apart by filename.
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.CANCELLED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.syratix.adiya.one.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this same instance.
        return new LocalBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses localBroadcastManager, so it must be assigned before any
        // receiver is registered or any method that broadcasts is called.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The channel uses low importance,
        // stays hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY sentinel is replaced with a map owned by this instance, so later writes
        // do not reach the shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }
        cacheMap.statusListener = itemListener;
        // Each receiver is registered at most once, guarded by its field, and onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            // Listen for events that arrive from concurrent downloads
            IntentFilter downloaderFilter = new IntentFilter("com.syratix.adiya.one.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.syratix.adiya.one.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.syratix.adiya.one.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.syratix.adiya.one.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.syratix.adiya.one.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // Saver results must be received here so that savingFileName is cleared. Otherwise
        // startSave would keep refusing that file.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.syratix.adiya.one.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.syratix.adiya.one.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.syratix.adiya.one.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save can be in progress when this instance starts, so the marker is reset.
                savingFileName = "";
            }
        }
        // Loader results must be received here so that loads are applied and loadingFileName is
        // cleared. Otherwise loadFile would keep refusing that file.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.syratix.adiya.one.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.syratix.adiya.one.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.syratix.adiya.one.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.syratix.adiya.one.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // No load can be in progress when this instance starts, so the marker is reset.
                loadingFileName = "";
            }
        }
        // Updater results end downloads that were forwarded to another cache file.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.syratix.adiya.one.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.syratix.adiya.one.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.syratix.adiya.one.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result touches the map during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The saving marker is cleared before saveCurrent runs, so a save still marked for the
            // current file does not block the final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save happens only if the map changed since the last save.
        saveCurrent();
        if (cacheMap != null) {
            // The listeners are detached because the map can stay in the static registry after
            // this instance is gone. Without this, later changes would call back into the
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string selects the job. START and SET_ITEM only make sure the service is
        // running.
        String action = intent.getAction();
        // With START_NOT_STICKY, the system does not restart the service after it is killed, so
        // unfinished start requests are lost.
        if (action.equals("com.syratix.adiya.one.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.syratix.adiya.one.AudioCache.action.SAVE_CACHE")) {
            // When no name is given, the current file is used. If both are empty, startSave
            // ignores the request.
            String filename = intent.getStringExtra("com.syratix.adiya.one.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
            // save. Without it, the save always runs.
            boolean onlyIfDirty = intent.getBooleanExtra("com.syratix.adiya.one.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfDirty || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.syratix.adiya.one.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.syratix.adiya.one.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With no usable name, the guard in loadFile drops the request.
            loadFile(filename);
        } else if (action.equals("com.syratix.adiya.one.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.syratix.adiya.one.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.syratix.adiya.one.extra.FROM_URI");
            // The OVERWRITE extra maps to lastResort, so true forces a new download even when the
            // item is already cached.
            boolean lastResort = intent.getBooleanExtra("com.syratix.adiya.one.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syratix.adiya.one.extra.AUTOPLAY", false);
            PendingIntent onComplete = intent.getParcelableExtra("com.syratix.adiya.one.extra.AUTOPLAY_INTENT");
            download(fromUri, lastResort, autoplay, onComplete);
        } else if (action.equals("com.syratix.adiya.one.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.syratix.adiya.one.extra.FROM_URI");
            // The return value of deleteItem is not used, so offline or uncached requests are
            // dropped without a reply.
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later clients receive onRebind instead of onBind.
        return true; // onRebind will be called for later clients
    }
    /**
     * Handles results from AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent loaderIntent) {
            // LOADED works in one of two ways. With MERGE_AND_DELETE, a file other than the
            // current one is absorbed into the current one. Otherwise, a load of the current file
            // replaces the temporary map. Loads of any other file change nothing except
            // loadingFileName.
            String action = loaderIntent.getAction();
            String filename;
            if ("com.syratix.adiya.one.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = loaderIntent.getStringExtra("com.syratix.adiya.one.extra.FILENAME");
                boolean merged = false;
                if (filename != null && filename.length() > 0) {
                    if (loaderIntent.getBooleanExtra("com.syratix.adiya.one.extra.MERGE_AND_DELETE", false)) {
                        // A merge-and-delete of the current file is skipped, because it would
                        // delete the file the service is using.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap saved = getCacheMap(filename);
                            if (saved != null) {
                                saved.deleteListener = cacheDeleteListener;
                                saved.statusListener = itemListener;
                                // Example: the current file is "b" and a merge load of "a"
                                // arrives. The map registered for "a" takes in b's entries,
                                // becomes cacheMap, and is registered as "b". Then the stored file
                                // "a" is deleted, marked not found and removed from the registry.
                                if (saved != cacheMap && cacheMap != null) {
                                    saved.merge(cacheMap);
                                }
                                cacheMap = saved;
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, which is where the cache file is
                                // stored.
                                File deleteFile = getFileStreamPath(filename);
                                final String deletePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    // The result of the deletion is ignored. If deletion fails,
                                    // the not-found mark still keeps the file from being loaded
                                    // again.
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(success -> {
                                        // Result is ignored
                                    });
                                    fileDeleteTask.execute(deletePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // The merged map counts as changed, so the next saveCurrent writes it
                        // under the current name.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                         }
                    } else if (filename.equals(currentFileName)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the marker here lets the current file load again later.
                        loadingFileName = "";
                    }
                    // A finished load of another file, or a merge, lets that file load again.
                    if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
           } else if ("com.syratix.adiya.one.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = loaderIntent.getStringExtra("com.syratix.adiya.one.extra.FILENAME");
                // Only a cancellation for the load in progress is reported. Outcomes for anything
                // else are dropped.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.syratix.adiya.one.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = loaderIntent.getStringExtra("com.syratix.adiya.one.extra.FILENAME");
                // In merge mode, a missing file is recorded without notifying clients. In normal
                // mode, the not-found result is reported as a generic error, but only for the load
                // in progress.
                boolean doNotNotify = loaderIntent.getBooleanExtra("com.syratix.adiya.one.extra.MERGE_AND_DELETE", false);
                if (doNotNotify) {
                    // markNotFound ignores a null or empty filename.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
           } else if ("com.syratix.adiya.one.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = loaderIntent.getStringExtra("com.syratix.adiya.one.extra.FILENAME");
                boolean doNotNotify = loaderIntent.getBooleanExtra("com.syratix.adiya.one.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are silent and, unlike not-found results, are not marked, so
                // that file can be tried again later.
                if (!doNotNotify && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent saverIntent) {
            // Each outcome is acted on only for the file currently being saved. All three outcomes
            // clear savingFileName and then start any queued load, so a queued load always waits
            // for the running save to end.
            String action = saverIntent.getAction();
            String filename;
            if ("com.syratix.adiya.one.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = saverIntent.getStringExtra("com.syratix.adiya.one.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The time is taken when the result arrives. isDirty compares later changes
                    // against this moment.
                    lastSaveTime = System.currentTimeMillis();
                    Intent notifyIntent = new Intent();
                    // The saver's SAVED result is passed on to clients under this service's own
                    // SAVED action.
                    notifyIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.SAVED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.syratix.adiya.one.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(notifyIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        // Clearing the queued name after loading it keeps it from being started a
                        // second time by the next save outcome.
                        queuedFileName = "";
                    }
                }
            } else if ("com.syratix.adiya.one.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = saverIntent.getStringExtra("com.syratix.adiya.one.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.syratix.adiya.one.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = saverIntent.getStringExtra("com.syratix.adiya.one.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent updaterIntent) {
            // Handles the outcomes of downloads forwarded to the updater because they were tagged
            // with another cache file. A download counts against activeDownloads here only if its
            // URL is still pending in this instance.
            String action = updaterIntent.getAction();
            String key;
            if ("com.syratix.adiya.one.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = updaterIntent.getStringExtra("com.syratix.adiya.one.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = updaterIntent.getStringExtra("com.syratix.adiya.one.extra.PATH");
                    // The autoplay completion intent travels in the extras that the downloader
                    // receiver copied into the updater intent.
                    if (updaterIntent.getBooleanExtra("com.syratix.adiya.one.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = updaterIntent.getParcelableExtra("com.syratix.adiya.one.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // If the PendingIntent has been cancelled, sending throws
                                // CanceledException. The exception is ignored, so playback simply
                                // does not start.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in either branch. Only a URL still pending here
                    // lowers the count, which avoids decrementing for downloads this instance
                    // never counted.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // The clamp keeps the count from going below zero. The last counted
                        // download saves the map and calls stopForeground(true), which also
                        // removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.syratix.adiya.one.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = updaterIntent.getStringExtra("com.syratix.adiya.one.extra.KEY");
                // A cancelled forwarded download is removed from the pending set and the count. No
                // client broadcast is sent here.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.syratix.adiya.one.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = updaterIntent.getStringExtra("com.syratix.adiya.one.extra.KEY");
                // A failed forwarded download is handled like a cancellation: the pending entry
                // and the count are cleared, and nothing is sent to clients.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /* Per-instance fields ------------------------------------------------------------------------------------------*/
    // The name associated with cacheMap
    String currentFileName = "";
    // A file waiting to be loaded
    private String queuedFileName = "";
    // The last time the cache map changed
    private long lastChangeTime;
    // The last time the cache map was saved
    private long lastSaveTime;
    // The file currently being saved
    private String savingFileName;
    // The file currently being loaded
    private String loadingFileName;
    // Keep track of downloads for balanced startForeground / stopForeground calls
    private int activeDownloads;
    // Local broadcasts to clients and from worker services
    LocalBroadcastManager localBroadcastManager;
    // Use a hash set implementation for quick look-up
    private Set<String> pendingUrls;
    // Internal notification
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate and used only by the PROGRESS handler to update the shared download
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Optional listener that is told about item status changes.
     */
    private StatusListener listener;
    /**
     * Records the change time and broadcasts item status changes.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromPath, CacheItem.Status value) {
            // Every status change counts as a change for isDirty, including READY set when a
            // cached file is reused, so each one makes the next conditional save run.
            lastChangeTime = System.currentTimeMillis();
            Intent notifyIntent = new Intent();
            notifyIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.STATUS_CHANGE");
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so receivers must map the string
            // back with CacheItem.Status.valueOf.
            notifyIntent.putExtra("com.syratix.adiya.one.extra.STATUS", value.name());
            notifyIntent.putExtra("com.syratix.adiya.one.extra.FILE", fromPath);
            localBroadcastManager.sendBroadcast(notifyIntent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fromPath, value);
            }
        }
    };
    /**
     * Respond to item deleted events.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        // Declared above the cacheMap field because instance initializers run in textual order, so
        // the field initializer receives this listener already assigned. The listener handles
        // deletions started by the map itself and sends the same DELETED or ERROR broadcasts as
        // the deleteItem callback.
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // This class services ONE currently loaded map.
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);
    /**
     * Receives FileDownloader events
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Receives AudioCacheSaver events
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Receives AudioCacheLoader events
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receives AudioCacheUpdater events
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles download progress and results from FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent downloaderIntent) {
            // An event counts as owned when its AUDIO_CACHE_FILENAME matches the current file.
            // Events for other files still update the current map if it tracks the same key. For
            // example, with current file "b", a download tagged "a" for a key that b's map tracks
            // updates b's entry and is also forwarded to the updater for "a".
            String action = downloaderIntent.getAction();
            String filename = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.AUDIO_CACHE_FILENAME");
            boolean ownedIntent = filename != null && filename.equals(currentFileName);
            String key;
            if ("com.syratix.adiya.one.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Adding the key to the pending set also covers downloads started elsewhere,
                    // so a later download call for the same URL returns early instead of starting
                    // again.
                    if (ownedIntent || cacheMap.isTracked(key)) {
                        String path = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(key);
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.DOWNLOADING");
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra("com.syratix.adiya.one.extra.FROM_URI", key);
                        notifyIntent.putExtra("com.syratix.adiya.one.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(notifyIntent);
                    }
                }
            } else if ("com.syratix.adiya.one.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (ownedIntent || cacheMap.isTracked(key)) {
                        String path = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.TO_PATH");
                        // The flag set here is the same one that deleteItem clears after it
                        // removes the file.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (downloaderIntent.getBooleanExtra("com.syratix.adiya.one.extra.AUTOPLAY", false)) {
                            PendingIntent onComplete = downloaderIntent.getParcelableExtra("com.syratix.adiya.one.extra.AUTOPLAY_INTENT");
                            if (onComplete != null) {
                                try {
                                    onComplete.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // This is computed before the key leaves the pending set, because removing
                        // it first would make isPending false.
                        boolean wasQueued = ownedIntent || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Clients are told about the download before the count drops, so the
                        // DOWNLOADED broadcast comes before any final save or stopForeground.
                        broadcastDownloaded(key, path);
                        if (wasQueued) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let AudioCacheUpdater record it there.
                    if (!ownedIntent) {
                        String path = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (key != null && key.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    // All of the downloader's extras are copied, including the
                                    // autoplay flag and the completion intent, so the updater's
                                    // SAVED result can still trigger autoplay. The name, key and
                                    // path are then set explicitly.
                                    Intent updateIntent = new Intent("com.syratix.adiya.one.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (downloaderIntent != null) {
                                        updateIntent.putExtras(downloaderIntent.getExtras());
                                    }
                                    updateIntent.putExtra("com.syratix.adiya.one.extra.AUDIO_CACHE_FILENAME", filename);
                                    updateIntent.putExtra("com.syratix.adiya.one.extra.KEY", key);
                                    updateIntent.putExtra("com.syratix.adiya.one.extra.PATH", path);
                                    // Forwarding happens only when the filename, key and path are
                                    // all non-empty. Otherwise the foreign result is recorded
                                    // nowhere.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.syratix.adiya.one.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (ownedIntent || cacheMap.isTracked(key)) {
                        // PROGRESS changes only the notification and leaves the map alone. Missing
                        // byte counts default to 0.
                        long progressBytes = downloaderIntent.getLongExtra("com.syratix.adiya.one.extra.PROGRESS_BYTES", 0);
                        long totalBytes = downloaderIntent.getLongExtra("com.syratix.adiya.one.extra.TOTAL_BYTES", 0);
                        String toPath = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.TO_PATH");
                        // Show only the file name part of the path
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // Example: "/dir/sub/track.mp3" gives "track.mp3". A backslash is
                            // searched for only when the path has no forward slash, and a path
                            // with neither separator is shown unchanged.
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                toPath = toPath.substring(lastSlash + 1);
                            }
                        }
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(toPath)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        // Reusing the foreground notification's id replaces its content instead of
                        // adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.syratix.adiya.one.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (ownedIntent || cacheMap.isTracked(key)) {
                        // A cancelled download keeps its entry marked CANCELLED. An owned or
                        // pending key also ends its counted download, which may trigger the final
                        // save and stopForeground.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (ownedIntent || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.syratix.adiya.one.FileDownloader.broadcast.ERROR".equals(action)) {
                key = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (ownedIntent || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        // A non-empty message is forwarded with the key, so clients can show it
                        // for that item. Without a message, the generic ERROR is sent.
                        String errorMessage = downloaderIntent.getStringExtra("com.syratix.adiya.one.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.syratix.adiya.one.AudioCache.broadcast.ERROR");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notifyIntent.putExtra("com.syratix.adiya.one.extra.ERROR_MESSAGE", errorMessage);
                            notifyIntent.putExtra("com.syratix.adiya.one.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(notifyIntent);
                        } else {
                            broadcastError();
                        }
                        // As on cancellation, an owned or pending key ends its counted download,
                        // and the last one saves the map and leaves the foreground.
                        if (ownedIntent || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
