/*
 * Turns a saved cache file back into a live cache map on the IntentService worker thread and hands
 * it to AudioCacheService. The static read is also used by AudioCacheUpdater when no map is
 * registered, and it expects the JSON layout that AudioCacheSaver.save writes. The outcome reaches
 * callers only as a local broadcast whose action ends in the result word, so a listener must
 * register each result action it cares about.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app file FILENAME into a new cache map and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a file written by AudioCacheSaver.save; the items are READY.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // For a missing file, length() gives 0 and the FileInputStream constructor throws
        // FileNotFoundException, which onHandleIntent reports as FILE_NOT_FOUND rather than ERROR.
        final File file = context.getFileStreamPath(filename);
        final byte[] content = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(content);
        }
        final JSONArray items = new JSONArray(new String(content, StandardCharsets.UTF_8));
        // Each load gets a fresh map of the default size with no delete listener. Putting items in
        // file order keeps the least-recently-used-first order. If the file holds more items than
        // that size, removeEldestEntry evicts the earliest ones as they are added, and drop
        // deletes their downloaded files.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            // A missing field or wrong type throws JSONException, which abandons the whole load
            // instead of skipping that item.
            map.putItem(new CacheItem(item.getString("key"), item.getString("file"), item.getInt("size"),
                    CacheItem.State.READY, item.getBoolean("downloaded")));
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
        String result = "ERROR";
        try {
            // The map is registered before the broadcast is sent, so a receiver of LOADED can
            // already fetch it by filename.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to come before
            // the multi-catch below or the code would not compile.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
        }
        final Intent broadcast = new Intent("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME", filename);
        // The flag is not acted on here; it is copied from the request to the reply and defaults
        // to false.
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
