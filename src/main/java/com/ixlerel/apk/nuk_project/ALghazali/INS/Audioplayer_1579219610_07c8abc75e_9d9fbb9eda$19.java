package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.widget.Toast;

final class Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$19 implements Runnable {
    final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda this$0;

    Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$19(final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda audioplayer_1579219610_07c8abc75e_9d9fbb9eda) {
        this.this$0 = audioplayer_1579219610_07c8abc75e_9d9fbb9eda;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Failure path: removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) instead
        // of dialog 2.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
