/*
 * Writes a cache map from AudioCacheService to app-private storage on a foreground IntentService,
 * and supplies the notification that AudioCacheUpdater also uses. The map is looked up by filename
 * when the intent is handled, so it has to be registered first; an unknown name gives ERROR and
 * leaves the file untouched. getItems copies the items under the map's lock, so the save sees one
 * consistent snapshot while the main thread keeps changing the map.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, then broadcasts
 * SAVED or ERROR with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id 2, so the two foreground services post separate
     * notifications.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /**
     * The file is a JSON array of the items, least recently used first.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        final JSONArray items = new JSONArray();
        // Item state is not written, which is why the loader restores every item as READY.
        for (final CacheItem item : map.getItems()) {
            items.put(new JSONObject()
                    .put("key", item.key)
                    .put("file", item.fileName)
                    .put("size", item.sizeKb)
                    .put("downloaded", item.downloaded));
        }
        // Opening the stream truncates the old content, so after a successful write the file holds
        // exactly this snapshot.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, before the base class queues the intent, so the
        // service is already in the foreground when onHandleIntent runs.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, which handles one queued intent at a time.
        final String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A null map means nothing is registered under this name, and the result stays ERROR.
        if (null != map) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        // Adding the default category below lets a receiver filter that lists CATEGORY_DEFAULT
        // match this broadcast.
        final Intent broadcast = new Intent("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
