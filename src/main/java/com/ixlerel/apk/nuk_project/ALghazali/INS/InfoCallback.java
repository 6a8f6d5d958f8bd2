package com.ixlerel.apk.nuk_project.ALghazali.INS;

/**
 * Gets the result of a TrackInfoLookup on the main thread; null when nothing was found.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
