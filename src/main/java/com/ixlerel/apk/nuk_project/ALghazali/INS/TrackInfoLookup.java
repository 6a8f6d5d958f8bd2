package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of one item off the main thread. Unless it was cancelled, it answers on the
 * main thread: an http(s) location runs the fallback, a read runs the callback (null when nothing
 * was found), a failure runs the error runnable.
 */
final class TrackInfoLookup extends AsyncTask<Void, Void, TrackInfo> {
    private final AudioItem audioItem;
    private final InfoCallback callback;
    private final Runnable fallback;
    private final Runnable error;
    private boolean remote;
    private boolean failed;

    TrackInfoLookup(AudioItem audioItem, InfoCallback callback, Runnable fallback, Runnable error) {
        this.audioItem = audioItem;
        this.callback = callback;
        this.fallback = fallback;
        this.error = error;
    }

    @Override
    protected TrackInfo doInBackground(Void... params) {
        final String location = audioItem.location;
        if (location.startsWith("http://") || location.startsWith("https://")) {
            remote = true;
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(location);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (null == artist && null == album && null == genre && null == year) {
                return null;
            }
            return new TrackInfo(artist, album, genre, year);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (remote) {
            fallback.run();
        } else if (failed) {
            error.run();
        } else {
            callback.onTrackInfo(trackInfo);
        }
    }
}
