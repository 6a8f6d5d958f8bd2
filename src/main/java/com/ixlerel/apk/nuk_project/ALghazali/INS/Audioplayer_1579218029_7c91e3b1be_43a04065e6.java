/*
 * Points the shared player screen at the 1579218029 module by overriding every hook of
 * Audioplayer_Activity: prefix, manager class, playlist file, playlist id and title, resource
 * arrays and callback classes. Its callbacks write the info fields declared here, not the base
 * class's track fields. updateTrackInfo therefore has to read these fields for dialog 2 to show
 * their values.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.content.Intent;

/**
 * The player screen of the 1579218029 module: its own playlist manager, file, arrays and
 * callbacks. Its track info shows the year in place of the genre.
 */
public class Audioplayer_1579218029_7c91e3b1be_43a04065e6 extends Audioplayer_Activity {
    /**
     * Set by this screen's playlist callback, and only for the no-entry and unreadable error
     * types.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * Set to true by the info callback and runnable after the text is composed.
     */
    boolean trackInfoLoaded;

    @Override
    String getPlaylistPrefix() {
        // The base class builds its broadcast filter and its EXPAND action from this prefix, so
        // both use this module manager's names.
        return Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> getPlaylistManager() {
        return Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.class;
    }

    @Override
    String getPlaylistFile() {
        // The same name serves the load request and the save after expanding, so the next start
        // finds the saved playlist.
        return "audioplayer_1579218029_playlist.json";
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.createLoadIntent(this, getPlaylistFile());
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist createPlaylist() {
        // The base class makes this playlist current before asking the manager to expand the
        // arrays.
        return new Playlist("audioplayer_1579218029", getString(R.string.title_audioplayer_1579218029));
    }

    @Override
    int[] getPlaylistArrays() {
        // Order matters: expandPlaylist reads index 0 as files, 1 as titles, 2 as descriptions and
        // 3 as track types.
        return new int[] {R.array.audioplayer_1579218029_files, R.array.audioplayer_1579218029_titles,
                R.array.audioplayer_1579218029_descriptions, R.array.audioplayer_1579218029_track_types};
    }

    @Override
    PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item) {
        return new Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1579218029_7c91e3b1be_43a04065e6_InfoCallback(this, item);
    }

    @Override
    Runnable createInfoRunnable(AudioItem item) {
        return new Audioplayer_1579218029_7c91e3b1be_43a04065e6_InfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1579218029_7c91e3b1be_43a04065e6_ErrorRunnable(this);
    }

    @Override
    void updateTrackInfo() {
        // Empty values are skipped, so a blank year adds no empty line.
        composeTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }
}
