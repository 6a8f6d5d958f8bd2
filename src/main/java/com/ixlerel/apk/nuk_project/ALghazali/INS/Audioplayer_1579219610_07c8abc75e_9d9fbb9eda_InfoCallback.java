/*
 * Copies a finished lookup's results into the 1579219610 screen's track fields and opens the info
 * dialog.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_InfoCallback implements InfoCallback {
    final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda outer;
    final AudioItem item;

    Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_InfoCallback(final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and location always come from the
        // item, and the comment is always cleared.
        this.outer.removeDialog(3);
        // After this the activity holds no lookup reference, so a later stopTrackInfoLookup has
        // nothing to cancel.
        this.outer.stopTrackInfoLookup();
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        // Composing must come before resetTrackInfoDialog and showDialog, because onCreateDialog
        // reads the composed text when it rebuilds dialog 2.
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.resetTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
