/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * with local broadcasts. Progress is kept as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences, so other components can query it through readStatus and the is*
 * helpers. The static loadedPlaylist carries data between requests: LOAD sets it, EXPAND reads it
 * and replaces it with the expanded playlist, and SAVE writes it to a file. CANCEL is intercepted
 * in onStartCommand on the main thread, which flags the work and stops the service, and
 * onHandleIntent checks that flag after each step. onCreate must run before any request, because
 * every broadcast goes through the manager it obtains.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ixlerel.apk.nuk_project.ALghazali.INS.Audioplayer_1579223259_d9d1751de8_6fef963ed8.PlaylistManager.";
    /**
     * Names the preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String SHARED_PREFERENCES_KEY = "com.ixlerel.apk.nuk_project.ALghazali.INS.Audioplayer_1579223259_d9d1751de8_6fef963ed8.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Package-visible because both incoming requests and outgoing broadcasts carry the file name
     * under this key.
     */
    static final String EXTRA_FILENAME = "com.ixlerel.apk.nuk_project.ALghazali.INS" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.apk.nuk_project.ALghazali.INS" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.apk.nuk_project.ALghazali.INS" + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.apk.nuk_project.ALghazali.INS" + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.apk.nuk_project.ALghazali.INS" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.apk.nuk_project.ALghazali.INS" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.apk.nuk_project.ALghazali.INS" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.apk.nuk_project.ALghazali.INS" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.apk.nuk_project.ALghazali.INS" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written from onStartCommand and onDestroy on the main thread and read on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the last value persisted by setStatus, and sendErrorBroadcast reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager() {
        super("Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist.
     *
     * @param context  used to create the intent
     * @param filename name of the playlist file
     * @return {@link Intent} to be used in {@link
     * Context#startService(Intent)}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which enforces only
        // positive ages. An intent without this extra gets one day instead (see onHandleIntent).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or throws. Every case except
     * cancellation also sets a status, and onHandleIntent then sets CANCELLED_LOADING for a
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long allowedAgeMilliSecs) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while it runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of the
                // request.
                long startTimeMillis = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }

                // Example: a timestamp 1,000 ms before the start gives an age of 1,000, which a
                // one-day limit of 86,400,000 accepts. A timestamp in the future gives a negative
                // age and is rejected as STALE.
                long ageInMillis = startTimeMillis - playlistLoader.timestamp;

                if (allowedAgeMilliSecs > 0) {
                    if (ageInMillis < 0 || ageInMillis > allowedAgeMilliSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist in the
                // static field and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even when the service is not
     * running. It returns UNKNOWN when nothing has been stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            resultStatus = PlaylistStatus.valueOf(statusAsString);
        }

        return resultStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or null file name ends with ERROR_SAVING and an error broadcast.
     * Otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Attaches the current status, so callers must call setStatus before this. The file name and
     * playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
        // during an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All three send paths use this manager, so broadcasts are delivered only within the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Make sure loader/expander is cancelled. Don't check cancelled-variable.

        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, in the order they were queued.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra falls back to one day, while createLoadIntent always
            // supplies 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation wins even over a successful load: the loaded playlist is then discarded
            // and is not stored.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers can fetch it at once
                    // through getLoadedPlaylist.
                    Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager.loadedPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded, for example NOT_FOUND, STALE or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist stored earlier by LOAD or setLoadedPlaylist.
            Playlist loadedPlaylist = Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            String playlistId = loadedPlaylist.id;

            // Each id names a string-array resource, the extras default to 0, and the four arrays
            // are passed to expand side by side.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes the empty-string test, so with the flag set it reaches
            // savePlaylist, which rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is seeded with the loaded playlist's id, title and metadata, so
                    // the expanded playlist keeps the same identity.
                    playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                    if (playlistExpander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlistExpander.description = loadedPlaylist.description;
                        playlistExpander.author = loadedPlaylist.author;
                        playlistExpander.artwork = loadedPlaylist.artwork;
                        playlistExpander.copyright = loadedPlaylist.copyright;

                        newPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }

            }

            // Cancellation is checked first, so a cancelled expansion reports CANCELLED_EXPANDING
            // even if a playlist was built.
            if ((playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else if (newPlaylist != null) {
                // Order here: AudioService is notified, then the static playlist is replaced and
                // broadcast, and then the optional save moves the status on to SAVING and SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager.loadedPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is currently stored, and a null one ends with ERROR_SAVING.
            savePlaylist(Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager.loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect while an
     * earlier intent is still being handled. The super call still queues the CANCEL intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the rest of this service instance, so requests still queued
                // behind the cancel report cancellation.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Cancel and stop the service.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Uses commit rather than apply, so the status is on disk before the next step and
        // readStatus in other components sees it at once. This blocks the worker thread briefly.
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

}
