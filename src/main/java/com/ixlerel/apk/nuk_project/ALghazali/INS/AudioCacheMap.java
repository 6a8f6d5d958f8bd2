package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The url -> CacheItem map of one cache file. Every access is synchronized, so the service's main
 * thread and a saver's worker thread may share it. It keeps at most size items: past that the
 * least recently used item is dropped, its downloaded file deleted and deleteListener told.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String url, String cachePath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCache.Listener statusListener;
    volatile DeleteListener deleteListener;

    private final int size;

    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() > AudioCacheMap.this.size) {
                drop(eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    private void drop(final CacheItem item) {
        if (item.downloaded) {
            final String path = getFilePath(item);
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onComplete(boolean result) {
                    final DeleteListener listener = deleteListener;
                    if (null != listener) {
                        listener.onFileDeleted(item.key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The item of key, added when absent. The caller holds the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = new CacheItem(key, "", 0, CacheItem.State.READY, false);
            items.put(key, item);
        }
        return item;
    }

    synchronized void putItem(CacheItem item) {
        items.put(item.key, item);
    }

    /**
     * Copies of the items, least recently used first.
     */
    synchronized List<CacheItem> getItems() {
        final List<CacheItem> result = new ArrayList<>();
        for (final CacheItem item : items.values()) {
            result.add(item.copy());
        }
        return result;
    }

    /**
     * Adds the other map's items, replacing those with the same keys.
     */
    void merge(AudioCacheMap other) {
        for (final CacheItem item : other.getItems()) {
            putItem(item);
        }
    }

    void setItemState(String key, CacheItem.State state) {
        synchronized (this) {
            item(key).state = state;
        }
        final AudioCache.Listener listener = statusListener;
        if (null != listener) {
            listener.setItemState(key, state);
        }
    }

    synchronized void setItemSize(String key, int sizeKb) {
        item(key).sizeKb = sizeKb;
    }

    void updateItem(String key, int sizeKb, CacheItem.State state) {
        setItemSize(key, sizeKb);
        setItemState(key, state);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return null != item && item.downloaded;
    }

    synchronized CacheItem.State getItemState(String key) {
        final CacheItem item = items.get(key);
        return null != item ? item.state : CacheItem.State.READY;
    }

    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return null != item ? item.copy() : CacheItem.empty();
    }

    /**
     * "" when the url has no file name yet.
     */
    synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return null != item ? getFilePath(item) : "";
    }

    private String getFilePath(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /**
     * The app's own folder on external storage, which needs no storage permission.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.apk.nuk_project.ALghazali.INS/files/audio_cache").getPath();
    }

    /**
     * The same url always gets the same name.
     */
    String createFileName(String url) {
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The url whose file is at path, "" when none.
     */
    synchronized String getKey(String path) {
        for (final CacheItem item : items.values()) {
            if (item.fileName.length() > 0 && getFilePath(item).equals(path)) {
                return item.key;
            }
        }
        return "";
    }
}
