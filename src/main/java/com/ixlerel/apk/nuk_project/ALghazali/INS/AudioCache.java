package com.ixlerel.apk.nuk_project.ALghazali.INS;

/**
 * The audio cache that AudioCacheService keeps; its listener hears of every item state change.
 */
public interface AudioCache {

    interface Listener {
        void setItemState(String key, CacheItem.State state);
    }
}
