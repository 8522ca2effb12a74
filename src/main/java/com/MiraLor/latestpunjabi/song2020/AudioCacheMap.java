/*
 * Keeps one cache file's items in an access-ordered LinkedHashMap, so every get or put of a key
 * makes that key the most recently used. A put that takes the size past maxSize removes the eldest
 * entry, and evict deletes that entry's file and tells the DeleteListener. Setters create items
 * through obtain and report the item's status to the StatusListener. readFrom and writeTo convert
 * the map from and to a JSON array, and merge copies in another map's items. Item access goes
 * through the map's own lock.
 */
package com.MiraLor.latestpunjabi.song2020;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key (the download URL), least recently used first. Past maxSize items the
 * least recently used one is dropped and its file deleted. Every item's file lies in
 * getDirectory().
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Holds no items: anything set on it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-private and assigned outside this class. When it is set, changed calls it from every
     * setter except setFileName, on the setter's thread and while the map's lock is held.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * With maxSize 0, as in EMPTY, each new key is evicted by the very put that adds it. obtain
     * still returns that item, so a setter on EMPTY changes and reports an item the map no longer
     * holds.
     */
    private final int maxSize;
    /**
     * The third argument true makes iteration follow access order, least recently used first. get
     * and put count as access; containsKey and iteration do not.
     */
    private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
            // Example with maxSize 2: a third distinct key makes the size 3, so the eldest entry
            // goes. A put under a key already present does not grow the size and evicts nothing.
            if (size() <= maxSize)
                return false;
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    private void evict(String key, CacheItem item) {
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(key, file.getPath(), success);
            }
        }
    }

    /**
     * Creates the item on first use, and that put may evict another entry. For an existing key the
     * get moves the item to most recently used.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Only the status is passed, so a change to cached or progress repeats the item's current
     * status to the listener.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.status);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        item.status = status;
        changed(key, item);
    }

    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = obtain(key);
        item.cached = cached;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int percent) {
        CacheItem item = obtain(key);
        item.progress = percent;
        changed(key, item);
    }

    public synchronized void setStatusWithProgress(String key, int percent, CacheItem.Status status) {
        CacheItem item = obtain(key);
        item.progress = percent;
        item.status = status;
        changed(key, item);
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the live item, so later changes show through it. An unknown key gets a fresh empty
     * item that is not added to the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of the key's file, or "" when the key has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The key whose file is at path, or "" when no item has that file.
     */
    public synchronized String getKey(String path) {
        if (path != null) {
            File file = new File(path);
            String directory = getDirectory();
            for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
                String fileName = entry.getValue().fileName;
                if (fileName.length() > 0 && file.equals(new File(directory, fileName)))
                    return entry.getKey();
            }
        }
        return "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * A name taken from the key's last path segment that no item of this map uses and no file in
     * the directory has, numbered when the plain name is taken.
     */
    public synchronized String createFileName(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        if (name == null || name.length() == 0)
            name = "audio";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // A dot at index 0, as in ".mp3", is not treated as an extension, so the number goes at
        // the end: ".mp3_1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String result = name;
        for (int number = 1; isTaken(result); number++)
            result = base + "_" + number + extension;
        return result;
    }

    /**
     * A name counts as taken when an item holds it even if its file is gone, or when a file of
     * that name exists even if no item holds it.
     */
    private boolean isTaken(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName))
                return true;
        }
        return new File(getDirectory(), fileName).exists();
    }

    /**
     * Copies of the other map's items join this one, replacing items of the same key.
     */
    public void merge(AudioCacheMap other) {
        // The copies are made under other's lock and added under this map's lock, so the two locks
        // are never held together.
        Map<String,CacheItem> added = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
                CacheItem item = new CacheItem();
                item.fileName = entry.getValue().fileName;
                item.status = entry.getValue().status;
                item.progress = entry.getValue().progress;
                item.cached = entry.getValue().cached;
                added.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            // Each put counts as use, so merged items become the most recently used, in other's
            // order. Enough of them can evict this map's own items and delete their files.
            items.putAll(added);
        }
    }

    /**
     * Writes each item's key, file name and cached flag as a JSON array, least recently used
     * first.
     */
    synchronized void writeTo(OutputStream out) throws IOException, JSONException {
        // Status and progress are not written, so a map read back has every item READY with
        // progress 0.
        JSONArray array = new JSONArray();
        for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("file", entry.getValue().fileName);
            object.put("cached", entry.getValue().cached);
            array.put(object);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }

    /**
     * Reads the whole stream into memory before parsing. Each object needs "key", else getString
     * throws JSONException; "file" defaults to "" and "cached" to false. Items go in in array
     * order, so the order writeTo saved comes back as access order.
     */
    static AudioCacheMap readFrom(InputStream in, int maxSize) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            bytes.write(buffer, 0, count);
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.optString("file");
            item.cached = object.optBoolean("cached");
            // These puts go straight into items. An array longer than maxSize therefore evicts its
            // earliest entries and deletes their files, with no report, because the listener is
            // null.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
