/*
 * Background service that holds the current audio cache map, downloads audio files into it, and
 * keeps it in named cache files through separate loader, saver and updater services. Callers
 * either use its public methods directly or send action intents to onStartCommand, and both routes
 * end in the same private helpers. The worker services report back over local broadcasts, and the
 * four inner receivers turn those reports into map updates, bookkeeping of work in flight and this
 * service's own AudioCache broadcasts. The state they share is the current map, a static registry
 * of maps keyed by file name, and the lastChangeTime and lastSaveTime timestamps that decide
 * whether a save is needed. Each download start raises a counter that holds a foreground
 * notification; each finished, cancelled or failed download lowers it, and at zero the service
 * saves and leaves the foreground.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCache methods below all act on the map held in the cache field, and return neutral
 * fallbacks once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Capacity argument for every AudioCacheMap this service creates; getDefaultCacheSize also
     * exposes it inside the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Cache maps registered by file name
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the current map belongs to, empty while the map is unnamed. An empty
     * name makes openCacheFile carry the entries into the first file opened, and makes
     * saveIfChanged do nothing because startSaving ignores empty names.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSaving sets it, and any SAVED, CANCELLED or ERROR from the
     * saver for that name clears it; a second save of the same name is skipped until then.
     */
    private String saveFileName;
    /**
     * Name of the load in flight: loadFile skips a name equal to it, and the loader receiver
     * clears it when that load ends.
     */
    private String loadFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * A file name to load once the tracked save ends. The saver receiver loads and clears it, and
     * loadFile clears it when that name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * Bumped on every load, merge and item state change. hasUnsavedChanges() compares it with
     * lastSaveTime: a change at 1000 ms after a save at 900 ms means there are unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED, not the time that save finished.
     */
    private long lastSaveTime;
    /**
     * When the tracked save was started; it becomes lastSaveTime once that save is SAVED.
     */
    private long saveStartTime;
    /**
     * Urls whose download this service started or saw reported as DOWNLOADING. An end event for a
     * listed url lowers activeDownloads even when the download belongs to another cache file. Set
     * back to null whenever it empties.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Process-local broadcasts carry all traffic with the worker services and with clients.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Extra receiver of item state changes; cacheEventListener forwards to it when it is not null.
     */
    private AudioCache.Listener listener;

    /**
     * showForegroundNotification raises it once per started download and each end event lowers it.
     * It is clamped at zero, where the service saves and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The registry is static, so a registered map outlives a service instance for as long as the
     * process lives. A null or empty name is ignored. A null map removes the entry instead of
     * being stored, which matters because ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (null != filename && filename.length() > 0) {
            if (null == cacheMaps) {
                // Created lazily on the first registration.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != cacheMaps) {
                if (null != map) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (null != filename && filename.length() > 0 && null != cacheMaps) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Start (or modify existing) foreground notification
     *
     * @param notification Notification to use
     */
    private void showForegroundNotification(Notification notification) {
        // Each call stands for one download and must be balanced by one end event that lowers the
        // counter. Progress updates reuse this notification id, so notify() changes this
        // foreground notification in place.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel id here must equal the one
        // getNotificationBuilder passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // Low importance, hidden on the lock screen, and no badge, light or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, and this keeps it unless it was replaced
        // by the shared empty map. The map gets cacheEventListener only here, because that
        // listener is declared after the cache field and is still null when the initializer runs.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
        }
        cache.statusListener = cacheEventListener;

        // FileDownloaderReceiver gets the five download outcomes. The null checks register each
        // receiver at most once per instance.
        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no tracked save, so the first startSaving for any name goes ahead.
                saveFileName = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no tracked load, so the first loadFile for any name goes ahead.
                loadFileName = "";
            }
        }

        // AudioCacheUpdater reports on downloads that FileDownloaderReceiver forwarded for
        // recording in other cache files.
        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so no worker broadcast arrives during teardown. As
        // a result, the save that saveIfChanged may start below is not tracked by this instance.
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only when something changed since the last tracked save, and only when the map has
        // a file name.
        saveIfChanged();

        // Clearing the listeners stops a map that stays in the static registry from calling into
        // this destroyed service.
        if (null != cache) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on, every public accessor returns its null fallback.
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service. Every action returns
        // START_NOT_STICKY, so the system does not restart the service after it kills it.
        if (intentAction.equals("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.action.START")) {
        } else if (intentAction.equals("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME extra falls back to the current file; if both are empty,
            // startSaving ignores the request.
            String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
            if (null == filename || filename.length() == 0) {
                if (null != currentFileName && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // hasUnsavedChanges() holds.
            if (!intent.getBooleanExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (intentAction.equals("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; loadFile drops a null or empty name.
            String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
            if (null == filename || filename.length() == 0) {
                if (null != currentFileName && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadFile(filename);
        } else if (intentAction.equals("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.action.SET_ITEM")) {

        } else if (intentAction.equals("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.action.DOWNLOAD")) {
            // The extras are passed to downloadFile as they are; a missing AUTOPLAY_INTENT gives
            // null.
            String url = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, autoplayPendingIntent);
        } else if (intentAction.equals("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.action.DELETE")) {
            // Deletion runs asynchronously, and its result arrives as a DELETED or ERROR
            // broadcast.
            String url = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Declared before the cache field because field initializers run in order; placed after it,
     * the initial map would get a null delete listener. Each deletion attempt the map reports
     * becomes either a DELETED broadcast or an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String url, String cachePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, cachePath);
            } else {
                broadcastError(url, getString(R.string.unable_to_delete_file, cachePath));
            }
        }
    };

    /**
     * Replaced by switchCache and by the loader receiver, and set to null in onDestroy.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);

    /**
     * Every state change the map reports counts as a change for saving, is broadcast as
     * STATUS_CHANGE, and is passed on to listener.
     */
    private AudioCache.Listener cacheEventListener = new AudioCache.Listener() {
        @Override
        public final void setItemState(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, state);
            if (null != listener) {
                listener.setItemState(key, state);
            }
        }
    };

    /**
     * Skipped for a null or empty name, a null map, or while a save of the same name is in flight.
     * Only the name travels in the intent, so the map is first registered under that name, where
     * getCacheMap finds it. On Android O and later, the saver must bring itself to the foreground
     * soon after this start.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (null != filename && filename.length() > 0) {
            if (null != cache && !filename.equals(saveFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cache);
                saveIntent.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME", filename);
                saveFileName = filename;
                // Taken before the saver starts. Example: a save starts at 2000 ms, a change comes
                // at 2050 ms, then SAVED arrives; lastSaveTime becomes 2000, below 2050.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * An unknown file gets a fresh map, which is registered and loaded. Either map, when merge is
     * true, first receives the entries of the current map; a known file's map is reused.
     */
    private void switchCache(String filename, boolean merge) {
        // The registry decides whether the file is already known.
        AudioCacheMap targetCache = getCacheMap(filename);
        if (null == targetCache) {
            AudioCacheMap previousCache = cache;
            // A fresh map needs cacheEventListener set by hand, since the constructor takes only
            // the delete listener.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
            cache.statusListener = cacheEventListener;
            if (merge && null != previousCache) {
                cache.merge(previousCache);
            }
            registerCacheMap(filename, cache);
            // Requests a load of the file. When its LOADED broadcast arrives for the current file,
            // the loader receiver calls switchCache again, which then reuses whatever map is
            // registered under the name.
            loadFile(filename);
        } else {
            // Listeners are set again because a map from the registry may carry none; onDestroy
            // clears them.
            targetCache.deleteListener = cacheListener;
            targetCache.statusListener = cacheEventListener;
            if (merge) {
                // The identity check stops a map from merging into itself, which happens when the
                // loader receiver switches to the file that is already current.
                if (null != cache && targetCache != cache) {
                    targetCache.merge(cache);
                }
            }
            cache = targetCache;
        }
        // Set in both branches, so the loader's LOADED broadcast for this name passes the
        // current-file check in the loader receiver.
        currentFileName = filename;
    }

    /**
     * Starts AudioCacheLoader for the name unless the same load is already in flight; null or
     * empty names are ignored. loadFileName stays set until the loader reports LOADED for the
     * current file, or CANCELLED, ERROR or FILE_NOT_FOUND for this load.
     */
    final void loadFile(String filename) {
        if (null != filename && filename.length() > 0) {
            if (!filename.equals(loadFileName)) {

                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME", filename);
                loadFileName = filename;
                startService(loadIntent);

                // A direct load of the queued name satisfies the queue, so the saver receiver will
                // not load it a second time.
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName. With an unnamed map, startSaving does nothing
     * and the changes stay pending.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Saves the current map under the given name even when nothing has changed.
     */
    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Client-facing broadcasts use the AudioCache action names and the default category, and carry
     * the file, url or path as extras.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic failure with no message and an empty FILE extra. It is used where a failing load,
     * save or download supplies no text.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Failure tied to one url, carrying its message.
     */
    final void broadcastError(String url, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILE", url);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String url, String cachePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI", url);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String url, String cachePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI", url);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by downloadFile instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String url, String cachePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI", url);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Delegates to the current map. Whatever change the map reports through statusListener reaches
     * cacheEventListener, which marks the cache as changed and broadcasts it. Does nothing after
     * onDestroy.
     */
    public final void setItemState(String key, CacheItem.State newState) {
        if (null != cache) {
            cache.setItemState(key, newState);
        }
    }

    /**
     * state must not be null, since its name() is read.
     */
    void broadcastStatusChanged(String key, CacheItem.State state) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.STATUS", state.name());
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: a change at 1500 ms, with the last tracked save started at 1200 ms, gives true.
     * Before any save or change, both fields are zero and the result is false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Like setItemState, these three methods delegate to the current map and do nothing after
     * onDestroy.
     */
    public final void setCacheItemSize(String key, int sizeKb) {
        if (null != cache) {
            cache.setItemSize(key, sizeKb);
        }
    }

    public final void updateCacheItem(String key, int sizeKb, CacheItem.State newState) {
        if (null != cache) {
            cache.updateItem(key, sizeKb, newState);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (null != cache) {
            cache.setDownloaded(key, flag);
        }
    }

    /**
     * Merges another cache file into the current map without switching to it; filename must not be
     * null. A file once flagged not found, by a finished merge or a missing file, is never
     * requested again, and the current file is never merged into itself. The loader reports back
     * with MERGE_AND_DELETE set, which sends the loader receiver down its merge path.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            {
                if (filename.length() > 0) {
                    // The flags live in the same private preferences file that markNotFound
                    // writes, keyed as notfound_ plus the file name.
                    SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                    if (null != pref) {
                        notFound = pref.getBoolean("notfound_" + filename, false);
                    }
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFileName)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME", filename);
                    // loadFileName is not set here, so several merges may run at once and a merge
                    // never blocks a regular load.
                    loadIntent.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Switch to another cache file; the current one is saved first when it has a name.
     */
    public final void openCacheFile(String filename) {
        // filename must not be null. Opening the current file again does nothing.
        if (filename.length() > 0) {
            if (null != cache) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // An unnamed map has nowhere to be saved, so its entries are carried into the
                // opened file instead.
                if (null == currentFileName || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Otherwise, the current map is registered and saved under its own name before the
                // switch, and it is not merged into the new map.
                registerCacheMap(currentFileName, cache);
                saveFile(currentFileName);
            }
            // Also reached when cache is null; the save is then skipped.
            switchCache(filename, false);
        }
    }

    /**
     * Static and given a context so the inner receiver can call it; apply() writes the flag
     * asynchronously. Example: a file named music.cache is flagged under the key
     * notfound_music.cache.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != pref) {
                SharedPreferences.Editor sharedPrefEdit = pref.edit();
                if (null != sharedPrefEdit) {
                    sharedPrefEdit.putBoolean("notfound_" + filename, true);
                    sharedPrefEdit.apply();
                }
            }
        }
    }

    /**
     * Completes loads started by loadFile and merges started by mergeCacheFile; the
     * MERGE_AND_DELETE extra tells them apart. A LOADED for a regular load counts only for the
     * current file, while CANCELLED, ERROR and FILE_NOT_FOUND count only when they match
     * loadFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean isMerged = false;
                        {
                            // A merge needs a map already registered under the merged file name
                            // and never targets the current file. Otherwise nothing happens and no
                            // broadcast is sent.
                            if (filename.length() > 0 && !filename.equals(currentFileName)) {
                                AudioCacheMap targetCache = getCacheMap(filename);
                                if (null != targetCache) {
                                    if (null != targetCache) {
                                        // The loaded map receives the current entries and takes
                                        // over as the current map. It is registered under the
                                        // current file name so later saves and opens find it
                                        // there.
                                        targetCache.deleteListener = cacheListener;
                                        targetCache.statusListener = cacheEventListener;
                                        if (targetCache != cache) {
                                            if (null != cache) {
                                                targetCache.merge(cache);
                                            }
                                        }
                                        cache = targetCache;
                                        registerCacheMap(currentFileName, cache);
                                    }
                                    {
                                        // the merged file is no longer needed
                                        File localCacheFile = getFileStreamPath(filename);
                                        // getFileStreamPath resolves the name inside the app's
                                        // private files directory. The deletion runs
                                        // asynchronously and its result is not used.
                                        String localCacheFilePath = localCacheFile.getAbsolutePath();
                                        if (localCacheFile.exists()) {
                                            FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.Callback() {
                                                @Override
                                                public final void onComplete(boolean result) {

                                                }
                                            });
                                            fd.execute(localCacheFilePath);
                                        }
                                    }
                                    // Flagged and dropped from the registry, so mergeCacheFile
                                    // never loads this file again and the map stays registered
                                    // only under the current name.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (null != cacheMaps) {
                                        cacheMaps.remove(filename);
                                    }

                                    isMerged = true;
                                }
                            }
                        }
                        if (isMerged) {
                            // The merged entries count as unsaved, so the next saveIfChanged
                            // writes them to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        {
                            if (filename.equals(currentFileName)) {
                                {
                                    // When a map is registered under this name, switchCache reuses
                                    // it and merges the current entries into it, skipping the
                                    // merge if that map is already current. If none is registered,
                                    // switchCache requests another load, which loadFile skips
                                    // because loadFileName still holds this name until the line
                                    // below.
                                    switchCache(filename, true);
                                    if (filename.equals(pendingFileName)) {
                                        pendingFileName = "";
                                    }
                                    // Loading counts as a change, so the merged state is saved at
                                    // the next saveIfChanged.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                    loadFileName = "";
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
                // Reported only when it matches the tracked load.
                if (null != filename && filename.equals(loadFileName)) {
                    broadcastCancelled(filename);
                    loadFileName = "";
                }
            } else if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
                // Merge failures produce no broadcast; only a failure of the tracked load is
                // broadcast, as a generic error.
                if (!intent.getBooleanExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.MERGE_AND_DELETE", false)) {
                    if (null != filename && filename.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            } else if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
                // A file missing during a merge is flagged so later merges skip it; a missing file
                // on a regular load is reported like an error.
                if (intent.getBooleanExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks only the save named in saveFileName and ignores reports for other names. Whatever the
     * outcome, the tracking is cleared so the next startSaving for that name proceeds, and any
     * queued file name is loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
                if (null != filename && filename.equals(saveFileName)) {
                    // Changes made while the saver ran may be missing from the file, so they
                    // stay unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    saveFileName = "";
                    // The queued load starts only after the save has ended, so the two never
                    // overlap.
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
                if (null != filename && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);
                    saveFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FILENAME");
                if (null != filename && filename.equals(saveFileName)) {
                    // The saver's error text, if any, is not passed on.
                    broadcastError();
                    saveFileName = "";
                    if (null != pendingFileName && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader reports into item states, client broadcasts, notification updates and
     * counter changes. Each report names the cache file its download was started for, which
     * downloadFile and cancelDownload fill with currentFileName at that moment.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrentCache = false;
            {
                // A report applies to the current map when it names the current file, or when the
                // current map holds the url whatever file the report names.
                isCurrentCache = (null != filename && filename.equals(currentFileName));
            }
            if ("com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI");
                if (null != url && url.length() > 0) {
                    if (isCurrentCache || cache.contains(url)) {
                        String cachePath = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TO_PATH");

                        // The state change marks the cache as changed. The url is tracked as
                        // pending without raising activeDownloads; only showForegroundNotification
                        // raises the counter.
                        cache.setItemState(url, CacheItem.State.DOWNLOADING);
                        addPendingDownload(url);

                        broadcastDownloading(url, cachePath);
                    }
                }
            }
            if ("com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI");
                if (null != url && url.length() > 0) {
                    if (isCurrentCache || cache.contains(url)) {
                        String cachePath = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TO_PATH");

                        // Both the downloaded flag and the state are set, and the state change
                        // also marks the cache as changed.
                        cache.setDownloaded(url, true);
                        cache.setItemState(url, CacheItem.State.DOWNLOADED);

                        // A cancelled PendingIntent is ignored so the rest of the handling still
                        // runs.
                        if (intent.getBooleanExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUTOPLAY_INTENT");
                            if (null != autoplayPendingIntent) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Evaluated before the url leaves pendingDownloads, because
                        // isPendingDownload would report false afterwards.
                        boolean needsDecrement = isCurrentCache || isPendingDownload(url);

                        if (null != pendingDownloads) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, cachePath);

                        // Example: with two downloads running, the counter goes from 2 to 1 and
                        // the notification stays. The next end event brings it to 0, which saves
                        // any changes and removes the notification.
                        if (needsDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentCache) {
                        // the download belongs to another cache file: let the updater record it there
                        String cachePath = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TO_PATH");
                        // The updater needs a file name, a url and a path; a report missing any of
                        // them is not forwarded.
                        if (null != filename && filename.length() > 0
                                && null != url && url.length() > 0
                                && null != cachePath && cachePath.length() > 0) {
                            Intent updateIntent = new Intent(
                                    "com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheUpdater.action.SET_DOWNLOADED", null /* data */, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT included,
                                // are copied first. The three extras set next override any of the
                                // same name.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.KEY", url);
                            updateIntent.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.PATH", cachePath);
                            // On Android O and later, the updater must bring itself to the
                            // foreground soon after this start.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI");
                if (null != url && url.length() > 0) {
                    if (isCurrentCache || cache.contains(url)) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TOTAL_BYTES", 0);
                        String cachePath = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TO_PATH");
                        {
                            // Shows only the last path segment, so /sdcard/audio/talk.mp3 becomes
                            // talk.mp3. Backslashes are tried only when the path has no slash; a
                            // path with neither is shown whole.
                            String location = "";
                            if (null != cachePath) {
                                location = cachePath;
                                int pos = location.lastIndexOf('/');
                                if (pos < 0) {
                                    pos = location.lastIndexOf('\\');
                                }
                                if (pos >= 0) {
                                    location = location.substring(pos + 1);
                                }
                            }
                            // Reuses the shared builder, so the text set here stays in it until
                            // downloadFile resets it. Notifying under the foreground id updates
                            // the foreground notification rather than adding a second one.
                            Notification notification =
                                    getNotificationBuilder()
                                            .setContentText(location)
                                            .setProgress((int) totalBytes, (int) progressBytes, false)
                                            .build();
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            } else if ("com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI");
                if (null != url && url.length() > 0) {
                    if (isCurrentCache || cache.contains(url)) {
                        // The state is set only for an item of the current map, but the counter
                        // below may still drop for a pending url of another file.
                        cache.setItemState(url, CacheItem.State.CANCELLED);
                    }

                    // Unlike DOWNLOADED, the url leaves pendingDownloads only when the counter
                    // is lowered, also when the cache file was switched since it started.
                    boolean needsDecrement = isCurrentCache || isPendingDownload(url);
                    if (needsDecrement) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI");
                if (null != url && url.length() > 0) {
                    if (isCurrentCache || cache.contains(url)) {
                        cache.setItemState(url, CacheItem.State.ERROR);

                        {
                            String errorMessage = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.ERROR_MESSAGE");
                            // A non-empty downloader message is broadcast with its url in place of
                            // the generic broadcastError().
                            if (null != errorMessage && errorMessage.length() > 0) {
                                broadcastError(url, errorMessage);
                            } else {
                                broadcastError();
                            }
                        }
                    }

                    // The counter drops whether or not the item was in the current map, as long as
                    // the report names the current file or the url was pending.
                    boolean needsDecrement = isCurrentCache || isPendingDownload(url);
                    if (needsDecrement) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded,
     * reading the KEY and PATH extras set when forwarding. activeDownloads drops only for a url
     * that is still pending, so a download already settled by the downloader report is not counted
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.KEY");
                if (null != url && url.length() > 0) {
                    String cachePath = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.PATH");

                    // Autoplay is read from the extras copied from the downloader report when it
                    // was forwarded.
                    if (intent.getBooleanExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUTOPLAY_INTENT");
                        if (null != autoplayPendingIntent) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPendingDownload(url)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, cachePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // A url that is no longer pending is still reported to clients, but the
                        // counter is left alone.
                        broadcastDownloaded(url, cachePath);
                    }
                }
            } else if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.KEY");
                if (null != url && url.length() > 0) {
                    // Cancellation and failure in the updater only settle the counter; clients get
                    // no broadcast.
                    if (isPendingDownload(url)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.KEY");
                if (null != url && url.length() > 0) {
                    if (isPendingDownload(url)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Returns true when the url is already pending, already on disk, or a download was started.
     * Returns false for a null map or an empty url, or when StorageUtils.isAvailable() reports no
     * storage.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        if (isPendingDownload(url)) {
            return true;
        }

        {
            if (null != cache) {
                if (null != url && url.length() > 0) {
                    if (!overwrite) {
                        // A map entry whose file has vanished is downloaded again instead of
                        // reported as cached.
                        if (cache.isCached(url)) {
                            String cachePath = cache.getFilePath(url);
                            if (new File(cachePath).exists()) {
                                cache.setItemState(url, CacheItem.State.READY);
                                broadcastAlreadyInCache(url, cachePath);
                                return true;
                            }
                        }
                    }
                    if (StorageUtils.isAvailable()) {

                        // QUEUED is set before the request goes out, so cancelDownload can already
                        // cancel it.
                        cache.setItemState(url, CacheItem.State.QUEUED);
                        {
                            // The directory is created on demand; an existing one is left as it
                            // is.
                            File dir = new File(cache.getDirectory());
                            dir.mkdirs();
                        }
                        {
                            // The map chooses and records the target file name before the path is
                            // read for TO_PATH.
                            String filename = cache.createFileName(url);
                            cache.setFileName(url, filename);
                        }

                        {
                            Intent downloadService = new Intent(this, FileDownloader.class);
                            downloadService.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI", url);
                            downloadService.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TO_PATH", cache.getFilePath(url));
                            downloadService.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.ACCEPT_HEADER", "audio/*");
                            downloadService.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUTOPLAY", autoplay);
                            // Ties the download to the file name current at this moment; the
                            // receiver compares it with currentFileName when reports arrive to
                            // decide where the result is recorded.
                            downloadService.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            downloadService.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TIMESTAMP", System.currentTimeMillis());
                            if (null != autoplayPendingIntent) {
                                downloadService.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            }
                            downloadService.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.OVERWRITE", false);
                            {
                                // text/html is passed to the downloader as an unacceptable
                                // response type.
                                ArrayList<String> mimeTypes = new ArrayList<>();
                                mimeTypes.add("text/html");
                                downloadService.putStringArrayListExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                            }
                            // The text is reset because the shared builder keeps the file name
                            // from the last progress update. This also raises activeDownloads
                            // before the downloader can report back.
                            showForegroundNotification(getNotificationBuilder().setContentText("").build());
                            startService(downloadService);

                            // Marking the url pending makes repeated requests return true without
                            // a second download, and lets end events from another cache file still
                            // lower the counter.
                            addPendingDownload(url);

                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only queued or running items are cancelled. The counter and the state change follow the
     * downloader's CANCELLED broadcast, not this method.
     */
    public final void cancelDownload(String url) {
        if (null != cache) {
            if (null != url && url.length() > 0) {
                {
                    CacheItem.State state = cache.getItemState(url);
                    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                        Intent cancelDownload = new Intent(
                                "com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.action.CANCEL", null /* data */, getApplicationContext(), FileDownloader.class);
                        cancelDownload.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI", url);
                        cancelDownload.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelDownload.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        startService(cancelDownload);
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as the map lists the url as cached, before the asynchronous delete
     * completes; the outcome arrives as DELETED or ERROR. If the file is already gone, the entry
     * is reset at once with no DELETED broadcast. Returns false for a null map, an empty url,
     * unavailable storage or an uncached url.
     */
    public final boolean deleteCachedFile(final String url) {
        if (null != cache) {
            if (null != url && url.length() > 0) {
                if (StorageUtils.isAvailable()) {
                    if (cache.isCached(url)) {
                        final String path = cache.getFilePath(url);
                        if (null != path && path.length() > 0) {
                            if (new File(path).exists()) {
                                // The callback may come after onDestroy has cleared the field.
                                final AudioCacheMap itemCache = cache;
                                FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public final void onComplete(boolean result) {
                                        if (result) {
                                            // Success clears the downloaded flag and returns the
                                            // item to READY.
                                            itemCache.setDownloaded(url, false);
                                            itemCache.setItemState(url, CacheItem.State.READY);
                                            broadcastDeleted(url, path);
                                        } else {
                                            broadcastError(url, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                fd.execute(path);
                            } else {
                                cache.setDownloaded(url, false);
                                cache.setItemState(url, CacheItem.State.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * These accessors read the current map and, after onDestroy, return neutral results: an empty
     * item, false, or an empty string.
     */
    public final CacheItem getCacheItem(String url) {
        if (null != cache) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String url) {
        if (null != cache) {
            return cache.contains(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (null != cache) {
            return cache.isCached(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (null != cache) {
            return cache.getFilePath(url);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (null != cache) {
            return cache.getDirectory();
        }
        return "";
    }

    public final String getItemKey(String path) {
        if (null != cache) {
            return cache.getKey(path);
        }
        return "";
    }

    /**
     * Null-safe: returns false while no download is pending or for a null url.
     */
    final boolean isPendingDownload(String url) {
        return null != pendingDownloads && null != url && pendingDownloads.contains(url);
    }

    /**
     * Created lazily and dropped again whenever it empties. ArraySet ignores a url added twice,
     * which happens when a DOWNLOADING report follows downloadFile.
     */
    private void addPendingDownload(String url) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Sent when the downloader reports that an item of the current map has started downloading.
     */
    void broadcastDownloading(String url, String cachePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.apk.nuk_project.ALghazali.INS.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.FROM_URI", url);
        broadcast.putExtra("com.ixlerel.apk.nuk_project.ALghazali.INS.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * One builder serves the first foreground notification and every progress update, and its
     * channel id must match the channel created in onCreate. setOnlyAlertOnce keeps repeated
     * updates from alerting again, and setOngoing keeps the user from swiping the notification
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
