package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$16 implements PlaylistRequest.PlaylistCallback {
    final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda this$0;
    final AudioItem item;

    Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$16(final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda audioplayer_1579219610_07c8abc75e_9d9fbb9eda, final AudioItem item) {
        this.this$0 = audioplayer_1579219610_07c8abc75e_9d9fbb9eda;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult audioResult) {
        // Passes the result and the item to the outer class.
        Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.access$3300(this.this$0, this.item, audioResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 record the message; every other error code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.this$0.lastErrorMessage = message;
    }
}
