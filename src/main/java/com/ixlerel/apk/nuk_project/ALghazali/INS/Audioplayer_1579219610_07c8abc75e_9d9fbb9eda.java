/*
 * Keeps every module setting of Audioplayer_Activity and replaces only the four callback factories
 * and the text composition. Its callbacks fill the inherited track fields plus the trackLocation
 * declared here. updateTrackInfo reads trackLocation in place of the base trackPath.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

/**
 * The player screen of Audioplayer_Activity's module, with its own callbacks.
 */
public class Audioplayer_1579219610_07c8abc75e_9d9fbb9eda extends Audioplayer_Activity {
    /**
     * Written by this screen's playlist callback for the two recorded error types.
     */
    String lastErrorMessage;
    String trackLocation;
    boolean showingTrackInfo;

    @Override
    PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item) {
        return new Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_PlaylistCallback(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_InfoCallback(this, item);
    }

    @Override
    Runnable createInfoRunnable(AudioItem item) {
        return new Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_InfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_ErrorRunnable(this);
    }

    @Override
    void updateTrackInfo() {
        composeTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }
}
