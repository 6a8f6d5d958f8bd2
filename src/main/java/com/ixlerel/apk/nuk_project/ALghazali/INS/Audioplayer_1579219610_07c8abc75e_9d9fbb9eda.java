package com.ixlerel.apk.nuk_project.ALghazali.INS;

/**
 * The player screen of Audioplayer_Activity's module, with its own callbacks.
 */
public class Audioplayer_1579219610_07c8abc75e_9d9fbb9eda extends Audioplayer_Activity {
    String lastErrorMessage;
    String trackLocation;
    boolean showingTrackInfo;

    static void access$3300(Audioplayer_1579219610_07c8abc75e_9d9fbb9eda activity, AudioItem item, AudioResult result) {
        activity.handleAudioResult(item, result);
    }

    static void access$5300(Audioplayer_1579219610_07c8abc75e_9d9fbb9eda activity) {
        activity.stopTrackInfoLookup();
    }

    static void access$5100(Audioplayer_1579219610_07c8abc75e_9d9fbb9eda activity) {
        activity.updateTrackInfo();
    }

    static void access$5500(Audioplayer_1579219610_07c8abc75e_9d9fbb9eda activity) {
        activity.resetTrackInfoDialog();
    }

    @Override
    PlaylistRequest.PlaylistCallback createPlaylistCallback(AudioItem item) {
        return new Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$17(this, item);
    }

    @Override
    Runnable createInfoRunnable(AudioItem item) {
        return new Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$19(this);
    }

    @Override
    void updateTrackInfo() {
        composeTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }
}
