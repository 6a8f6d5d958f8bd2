package com.ixlerel.apk.nuk_project.ALghazali.INS;

/**
 * The location to play, as a PlaylistRequest resolved it.
 */
final class AudioResult {
    final String location;

    AudioResult(String location) {
        this.location = location;
    }
}
