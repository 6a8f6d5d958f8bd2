/*
 * Runs when a track info lookup on the 1579219610 screen fails; it changes only the dialog and the
 * toast, and leaves the track fields and showingTrackInfo as they were.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.widget.Toast;

final class Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_ErrorRunnable implements Runnable {
    final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda outer;

    Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_ErrorRunnable(final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Failure path: removes dialog 3 and shows a long toast instead of dialog 2.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
