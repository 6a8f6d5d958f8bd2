/*
 * Plays one audio location at a time with a MediaPlayer that this started service owns. Each start
 * command that carries a location releases the old player and prepares a new one asynchronously.
 * Playback begins only in onPrepared, so onStartCommand returns at once. The static playlist field
 * is written by two static hooks and is shared across service instances.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the location it is started with; a new start stops the previous track. The playlist
 * managers tell it which playlist is current.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    static final String EXTRA_LOCATION = "com.ixlerel.apk.nuk_project.ALghazali.INS.AudioService.extra.LOCATION";

    /**
     * Static, so it outlives any one service instance; whichever hook runs last sets the value.
     */
    private static Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with a null intent or no location leaves the current player untouched.
        final String location = null != intent ? intent.getStringExtra(EXTRA_LOCATION) : null;
        if (null != location) {
            // The previous player is released first, so two tracks never play at the same time.
            release();
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            try {
                player.setDataSource(location);
                player.prepareAsync();
            } catch (IOException e) {
                // A location that cannot be opened is only logged, and the service keeps running
                // with no player.
                Log.w("AudioService", "cannot play " + location, e);
                release();
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated, so playback
        // does not resume.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void release() {
        if (null != player) {
            player.release();
            player = null;
        }
    }
}
