/*
 * Drives the screen through local broadcasts. onCreate registers for the manager's three playlist
 * broadcasts and then starts the load request. A not-loaded reply makes a fresh current playlist
 * and sends an explicit EXPAND request that fills and saves it; the other replies redraw the list.
 * A tap resolves the item through PlaylistRequest and sends the location to AudioService. A long
 * press shows progress dialog 3 and runs a TrackInfoLookup whose callbacks set the track fields
 * and open dialog 2 with the text composeTrackInfo stores.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen: lists the module's playlist, plays a track on a tap and shows its info on a long
 * press. The playlist comes from the module's playlist manager: loaded from its file, or expanded
 * from the resource arrays and saved when there is none. Subclasses name another module or their
 * own callbacks through the small methods below.
 */
public class Audioplayer_Activity extends Activity {
    /**
     * Each EXPAND extra is this prefix plus a name, so the manager has to read the same keys.
     */
    static final String EXTRA_PREFIX = "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.";

    /**
     * Written by the info callback and runnable, and read by updateTrackInfo.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoAvailable;
    /**
     * The location of the last item whose playlist could not be read or named no entry.
     */
    String pendingPlaylistId;

    /**
     * Starts empty, so a dialog 2 built before any lookup shows no message.
     */
    private String trackInfoText = "";
    /**
     * Only one lookup is tracked; starting another cancels this one first.
     */
    private TrackInfoLookup trackInfoLookup;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch and redraw the list from the
     * current playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is built from the overridable prefix, so each subclass module matches its
            // own not-loaded action.
            if ((getPlaylistPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    String getPlaylistPrefix() {
        return Audioplayer_Service_PlaylistManager.getPrefsPrefix();
    }

    Class<?> getPlaylistManager() {
        return Audioplayer_Service_PlaylistManager.class;
    }

    String getPlaylistFile() {
        return "audioplayer_playlist.json";
    }

    Intent createLoadIntent() {
        return Audioplayer_Service_PlaylistManager.createLoadIntent(this, getPlaylistFile());
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_Service_PlaylistManager.getLastPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_Service_PlaylistManager.setLastPlaylist(playlist);
    }

    Playlist createPlaylist() {
        return new Playlist("audioplayer", getString(R.string.title_audioplayer));
    }

    /**
     * Files, titles, descriptions and track types.
     */
    int[] getPlaylistArrays() {
        return new int[] {R.array.audioplayer_files, R.array.audioplayer_titles,
                R.array.audioplayer_descriptions, R.array.audioplayer_track_types};
    }

    PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item) {
        return new AudioPlaylistCallback(this, item);
    }

    InfoCallback createInfoCallback(AudioItem item) {
        return new AudioInfoCallback(this, item);
    }

    Runnable createInfoRunnable(AudioItem item) {
        return new AudioInfoRunnable(this, item);
    }

    Runnable createErrorRunnable() {
        return new AudioErrorRunnable(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(getPlaylistPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getPlaylistPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getPlaylistPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // An intent matches only if the filter lists all of its categories, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so even a fast reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Matches the register in onCreate, so replies no longer reach a destroyed screen; any
        // pending lookup is cancelled too.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopTrackInfoLookup();
        super.onDestroy();
    }

    private void expandPlaylist() {
        setCurrentPlaylist(createPlaylist());
        // Indexes 0 to 3 are taken as files, titles, descriptions and track types; a subclass that
        // returns them in another order would swap those lists.
        final int[] arrays = getPlaylistArrays();
        // This constructor sets both an action and a component, so the intent goes only to this
        // module's manager class. SAVE_AFTER_EXPANDING lets the next start take the loaded path.
        startService(new Intent(getPlaylistPrefix() + "action.EXPAND", null, this, getPlaylistManager())
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFile())
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        final Playlist playlist = getCurrentPlaylist();
        // The list is cleared even when no playlist is current, so stale tracks never stay on
        // screen.
        tracks.clear();
        if (null != playlist) {
            tracks.addAll(playlist.tracks);
        }
        // Every row is redrawn, since the whole list may have changed.
        adapter.notifyDataSetChanged();
    }

    void playTrack(AudioItem item) {
        // Each tap starts a new request; the subclass's callback receives the item along with the
        // result.
        new PlaylistRequest(item, createPlaylistCallback(item)).execute();
    }

    void lookUpTrackInfo(AudioItem item) {
        // Dialog 3 is the progress dialog from onCreateDialog, and the callbacks remove it when
        // the lookup ends.
        showDialog(3);
        stopTrackInfoLookup();
        trackInfoLookup = new TrackInfoLookup(item, createInfoCallback(item), createInfoRunnable(item), createErrorRunnable());
        trackInfoLookup.execute();
    }

    void handleAudioResult(AudioItem item, AudioResult result) {
        // Only the resolved location is sent; AudioService releases any track already playing
        // before preparing this one.
        startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_LOCATION, result.location));
    }

    void stopTrackInfoLookup() {
        if (null != trackInfoLookup) {
            // The field is set to null, so a second call does nothing.
            trackInfoLookup.cancel(false);
            trackInfoLookup = null;
        }
    }

    void updateTrackInfo() {
        // The base screen passes trackPath as the location; subclasses that fill another location
        // field override this method.
        composeTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }

    /**
     * The info text shows each non-empty value on a line of its own.
     */
    final void composeTrackInfo(String... values) {
        // For example, title "Song", artist "" and album "Best" give "Song\nBest".
        // TextUtils.isEmpty also rejects null, so unset fields add no line.
        final List<String> lines = new ArrayList<>();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                lines.add(value);
            }
        }
        trackInfoText = TextUtils.join("\n", lines);
    }

    /**
     * Dialog 2 is built anew with the current info text when it is shown next.
     */
    void resetTrackInfoDialog() {
        // A managed dialog is built once by onCreateDialog and then reused. Removing it makes the
        // next showDialog(2) build it again with the new text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The message is fixed when the dialog is created, which is why resetTrackInfoDialog has
        // to run after the text changes.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            // Indeterminate, because no progress value is ever set.
            progress.setIndeterminate(true);
            return progress;
        }
        // Other ids go to the base class, which returns null.
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView row = new TextView(parent.getContext());
            // Converts 16 dp to pixels: on a screen with density 2.0, the padding is 32 px.
            final int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            // setTextSize(float) uses scaled pixels, so 18 follows the user's font size setting.
            row.setTextSize(18);
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set again on every bind, because a recycled row has to act on its new
            // item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press, so no click follows it.
                    lookUpTrackInfo(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
