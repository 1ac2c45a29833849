/*
 * Keeps the audio cache index in memory as a LinkedHashMap from URI key to CacheItem in access
 * order, so each get or put moves an entry to the tail and the head is the least recently used.
 * Each setter creates the item on demand under the lock. It then calls trim outside the lock,
 * which evicts entries from the head past maxSize and deletes their files, and status setters also
 * notify the status listener. write and read convert the map to and from a JSON array in iteration
 * order, and merge copies another map's items in.
 */
package com.Meldetra.djlealealemilo.viral;

import android.net.Uri;
import android.os.Environment;

import com.Meldetra.djlealealemilo.viral.CacheItem.AudioCacheDownloadStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The audio cache index: one CacheItem per URI, least recently used first. Past maxSize the least
 * recently used entry goes, and its file with it. The savers and loaders use a map on their worker
 * threads, so every access takes the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * Shared placeholder. It is never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile because they are read without the lock, from whatever thread
     * calls trim or a setter. Each is copied into a local once before use, so a concurrent reset
     * to null cannot strike between the check and the call.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.AudioCacheStatusListener statusListener;

    /**
     * 0 or less keeps every entry.
     */
    private final int maxSize;

    /**
     * Access order, so the first entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * deleteListener may be null; trim then deletes files without telling anyone, as read's maps
     * do.
     */
    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey is not an access in an access-order LinkedHashMap, so this check leaves the
     * eviction order unchanged, unlike getItem.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns CacheItem.empty() rather than null for an unknown key; a hit counts as a use and
     * moves the key to the tail.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Unlike getItem, an unknown key yields null here.
     */
    public synchronized AudioCacheDownloadStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    /**
     * Only the field write holds the lock; trim and the listener call run after it is released.
     * That way file deletion and listener code never run while holding this map's monitor. A new
     * key can push the size past maxSize, and trim then evicts from the head, never the key just
     * set.
     */
    public void setStatus(String key, AudioCacheDownloadStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        trim();
        tellStatus(key, status);
    }

    public void setComplete(String key, boolean complete) {
        synchronized (this) {
            obtain(key).complete = complete;
        }
        trim();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        trim();
    }

    /**
     * Both fields change in one locked block, so no reader sees the new progress paired with the
     * old status.
     */
    public void setProgressAndStatus(String key, int progress, AudioCacheDownloadStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        trim();
        tellStatus(key, status);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    /**
     * The URI's last path segment, numbered when another entry already uses it: "a.mp3" becomes
     * "a-1.mp3".
     */
    public synchronized String createFilename(String uri) {
        // For a URI whose path ends in "/music/a.mp3" this is "a.mp3"; a URI with no path segment
        // falls back to "audio".
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" is not split and, if taken, becomes
        // ".mp3-1".
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        String filename = name;
        // Entries of the same uri are ignored, so a re-download keeps its own name. With "a.mp3"
        // and "a-1.mp3" held by other keys, the loop tries both and returns "a-2.mp3".
        for (int number = 1; isFilenameTaken(filename, uri); number++) {
            filename = base + "-" + number + extension;
        }
        return filename;
    }

    /**
     * The item's file goes into the cache directory.
     */
    public void setFilename(String key, String filename) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.filename = filename;
            // The directory is fixed when the name is set, so each entry keeps the directory it
            // was given, whatever getCachePath returns later.
            item.directory = getCachePath();
        }
        trim();
    }

    /**
     * "" for an unknown key and also for a known item without a filename, through pathOf.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    public synchronized String getDirectory(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.directory : "";
    }

    @SuppressWarnings("deprecation")
    public String getCachePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /**
     * Copies the other map's entries in. Where both hold a key, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself returns early. The other map's items are copied under its
        // lock, and that lock is released before this one is taken, so the two locks are never
        // held at once and two maps merging into each other cannot deadlock.
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // A shared key takes the other map's item and, being a put, moves to the tail. Keys
            // this map lacks are appended in the other map's order, so trim evicts this map's
            // older entries first.
            items.putAll(otherItems);
        }
        trim();
    }

    /**
     * Writes the entries, least recently used first, as a JSON array.
     */
    public void write(File file) throws IOException {
        // The JSON is built under the lock but written to disk after it is released, so slow
        // storage does not block setters. JSONException is wrapped so callers handle only
        // IOException.
        JSONArray array = new JSONArray();
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("filename", item.filename)
                            .put("directory", item.directory)
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("complete", item.complete));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        // FileOutputStream truncates an existing file, and try-with-resources closes the writer
        // even when the write fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(array.toString());
        }
    }

    /**
     * Reads what write wrote. A missing file throws FileNotFoundException, content that is not
     * such an array an IOException.
     */
    public static AudioCacheMap read(File file, int maxSize) throws IOException {
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try (Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8")) {
            // The "\\A" delimiter makes the whole file one token; an empty file gives "", which
            // JSONArray rejects, ending as an IOException.
            JSONArray array = new JSONArray(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                CacheItem item = new CacheItem();
                item.filename = object.getString("filename");
                item.directory = object.getString("directory");
                // valueOf throws IllegalArgumentException for an unknown status name, and a
                // missing field throws JSONException; both are wrapped below.
                item.status = AudioCacheDownloadStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.complete = object.getBoolean("complete");
                // Items go straight into the map in file order, which restores the
                // least-recently-used-first order that write saved.
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        // A file holding more entries than maxSize loses its oldest ones here, and their files are
        // deleted. No delete listener is set yet, so nobody is told.
        map.trim();
        return map;
    }

    private static String pathOf(CacheItem item) {
        // An empty filename means no file is assigned yet, so the path is "". Otherwise directory
        // "/x" and filename "a.mp3" give "/x/a.mp3".
        return item.filename.length() == 0 ? "" : new File(item.directory, item.filename).getPath();
    }

    /**
     * Called with the lock held.
     */
    private CacheItem obtain(String key) {
        // The get counts as an access, so touching a key in any setter makes it the most recently
        // used; a new key joins at the tail.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called with the lock held.
     */
    private boolean isFilenameTaken(String filename, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // An entry of the same key does not count as taken.
            if (!entry.getKey().equals(key) && filename.equals(entry.getValue().filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the least recently used entries past maxSize, then deletes their files outside the
     * lock and tells the delete listener.
     */
    private void trim() {
        Map<String, String> removed = new LinkedHashMap<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // A maxSize of 0 or less skips the loop. With maxSize 2 and four entries, the first
            // two are removed. iterator.remove is used because a removal on the map during the
            // loop would throw ConcurrentModificationException.
            while (maxSize > 0 && items.size() > maxSize && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                removed.put(entry.getKey(), pathOf(entry.getValue()));
                iterator.remove();
            }
        }
        for (Map.Entry<String, String> entry : removed.entrySet()) {
            String path = entry.getValue();
            if (path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as deleted; false comes only from an existing
                // file that File.delete could not remove. Entries without a path are skipped and
                // not reported.
                boolean result = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(entry.getKey(), path, result);
                }
            }
        }
    }

    private void tellStatus(String key, AudioCacheDownloadStatus status) {
        AudioCacheApi.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, status);
        }
    }
}
