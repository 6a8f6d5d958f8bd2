/*
 * Records a finished download in a cache file on a foreground IntentService worker. If
 * AudioCacheService holds the map for that file, the live map is changed and saved, so memory and
 * disk stay in step. Otherwise a private copy is read from disk, changed and written back, and
 * that copy is not registered. The reply repeats every extra of the request, so the sender can act
 * on the download that triggered it.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves that file, then broadcasts SAVED or ERROR carrying back
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;
    private static final String EXTRA = "com.ixlerel.apk.nuk_project.ALghazali.INS.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        // Any other action skips the update but still broadcasts ERROR.
        if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (null == map) {
                    // If the file is missing, read throws FileNotFoundException, an IOException,
                    // so the result stays ERROR.
                    map = AudioCacheLoader.read(this, filename);
                }
                // Only the base name is stored, for example abc from /x/audio_cache/abc;
                // getFilePath later joins it with the cache directory. If the key is absent,
                // item() creates its entry here before both setters run.
                map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
                map.setDownloaded(key, true);
                AudioCacheSaver.save(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        final Intent broadcast = new Intent("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, AUDIO_CACHE_FILENAME included, into the
        // reply.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
