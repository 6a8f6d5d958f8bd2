/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome by local broadcast. onHandleIntent dispatches on the action: load goes
 * through loadPlaylist, expand builds a new playlist from four string-array resources with a
 * PlaylistExpander, and save hands the current playlist to savePlaylist. Every status change goes
 * through setStatus, which keeps the volatile field and a SharedPreferences entry in step, so the
 * static getStatus helpers can report progress without a service instance. The static
 * currentPlaylist is set by the loaded and expanded broadcasts and read by expand and save. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the running loader or
 * expander for the worker to notice.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import static com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistStatus.*;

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

public class Audioplayer_1579215127_64324e390c_1abab18f68_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives the service instance that IntentService stops once its queue is
	 * empty; expand and save read it, so a successful load or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker writes it while onDestroy reads it on the main thread;
	 * broadcastError and the not-loaded broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and read by the worker; once set it stays true
	 * for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the loader of the latest load or save, so that cancel and onDestroy can reach it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private static final String PACKAGE = "com.ixlerel.apk.nuk_project.ALghazali.INS.Audioplayer_1579215127_64324e390c_1abab18f68" ;

    public Audioplayer_1579215127_64324e390c_1abab18f68_PlaylistManager() {
		super("Audioplayer_1579215127_64324e390c_1abab18f68_PlaylistManager");
	}

	/**
	 * Shared base for the broadcast and action names and for the preferences file name.
	 */
	public static String getPrefix() {
		return PACKAGE + ".PlaylistManager.";
	}

	private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";

	protected static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	protected static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	protected static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	protected static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	protected static final String ERROR = BROADCAST_PREFIX + "ERROR";


	private static final String ACTION_PREFIX = getPrefix() + "action.";

	protected static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	protected static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	protected static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";


	/**
	 * Built from its own literal rather than getPrefix, so the extra keys do not share the action
	 * and broadcast prefix.
	 */
	public static final String EXTRA_PREFIX = "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * When absent, a load uses one day; createLoadIntent puts 0, which turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


	private static final String PREFERENCES = PACKAGE + ".PlaylistManager";

	private static final String PREF_STATUS = "STATUS";


	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, falling back to UNKNOWN when no entry exists; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES,
				ContextWrapper.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, UNKNOWN.name()));
		}
		return status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading, so isLoading and isSavingOrExpanding are both true during
	 * an expand.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == EXPANDING;
	}

	/**
	 * Puts a max age of 0, so a stored playlist loads whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1579215127_64324e390c_1abab18f68_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, because savePlaylist reuses the loader
		// field for the write.
		if (status != SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		// Load path: a null or empty filename gives ERROR_LOADING at once; otherwise the cancel
		// checks run after loadPlaylist returns.
		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist pl = loadPlaylist(filename, maxAgeMillis);

			// A cancel wins even when a playlist was read, and an expander left from an earlier
			// expand in this instance is checked too.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// On the null branch the status is whatever loadPlaylist last set, such as STALE,
			// NOT_FOUND or ERROR_LOADING, and receivers read it from EXTRA_STATUS.
			if (pl != null) {
				broadcastPlaylistLoaded(pl, filename);
			} else {
				final Intent localIntent = new Intent();
				localIntent.setAction(PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expanded = null;
			// The ids default to 0, so the sender must supply all four ids for getStringArray to
			// find real arrays.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int trackTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int trackDescriptionsId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, because "".equals(null) is false, but
			// savePlaylist then rejects it and the status becomes ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesId);
						final String[] titles = resources.getStringArray(trackTitlesId);
						final String[] descriptions = resources.getStringArray(trackDescriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						expander.description = playlist.description;
						expander.copyright = playlist.copyright;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Catches a cancel that onStartCommand delivered while expand was running.
			if (expander != null && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}

			if (expanded != null) {
				setStatus(EXPANDED);
				// AudioService, the broadcast and currentPlaylist all get the expanded playlist.
				AudioService.onPlaylistExpanded(expanded);
				broadcastPlaylistExpanded(expanded);
				if (saveAfterExpanding) {
					// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlist.id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while the worker is busy; the intent is still passed on and later falls through
	 * onHandleIntent doing nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error, and leaves the
	 * status to tell which; it is non-null only after FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return pl;
		}
		try {
			// Taken before open, so the time spent opening does not count toward the age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);

			if (loader.hasFailed()) {
				setStatus(ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasFailed()) {
				return pl;
			}

			// Example: with the one-day default of 86,400,000 ms and a timestamp two days old,
			// createdAge is 172,800,000, which is larger, so the status becomes STALE.
			final long createdAge = now - loader.timestamp;

			// a positive max age rejects stored playlists that are too old or dated in the future
			if (maxAgeMillis > 0
					&& (createdAge < 0 || createdAge > maxAgeMillis)) {
				setStatus(STALE);
				return pl;
			}

			// If readPlaylist throws IOException, pl stays null and the catch sets ERROR_LOADING.
			pl = loader.readPlaylist(this);

			setStatus(FRESH);
			AudioService.onPlaylistLoaded(pl);
		} catch (FileNotFoundException e) {
			setStatus(NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return pl;
	}

	/**
	 * Every status change must go through here, so that the field and the stored preference never
	 * differ.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		saveStatus(PREF_STATUS, value);
	}

	/**
	 * Sends the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist,
			final String filename) {
		if (playlist != null) {
			final Intent localIntent = new Intent();
			localIntent.setAction(PLAYLIST_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The load path sets currentPlaylist only here, so a failed or cancelled load keeps
			// the previous playlist.
			setCurrentPlaylist(playlist);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent localIntent = new Intent();
			localIntent.setAction(PLAYLIST_EXPANDED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);

		// Replaces the loader field with one that wraps the playlist; this is the loader that
		// onDestroy spares while SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES,
				ContextWrapper.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				// Uses commit, which writes synchronously, so getStatus sees the new value as soon
				// as this returns.
				spe.commit();
			}
		}
	}

}
