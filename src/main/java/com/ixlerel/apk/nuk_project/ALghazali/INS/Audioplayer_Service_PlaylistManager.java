/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread. Cancel requests are caught on the main thread in onStartCommand, where they set volatile
 * flags that the worker checks. Each step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so other components can poll it through readStatus and the is helpers without
 * a service instance. The current playlist is held in a static field: loading, expanding and
 * setLastPlaylist replace it, and saving and expanding read it. Outcomes go out as local
 * broadcasts carrying the file name, playlist id or status name.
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

public class Audioplayer_Service_PlaylistManager
		extends IntentService
{
	/**
	 * Returns UNKNOWN when the preferences are missing or hold no status; otherwise it parses the
	 * enum name that writeStatus stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			result = PlaylistStatus.valueOf(status);
		}

		return result;
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Intent actions the service accepts. createLoadIntent builds LOAD, and CANCEL takes effect in
	 * onStartCommand rather than in onHandleIntent.
	 */
	private static final String			ACTION_LOAD				= "com.ixlerel.apk.nuk_project.ALghazali.INS.Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.PlaylistManager.action.LOAD";

	private static final String			ACTION_EXPAND			= "com.ixlerel.apk.nuk_project.ALghazali.INS.Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.PlaylistManager.action.EXPAND";

	private static final String			ACTION_SAVE				= "com.ixlerel.apk.nuk_project.ALghazali.INS.Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.PlaylistManager.action.SAVE";

	private static final String			ACTION_CANCEL			= "com.ixlerel.apk.nuk_project.ALghazali.INS.Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.PlaylistManager.action.CANCEL";

	/**
	 * Names the SharedPreferences file that holds the status, and serves as the prefix of every
	 * broadcast action below.
	 */
	private static final String			PREFS_NAME				= "com.ixlerel.apk.nuk_project.ALghazali.INS.Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.PlaylistManager";

	private static final String			DEFAULT_PREFS_NAME_PREFIX = PREFS_NAME + ".";

	private static final String			STATUS_KEY				= "STATUS";

	/**
	 * Local broadcast actions that report outcomes; ERROR carries the status name so receivers can
	 * tell which step failed and how.
	 */
	private static final String			ACTION_PLAYLIST_SAVED		= PREFS_NAME + ".broadcast.PLAYLIST_SAVED";

	private static final String			ACTION_PLAYLIST_LOADED	= PREFS_NAME + ".broadcast.PLAYLIST_LOADED";

	private static final String			ACTION_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String			ACTION_ERROR				= PREFS_NAME + ".broadcast.ERROR";

	private static final String			ACTION_PLAYLIST_EXPANDED	= PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys. The four resource id extras name string array resources read during EXPAND, and
	 * the max age extra limits how old a loaded file may be.
	 */
	private static final String			EXTRA_FILENAME				= "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.FILENAME";

	private static final String			EXTRA_STATUS				= "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.STATUS";

	private static final String			EXTRA_PLAYLIST_ID			= "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.PLAYLIST_ID";

	private static final String			EXTRA_FILES_RES_ID			= "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.FILES_RES_ID";

	private static final String			EXTRA_TITLES_RES_ID			= "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.TITLES_RES_ID";

	private static final String			EXTRA_DESCRIPTIONS_RES_ID	= "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String			EXTRA_TRACK_TYPES_RES_ID	= "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String			EXTRA_MAX_AGE_MILLISECS		= "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String			EXTRA_SAVE_AFTER_EXPANDING  = "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate, which runs before any request reaches onHandleIntent.
	 */
	private LocalBroadcastManager	broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
	 * worker thread uses them; SAVE also stores its loader in this field.
	 */
	private volatile Playlist.PlaylistLoader		loader;

	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Static, so the playlist outlives a single service instance and is shared with every caller
	 * in the process.
	 */
	private static Playlist				lastPlaylist;

	/**
	 * Set by a CANCEL request. The worker checks it after a load and before an expand.
	 */
	private volatile boolean				cancelled;

	/**
	 * Mirrors the last value written to preferences; broadcastError and the not loaded broadcast
	 * send this field's name.
	 */
	private volatile PlaylistStatus		status					= PlaylistStatus.UNKNOWN;

	public Audioplayer_Service_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread.
		super("Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness
	 * check, so a file of any age is read.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return (result);
	}

	static public String getPrefsPrefix()
	{
		return DEFAULT_PREFS_NAME_PREFIX;
	}

	/**
	 * Returns the playlist only when the file opens and passes the age check. Every other outcome
	 * returns null and leaves the reason either in status (NOT_FOUND, ERROR_LOADING, STALE) or,
	 * for a cancel, in the loader's state.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before open, so the age is measured from the start of the request.
				final long now = System.currentTimeMillis();

				loader.open(this, fileName);

				// A failed open sets ERROR_LOADING; a cancelled one returns null with the status
				// unchanged, and the caller detects the cancel.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return result;

				// Example: with the one day default of 86,400,000 ms and a file stamped 25 hours
				// ago, the age is 90,000,000 ms, so the status becomes STALE and null is returned.
				// A timestamp in the future gives a negative age and is also STALE.
				final long playlistAge = now - loader.timestamp;

				// A non-positive maxAge accepts a playlist of any age
				if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it as
					// lastPlaylist and broadcasts LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException _e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException _e)
			{
				_e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (result);
	}

	/**
	 * Rejects a null playlist, or a null or empty file name, with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a new loader stored in the loader field and
	 * writes it, ending in either SAVED plus a saved broadcast or ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Every status change goes through here, so the field and the stored preference hold the same
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any context
	 * without a service instance and still report the last step written after the service has
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus readStatus = readStatus(contextWrapper);

		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus readStatus = readStatus(contextWrapper);

		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		final Intent broadcast = new Intent();

		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends the current status name, so the failure status must be set before calling. The file
	 * name and playlist id are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent broadcast = new Intent();

		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new status as soon as setStatus returns.
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone, so a save in progress is not cut
		// off; a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// LOAD sets LOADING, checks the file name, loads, checks for a cancel, and then sends
			// exactly one of NOT_LOADED, LOADED or an error broadcast.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);

				// A cancel that arrived during the load wins over its result. The expander check
				// also counts an expander left in the field by an earlier EXPAND in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// NOT_LOADED carries the status that loadPlaylist left, such as STALE or
				// NOT_FOUND, so the receiver knows why nothing was loaded.
				if (playlist == null)
				{
					final Intent broadcast = new Intent();

					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				else
				{
					final Intent broadcast = new Intent();

					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast is sent, so a receiver calling getLastPlaylist
					// sees this playlist.
					setLastPlaylist(playlist);

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPAND works on lastPlaylist, so a LOAD or setLastPlaylist must supply one
				// first; with none the status is ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = getLastPlaylist();

				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String currentPlaylistId = currentPlaylist.id;

				// The four array resource ids default to 0 when missing, so callers must pass all
				// of them, because each one is read with getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a file name other than empty. A null name
				// passes this check, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist result = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descr = resources.getStringArray(descrResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies onto the expander the current playlist's description,
							// artwork, author and category, which its constructor does not take,
							// before building.
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;

							result = expander.expand(files, titles, descr, trackTypes).build();
						}
					}
				}
				// A cancel during the expand takes precedence over a built result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (result != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist, which also replaces lastPlaylist below.
					AudioService.onPlaylistExpanded(result);

					if (result != null)
					{
						final Intent broadcast = new Intent();

						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces lastPlaylist before the broadcast, so receivers and a later
						// SAVE get the expanded playlist.
						setLastPlaylist(result);

						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Runs only after the expanded broadcast, so receivers see EXPANDED first and
					// then either SAVED or an error.
					if (saveAfterExpanding)
					{
						savePlaylist(result, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever lastPlaylist holds; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getLastPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each request arrives, before the worker reaches it, so a cancel
	 * takes effect while an earlier request is still being processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf ends the service, so onDestroy also runs its own cancel checks on a
				// running loader or expander.
				stopSelf();
			}
		}

		// The superclass still queues the cancel intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
