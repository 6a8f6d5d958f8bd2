package com.ixlerel.apk.nuk_project.ALghazali.INS;

/**
 * What a client bound to AudioCacheService (through ServiceBinder) calls on it.
 */
public interface AudioCache {

    interface Listener {
        void setItemState(String key, CacheItem.State state);
    }

    void cancelDownload(String url);

    CacheItem getCacheItem(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    void updateCacheItem(String key, int sizeKb, CacheItem.State newState);

    void openCacheFile(String filename);

    void mergeCacheFile(String filename);
}
