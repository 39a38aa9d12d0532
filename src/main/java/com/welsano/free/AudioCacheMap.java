package com.welsano.free;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The audio cache map: the cached items keyed by URL, oldest first, at most cacheSize of them.
 * Past that size the item with the lowest priority, oldest first, is dropped and its file deleted.
 *
 * save and load hold the one file format that AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater use for a map.
 */
public class AudioCacheMap {
    /**
     * Told after the file of a dropped item was deleted or failed to be; not called when the item
     * had no file.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With size 0, every put after the first drops the one other item.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private final int cacheSize;
    /**
     * Insertion order is the age order put relies on; putting an existing key again keeps its old
     * place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Read once into a local before use, so a listener cleared by another thread meanwhile is not
     * called as null.
     */
    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;

    public AudioCacheMap(int cacheSize, DeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    // the cache folder, in the app's folder of the shared storage
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.welsano.free/cache/audio").getPath();
    }

    /**
     * Never null: an unknown key gives a fresh item that is not added to the map.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    synchronized String getPath(String key) {
        String fileName = getFileName(key);
        // Empty when no file name is set, which put treats as no file to delete.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Only the flag counts; the state does not.
     */
    synchronized boolean isCached(String key) {
        return getItem(key).flag;
    }

    synchronized boolean isQueued(String key) {
        CacheItem.State state = getItem(key).state;
        return state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
    }

    synchronized void setState(String key, CacheItem.State state) {
        // Creates the item when missing, which can drop another item past the cache size.
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            StatusListener listener = statusListener;
            if (listener != null) {
                // Called with this map's lock held, and only when the state really changes.
                listener.onStatusChanged(key, state);
            }
        }
    }

    synchronized void setPriority(String key, int priority) {
        item(key).priority = priority;
    }

    synchronized void setPriorityAndState(String key, int priority, CacheItem.State state) {
        setPriority(key, priority);
        setState(key, state);
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    // a file name for the URL that no file in the cache folder and no item has yet
    synchronized String createFileName(String key) {
        // A URL with no last path segment gives "audio"; any character but word characters, dot
        // and dash becomes an underscore.
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" gives base ".mp3" and no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        Set<String> used = new HashSet<String>();
        for (CacheItem item : items.values()) {
            used.add(item.fileName);
        }
        String fileName = name;
        // Checks both items and files on disk. Example: with song.mp3 taken this gives song-1.mp3,
        // then song-2.mp3.
        for (int i = 1; used.contains(fileName) || new File(getDirectory(), fileName).exists(); i++) {
            fileName = base + "-" + i + extension;
        }
        return fileName;
    }

    // carries copies of the other map's items into this one, theirs replacing the same keys
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // Copies the other map under its lock and releases it before locking this one, so the two
        // locks are never held together and merging two maps into each other at once cannot
        // deadlock.
        synchronized (other) {
            theirs = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem item = entry.getValue();
                // New CacheItem objects, so later changes in either map do not reach the other;
                // each put can drop an item past this map's size.
                put(entry.getKey(), newItem(item.fileName, item.priority, item.flag, item.state));
            }
        }
    }

    /**
     * Format: item count, then per item key, file name, priority, flag and state name; load reads
     * the same order. A string over writeUTF's 65535-byte limit makes this throw.
     */
    synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeInt(item.priority);
                out.writeBoolean(item.flag);
                out.writeUTF(item.state.name());
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds to the items already present, the file's replacing equal keys; a count of zero or less
     * reads no items.
     */
    synchronized void load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                // Java evaluates the arguments left to right, which matches save's field order.
                put(key, newItem(in.readUTF(), in.readInt(), in.readBoolean(), CacheItem.State.valueOf(in.readUTF())));
            }
        } finally {
            in.close();
        }
    }

    private static CacheItem newItem(String fileName, int priority, boolean flag, CacheItem.State state) {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.priority = priority;
        item.flag = flag;
        item.state = state;
        return item;
    }

    /**
     * Caller must hold the lock; a missing key is added, which can drop another item.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    // past the cache size, drops the item with the lowest priority, oldest first, other than the
    // one just put, and deletes its file
    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() > cacheSize) {
            String dropped = null;
            // Strict < keeps the oldest among equal lowest priorities; an item at
            // Integer.MAX_VALUE is never picked.
            int lowest = Integer.MAX_VALUE;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (!entry.getKey().equals(key) && entry.getValue().priority < lowest) {
                    dropped = entry.getKey();
                    lowest = entry.getValue().priority;
                }
            }
            if (dropped != null) {
                // The path is taken before removal, because getPath reads the item.
                String path = getPath(dropped);
                items.remove(dropped);
                File file = new File(path);
                DeleteListener listener = deleteListener;
                // With no file name or no file, the item goes without a listener call.
                if (path.length() > 0 && file.exists()) {
                    // Deleting and the listener call both run with this map's lock held.
                    boolean deleted = file.delete();
                    if (listener != null) {
                        listener.onFileDeleted(dropped, path, deleted);
                    }
                }
            }
        }
    }
}
