package com.ixlerel.apk.nuk_project.ALghazali.INS;

/**
 * One url of the audio cache: the file it is stored in (inside the cache directory), its size in
 * KB, its state and whether the file was downloaded.
 */
public class CacheItem {

    public enum State {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    public String fileName;
    public int sizeKb;
    public State state;
    public boolean downloaded;

    CacheItem(String key, String fileName, int sizeKb, State state, boolean downloaded) {
        this.key = key;
        this.fileName = fileName;
        this.sizeKb = sizeKb;
        this.state = state;
        this.downloaded = downloaded;
    }

    public static CacheItem empty() {
        return new CacheItem("", "", 0, State.READY, false);
    }

    CacheItem copy() {
        return new CacheItem(key, fileName, sizeKb, state, downloaded);
    }
}
