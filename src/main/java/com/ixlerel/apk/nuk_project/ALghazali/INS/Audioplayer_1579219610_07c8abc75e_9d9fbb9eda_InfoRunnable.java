/*
 * Fills the outer activity's track info from one playlist item alone, then opens its info dialog.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_InfoRunnable implements Runnable {
    final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda outer;
    final AudioItem item;

    Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_InfoRunnable(final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the lookup stopped before any field is rewritten.
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLookup();
        this.outer.resetTrackInfoDialog();
        this.outer.trackTitle = this.item.title;
        // Only the title and location come from the item; the other fields are blanked, not kept
        // from an earlier track.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
