package com.dalrovik.rayvnny;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URL. The loader, saver and updater services
 * read and write it on their own threads, so the items sit in a concurrent map. A state change
 * is passed to statusListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheCallback.StatusListener statusListener;
    /**
     * All three cache services may touch one map at once, so this map must stay concurrent. The
     * items inside it are plain objects, not synchronized.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        // computeIfAbsent, so two threads setting the same new key end up sharing one item.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    public boolean isTracked(String key) {
        // A null key gives false rather than reaching the concurrent map, which rejects null keys.
        return key != null && items.containsKey(key);
    }

    /** Null when the key is not tracked. */
    public CacheItem getItem(String key) {
        return key == null ? null : items.get(key);
    }

    public CacheItem.CacheState getState(String key) {
        CacheItem item = getItem(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item != null && item.pinned;
    }

    /** The path set for the key, downloaded or not; empty when the key is not tracked. */
    public String getCachedPath(String key) {
        CacheItem item = getItem(key);
        return item == null ? "" : item.path;
    }

    /** Tracks the key if needed and reports the change; an empty key is ignored. */
    public void setStatus(String key, CacheItem.CacheState state) {
        // The listener is called on the calling thread, which may be a service's worker thread.
        if (key == null || key.isEmpty()) return;
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setCached(String key, boolean cached) {
        item(key).pinned = cached;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setResumePosition(String key, int position) {
        item(key).resumePosition = position;
    }

    /** Downloaded copies go to the app's folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalrovik.rayvnny/cache/audio").getAbsolutePath();
    }

    /** A file in getDirectory() named after the URL's last segment, prefixed by the URL's hash. */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // For a URL whose last segment is ep1.mp3, the name is the hex hash, "_" and ep1.mp3. A
        // URL with no path segment leaves only the hash and "_".
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + (name == null ? "" : name)).getAbsolutePath();
    }

    /** Takes in the other map's items; on a shared key the other map's item wins. */
    public void merge(AudioCacheMap other) {
        // Items are not copied, so after a merge both maps share the same CacheItem objects.
        items.putAll(other.items);
    }

    /** Adds the items of a cache file, as written by write(). */
    public void read(File file) throws IOException {
        // Format: an item count, then per item the key, path, pinned flag, state name, progress
        // and resume position. The order must match write(). Items are added to, not replacing,
        // the map's current items. A state name not found in CacheState throws
        // IllegalArgumentException rather than IOException.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A count of zero or less reads no items.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                item.pinned = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.resumePosition = in.readInt();
                items.put(key, item);
            }
        }
    }

    public void write(File file) throws IOException {
        // The copy keeps the count written equal to the entries that follow while other threads
        // change the map. The items themselves are shared, so their fields can still change
        // mid-write.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeInt(item.resumePosition);
            }
        }
    }
}
