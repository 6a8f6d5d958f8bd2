/*
 * Holds a playlist's metadata and tracks, with two helpers that produce one. PlaylistLoader reads
 * a playlist from, or writes it to, a private app file as a JSON object; PlaylistExpander fills
 * one from parallel arrays, one track per index. Both helpers keep a volatile state that starts
 * PENDING, becomes RUNNING while working and ends DONE, FAILED or CANCELLED. A cancel set from
 * another thread stops open's read loop and expand's loop and is kept rather than replaced by the
 * end state. readPlaylist returns null until open has parsed a file, and save writes the playlist
 * given to the constructor.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader stores it as JSON in an app file; PlaylistExpander
 * builds it from the resource arrays of a player module.
 */
public class Playlist {
    final String id;
    final String title;
    /**
     * Optional metadata: null when the JSON file lacks the key or the expander's caller left it
     * unset.
     */
    String description;
    String author;
    String category;
    String copyright;
    String artwork;
    /**
     * Tracks in playlist order, filled in index order from the JSON tracks array or the expander's
     * list.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from an app file (open, then readPlaylist) or saves the one it was made
     * with (save). The state may be set to CANCELLED from another thread.
     */
    static class PlaylistLoader {
        /**
         * PENDING until open, save or expand starts, RUNNING while it works, then one of the three
         * end states; CANCELLED may be written from outside at any time.
         */
        enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * volatile so a cancel written by another thread is seen by open's read loop without
         * locking.
         */
        volatile State state = State.PENDING;

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * Set by a successful open, reset to null by a failed parse, or given to the constructor
         * for save.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException; content that is no playlist leaves the
         * state FAILED.
         */
        void open(Context context, String filename) throws IOException {
            // A loader cancelled before starting does nothing and stays CANCELLED; readPlaylist
            // then returns whatever the constructor set, null for the no-argument one.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int count;
                // A cancel stops the copy; whatever was read is still parsed, but finish leaves
                // the state CANCELLED whether parsing succeeds or not.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    content.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // The state is set before rethrowing, so a caller that catches the exception also
                // sees hasFailed, unless a cancel came first.
                finish(State.FAILED);
                throw e;
            }
            try {
                final JSONObject json = new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
                // timestamp, id and tracks are required and throw JSONException when absent; the
                // other playlist fields fall back to null.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("title", null));
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.copyright = json.optString("copyright", null);
                playlist.artwork = json.optString("artwork", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A track may lack title, description or type, which become null, but one
                    // track without location fails the whole file.
                    final JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString("title", null), track.getString("location"),
                            track.optString("description", null), track.optString("type", null)));
                }
                finish(State.DONE);
            } catch (JSONException e) {
                // The partly built playlist is dropped, so after a parse failure readPlaylist
                // returns null, not half a file.
                playlist = null;
                finish(State.FAILED);
            }
        }

        Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist together with the time of saving.
         */
        void save(Context context, String filename) throws IOException {
            // Unlike open, save starts whatever the current state is.
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONObject json = new JSONObject();
                // open later reads this value back into the loader's timestamp field.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // JSONObject.put with a null value removes the key, so a null field is left out of
                // the file and open reads it back as null through optString.
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("copyright", playlist.copyright);
                json.put("artwork", playlist.artwork);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("location", item.location)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                json.put("tracks", tracks);
                // Encoded as UTF-8 to match the decoding in open; MODE_PRIVATE replaces any
                // earlier content of the file.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                // Wrapped so save only ever throws IOException for these failures, after recording
                // FAILED.
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * A cancel that came in meanwhile is kept.
         */
        private void finish(State result) {
            // Example: open sets RUNNING, another thread sets CANCELLED, then finish(DONE) finds
            // the state is no longer RUNNING and leaves CANCELLED.
            if (state == State.RUNNING) {
                state = result;
            }
        }
    }

    /**
     * Builds a playlist with the given metadata and one track per entry of the resource arrays.
     */
    static class PlaylistExpander {
        /**
         * Only id and title go through the constructor; the other metadata fields are assigned
         * directly by the caller before build.
         */
        private final String id;
        private final String title;
        String description;
        String author;
        String category;
        String copyright;
        String artwork;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Uses PlaylistLoader's state values; volatile so cancel from another thread stops
         * expand's loop.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Stops early once cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An expander cancelled before starting returns at once with no tracks added.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            // titles, descriptions and trackTypes need at least as many entries as files, since
            // all four are indexed by the same i; a shorter one throws
            // ArrayIndexOutOfBoundsException, and extra entries are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the loop keeps the tracks added so far and the state CANCELLED.
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.DONE;
            }
            return this;
        }

        /**
         * Works in any state; after a cancel it holds only the tracks added before it, and each
         * call gives a new Playlist with its own list holding the same AudioItem objects.
         */
        Playlist build() {
            final Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.copyright = copyright;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }
    }
}
