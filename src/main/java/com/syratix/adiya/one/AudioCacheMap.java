/*
 * Keeps per-URL cache state and stores it in a binary file. Any setter creates the key's item on
 * first use, while reading an unknown key gives a fresh empty item that is not stored. load and
 * save use the same field order. merge takes in another map's items, deletes files that the
 * incoming items leave behind, and reports each deletion to deleteListener.
 */
package com.syratix.adiya.one;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each audio URL to its CacheItem. The map is read and written on worker threads too, so its
 * items are kept in a concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * setStatus calls this only when a status actually changes; it may be null.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create: the new item is stored, so later setters and getItem see it.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = track(key);
        if (item.status != status) {
            item.status = status;
            // The listener is read once into a local, so clearing the field on another thread
            // between the check and the call cannot cause a NullPointerException.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public void setFlag(String key, boolean cached) {
        track(key).cached = cached;
    }

    public void setPath(String key, String path) {
        track(key).path = path;
    }

    public boolean isTracked(String key) {
        // ConcurrentHashMap rejects null keys, so a null key is answered as untracked before
        // containsKey is called.
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        // An untracked key reads false through the empty item.
        return getItem(key).cached;
    }

    /**
     * @return The item, or an empty one for an untracked key
     */
    public CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // The empty item is not put in the map, so changes made to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    /**
     * @return The cache folder, under the temporary folder that Android sets to the app's cache
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * @return A new file path in the cache folder for the URL's file
     */
    public String generateItemPath(String url) {
        // The random UUID prefix keeps apart URLs that end in the same file name, such as
        // a/song.mp3 and b/song.mp3.
        return new File(getDirectory(), UUID.randomUUID() + "_" + URLUtil.guessFileName(url, null, null)).getPath();
    }

    /**
     * Add the other map's items to this one; they win for a shared key. A downloaded file that a
     * replaced item had at another path is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // put returns the item it replaced, or null for a new key.
            CacheItem replaced = items.put(entry.getKey(), entry.getValue());
            // The old file is deleted only when it was downloaded, has a path and differs from the
            // new path. An old item cached at p1 and a new one at p2 deletes p1; a new item at p1
            // keeps it.
            if (replaced != null && replaced.cached && replaced.path.length() > 0 && !replaced.path.equals(entry.getValue().path)) {
                boolean success = new File(replaced.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(entry.getKey(), replaced.path, success);
                }
            }
        }
    }

    /**
     * Read a map from an app-private file, in the format that save writes.
     *
     * @throws java.io.FileNotFoundException When there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // The file holds an int count, then for each item its key, path, cached flag, status name
        // and progress.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A count of zero or less reads no items and gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.track(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown status name.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        return map;
    }

    /**
     * Write this map to an app-private file.
     */
    void save(Context context, String filename) throws IOException {
        // The copy fixes one set of entries, so the count written matches the items written even
        // while other threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
