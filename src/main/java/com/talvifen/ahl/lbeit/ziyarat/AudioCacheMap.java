/*
 * Keeps the audio cache's entries in an access-ordered LinkedHashMap, so iteration runs from least
 * to most recently used and trimming starts at the oldest. Setters reach entries through item,
 * which adds a missing key and trims at once; load and mergeFrom trim after adding. Map changes
 * happen under the instance's lock, while status notifications, file deletion and delete callbacks
 * run after it is released. save writes entries oldest first and load reads them back in that
 * order, so a reloaded map keeps its ranking.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's entries, keyed by source URI and kept in least recently used order. Past maxSize
 * entries the least recently used unpinned ones go, and their files with them.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String fileName, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "Android/data/com.talvifen.ahl.lbeit.ziyarat/files/audio";

    AudioCacheApi.StatusListener statusListener;
    /**
     * Told about each file trim deleted; when null, files are still deleted but nobody hears of
     * it.
     */
    DeleteCallback deleteCallback;
    private final int maxSize;
    /**
     * With access order, get and put move an entry to the newest end; containsKey and iteration do
     * not, so contains, save and isHeldByOther leave the ranking alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            // item creates the entry if missing, so setting status on an unknown key adds it and
            // may evict an older one.
            item(key).status = status;
        }
        // Notifying after the lock is released keeps listener code from running while the map is
        // locked.
        notifyStatus(key, status);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            status = item.status;
        }
        notifyStatus(key, status);
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public void setPinned(String key, boolean pinned) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = item(key);
            item.pinned = pinned;
            status = item.status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setFilePath(String key, String filePath) {
        // Null becomes empty, which isCached and getDisplayName read as no file.
        item(key).filePath = filePath != null ? filePath : "";
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Only a recorded file path makes an entry cached; its status is not checked.
        return item != null && item.filePath.length() > 0;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get a fresh item rather than null, and nothing is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The file's name when one is recorded, else the last segment of the key.
     */
    public String getDisplayName(String key) {
        String path = getFilePath(key);
        String name = path.length() > 0 ? new File(path).getName() : Uri.parse(key).getLastPathSegment();
        return name != null ? name : key;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's last segment, with "-1", "-2"... before the
     * extension while another entry holds that path.
     */
    public synchronized String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // My Song.mp3 becomes My_Song.mp3.
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot in the base: .hidden gets no extension and numbers
        // as .hidden-1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getAbsolutePath();
        // Only paths recorded by other entries count, not files on disk, and the entry for this
        // uri may keep its own path. Example: if other keys hold My_Song.mp3 and My_Song-1.mp3,
        // the result is My_Song-2.mp3.
        for (int i = 1; isHeldByOther(path, uri); i++) {
            path = new File(getDirectory(), base + "-" + i + extension).getAbsolutePath();
        }
        return path;
    }

    /**
     * Takes in the other map's entries; where both hold a key, the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Both maps now share the same CacheItem objects, and each put moves its key to
                // the newest end.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim(null);
    }

    public synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("filePath", item.filePath)
                        .put("pinned", item.pinned)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the entries of a file written by save, oldest first.
     */
    public void load(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.filePath = object.getString("filePath");
                    item.pinned = object.getBoolean("pinned");
                    item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    // A key already present is replaced and moves to the newest end.
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        // A file with more entries than maxSize loses its oldest unpinned ones here, their files
        // included.
        trim(null);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Passing the new key keeps its own insertion from evicting it even when every older
            // entry is pinned: with maxSize 2 and pinned A and B, adding C leaves three entries.
            trim(key);
        }
        return item;
    }

    private boolean isHeldByOther(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().filePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the least recently used unpinned entries, except keep, while past maxSize, then
     * deletes their files and reports each deletion.
     */
    private void trim(String keep) {
        Map<String, String> evicted = new LinkedHashMap<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // Example: maxSize 2 holding pinned A and unpinned B and C, with new D as keep: B and
            // C are removed, leaving A and D.
            while (items.size() > maxSize && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                if (!entry.getValue().pinned && !entry.getKey().equals(keep)) {
                    evicted.put(entry.getKey(), entry.getValue().filePath);
                    iterator.remove();
                }
            }
        }
        for (Map.Entry<String, String> entry : evicted.entrySet()) {
            File file = new File(entry.getValue());
            // Entries with no path, or whose file is already gone, are dropped without a callback.
            if (entry.getValue().length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(entry.getKey(), entry.getValue(), success);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }
}
