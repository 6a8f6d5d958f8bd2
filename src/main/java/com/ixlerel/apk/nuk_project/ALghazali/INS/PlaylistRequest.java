package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Resolves the location of one AudioItem off the main thread and answers on the main thread. A
 * location ending in .m3u or .pls is a playlist whose first entry is the result; any other
 * location is its own result.
 */
final class PlaylistRequest extends AsyncTask<Void, Void, AudioResult> {
    /**
     * Codes given to onError: UNREADABLE when the playlist could not be opened or read, NO_ENTRY
     * when it was read to the end without an entry.
     */
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NO_ENTRY = -3;

    interface PlaylistCallback {
        void onResult(AudioResult audioResult);

        /**
         * playlistId receives the item's location.
         */
        void onError(String playlistId, int code);
    }

    private final AudioItem audioItem;
    private final PlaylistCallback callback;
    /**
     * Set only on the paths where doInBackground returns null.
     */
    private int error;

    PlaylistRequest(AudioItem audioItem, PlaylistCallback callback) {
        this.audioItem = audioItem;
        this.callback = callback;
    }

    @Override
    protected AudioResult doInBackground(Void... params) {
        final String location = audioItem.location;
        final String lower = location.toLowerCase(Locale.ROOT);
        final boolean pls = lower.endsWith(".pls");
        if (!pls && !lower.endsWith(".m3u")) {
            return new AudioResult(location);
        }
        // The content is decoded as UTF-8 whatever the server declares, and the stream is closed
        // with the reader.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(location), StandardCharsets.UTF_8))) {
            String line;
            while (null != (line = reader.readLine())) {
                line = line.trim();
                if (pls) {
                    final int pos = line.indexOf('=');
                    // Example: "File1=song.mp3" matches, with "File" compared ignoring case, and
                    // gives "song.mp3"; "File1=" is skipped because nothing follows the '=', as
                    // are lines such as "Title1=..." and "[playlist]".
                    if (line.regionMatches(true, 0, "File", 0, 4) && pos > 0 && pos < line.length() - 1) {
                        return new AudioResult(line.substring(pos + 1).trim());
                    }
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    return new AudioResult(line);
                }
            }
            error = ERROR_NO_ENTRY;
        } catch (IOException e) {
            error = ERROR_UNREADABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(AudioResult audioResult) {
        if (null != audioResult) {
            callback.onResult(audioResult);
        } else {
            callback.onError(audioItem.location, error);
        }
    }

    private static InputStream open(String location) throws IOException {
        // Only a 2xx response is read; any other status becomes an IOException, which
        // doInBackground reports as ERROR_UNREADABLE.
        if (location.startsWith("http://") || location.startsWith("https://")) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(location.startsWith("file://") ? location.substring(7) : location);
    }
}
