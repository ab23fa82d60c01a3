package com.ixlerel.dev12180.app159317;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: a track's URL (the key) to its CacheItem, in the order the entries were
 * added. Past its capacity the oldest entry is dropped and its file deleted. Maps are loaded and
 * saved on worker threads while the service changes them, so every access holds the map's lock;
 * the status listener is called outside it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A shared placeholder map, told apart by identity.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    volatile CacheStatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getMaxCacheItems(), null);
    }

    public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxItems) {
                    return false;
                }
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        if (item.downloaded && item.path.length() > 0) {
            final boolean success = new File(item.path).delete();
            final DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(item.fileName, item.path, success);
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        final CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setCached(String key, boolean cached) {
        setDownloaded(key, cached);
    }

    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * A path under the cache directory named after the URL's file that no file takes yet, so a
     * download never mistakes an older file for its own.
     */
    public String createPath(String key) {
        final String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev12180.app159317/files/audio_cache").getAbsolutePath();
    }

    /**
     * Where the file is written while it downloads; "" while the entry has no path.
     */
    public String getTempPath(String key) {
        final String path = getPath(key);
        return path.length() > 0 ? path + DownloadWorker.TEMP_SUFFIX : "";
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * The newer map's entries are added to this one, replacing those with the same key.
     */
    public void merge(AudioCacheMap newer) {
        final List<CacheItem> added;
        synchronized (newer) {
            added = new ArrayList<>(newer.items.values());
        }
        synchronized (this) {
            for (CacheItem item : added) {
                items.put(item.fileName, item);
            }
        }
    }

    /**
     * Reads an index saved by save from the app's private files. A missing file throws
     * FileNotFoundException; a cancel leaves the entries read so far.
     */
    public void load(Context context, String file, CancelableTask task) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final InputStream in = context.openFileInput(file);
        try {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0 && !task.isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        if (task.isCancelled()) {
            return;
        }
        try {
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final CacheItem item = new CacheItem(o.getString("key"));
                item.path = o.getString("path");
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.downloaded = o.getBoolean("downloaded");
                item.progress = o.getInt("progress");
                synchronized (this) {
                    items.put(item.fileName, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes the entries, oldest first, to the app's private file; a cancel before the write
     * leaves the file as it was.
     */
    public void save(Context context, String file, CancelableTask task) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    if (task.isCancelled()) {
                        return;
                    }
                    array.put(new JSONObject()
                            .put("key", item.fileName)
                            .put("path", item.path)
                            .put("state", item.state.name())
                            .put("downloaded", item.downloaded)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
        final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
