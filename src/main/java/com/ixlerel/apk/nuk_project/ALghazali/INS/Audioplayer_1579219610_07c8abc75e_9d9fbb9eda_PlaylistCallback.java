/*
 * Routes one PlaylistRequest's answer for a given item back to the outer activity. A result goes
 * to handleAudioResult together with that item, and an error only stores its message.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_PlaylistCallback implements PlaylistRequest.PlaylistCallback {
    final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda outer;
    final AudioItem item;

    Audioplayer_1579219610_07c8abc75e_9d9fbb9eda_PlaylistCallback(final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult audioResult) {
        this.outer.handleAudioResult(this.item, audioResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only these two codes record the message; every other error code is ignored.
        if (code != PlaylistRequest.ERROR_NO_ENTRY && code != PlaylistRequest.ERROR_UNREADABLE) {
            return;
        }
        // The message replaces any earlier one, and the code itself is not kept.
        this.outer.lastErrorMessage = message;
    }
}
