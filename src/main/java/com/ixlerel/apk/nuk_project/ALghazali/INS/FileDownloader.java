/*
 * Runs downloads that arrive as queued intents: each request names a source url, a target path and
 * a request timestamp, and onHandleIntent streams the response body to the file while sending
 * local broadcasts for start, progress and outcome. Cancel intents are handled in onStartCommand
 * on the main thread and recorded in cancelTimes. The worker thread checks that map before
 * connecting, before each buffer read and before reporting success. A cancelled or failed download
 * has its file deleted before CANCELLED or ERROR is sent, and every broadcast copies the request's
 * extras so receivers can match it to the url and path they asked for.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time on its worker thread. Each
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries back the request's
 * extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.action.CANCEL";
    /**
     * A broadcast's action is this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR, and every extra name is EXTRA plus a suffix such as FROM_URI.
     */
    private static final String BROADCAST = "com.ixlerel.apk.nuk_project.ALghazali.INS.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ixlerel.apk.nuk_project.ALghazali.INS.extra.";

    /**
     * Cancel time by url: a download requested at or before it is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, so it exists before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is acted on here, on the main thread, so a running download sees it. The intent is
     * still queued by super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            final String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (null != url) {
                // A cancel with no TIMESTAMP uses the current time, so it stops every request for
                // that url made up to now, the running one included. Example: a request stamped
                // 1000 and a cancel stamped 1200 give 1200 >= 1000, so the request stops; a later
                // request stamped 1300 is not affected. A newer cancel replaces the older time for
                // the same url.
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        final Long cancelTime = cancelTimes.get(url);
        // Equal times count as cancelled; a request without a TIMESTAMP extra has 0, so any
        // recorded cancel for its url stops it.
        return null != cancelTime && cancelTime >= timestamp;
    }

    private Intent broadcast(String name, Intent request) {
        final Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so FROM_URI, TO_PATH and any extras of the
        // caller come back with every broadcast.
        return broadcast.putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        // A missing timestamp reads as 0, the earliest possible time; see isCancelled.
        final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // TO_PATH is required: java.io.File throws NullPointerException for a null path.
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        String error = null;
        // A request cancelled while still queued sends no DOWNLOADING and opens no connection;
        // error stays null, so it ends as CANCELLED below.
        if (!isCancelled(url, timestamp)) {
            localBroadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
            try {
                error = download(intent, url, timestamp, file);
            } catch (IOException e) {
                // Network and file failures are reported through ERROR with the exception's text
                // instead of being thrown, so the queue goes on with the next request.
                error = e.toString();
            }
        }
        // Checked again because a cancel can arrive after the last read; a download that stopped
        // its loop for a cancel also returns null and must end here as CANCELLED, not DOWNLOADED.
        if (null == error && !isCancelled(url, timestamp)) {
            localBroadcastManager.sendBroadcast(broadcast("DOWNLOADED", intent));
        } else {
            // Removes a partial or refused file so no incomplete body stays at TO_PATH.
            file.delete();
            localBroadcastManager.sendBroadcast(null == error ? broadcast("CANCELLED", intent)
                    : broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
        }
    }

    /**
     * Writes the response body to file unless the download is cancelled meanwhile.
     *
     * @return null, or why the response was refused
     */
    private String download(Intent intent, String url, long timestamp, File file) throws IOException {
        // openConnection does not send anything yet; getResponseCode below performs the request.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (null != accept) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status outside 200 to 299 refuses the body; example: a 404 gives "HTTP 404 Not
            // Found: " followed by the url.
            if (code < 200 || code > 299) {
                return "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters and in lower case, so "Text/HTML;
            // charset=utf-8" matches a list entry "text/html"; entries in the list must therefore
            // be lower case to match.
            if (null != type && null != unacceptable
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                return "Unacceptable content type " + type + ": " + url;
            }
            // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES is 0,
            // never negative, in that case.
            final long total = Math.max(0, connection.getContentLength());
            long progress = 0;
            // Starting at 0 lets the first chunk's PROGRESS broadcast go out at once.
            long nextProgressTime = 0;
            // FileOutputStream replaces any earlier file at the path; both streams are closed
            // before finally disconnects the connection.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked before each read, so a cancelled download stops after at most
                // one more 8192-byte buffer once the pending read returns.
                while (!isCancelled(url, timestamp) && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // at most two progress broadcasts a second
                    if (SystemClock.uptimeMillis() >= nextProgressTime) {
                        // Example: a chunk at uptime 1000 broadcasts and sets the next time to
                        // 1500, so chunks at 1200 and 1499 send nothing and one at 1500 does; the
                        // final bytes may go unreported as PROGRESS, with DOWNLOADED following
                        // instead.
                        nextProgressTime = SystemClock.uptimeMillis() + 500;
                        localBroadcastManager.sendBroadcast(broadcast("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Also reached when the loop stopped for a cancel; onHandleIntent tells the two apart
            // by calling isCancelled again.
            return null;
        } finally {
            connection.disconnect();
        }
    }
}
