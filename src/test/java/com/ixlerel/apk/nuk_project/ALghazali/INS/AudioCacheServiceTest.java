/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server on a free port
 * of 127.0.0.1. setUp clears the service's static cache maps and the LocalBroadcastManager
 * singleton, starts and binds the service to get its instance through ServiceBinder, and records
 * chosen local broadcasts together with the progress the download notification shows. Commands are
 * sent as started-service intents through Host, and host.drain() is called before assertions that
 * need downloads finished. Each test then checks files on disk, cache item states, broadcast
 * extras and the download notification.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the actions, broadcasts and extras; it must match the strings FileDownloader and
     * the service build, such as PKG + "FileDownloader.broadcast.PROGRESS".
     */
    static final String PKG = "com.ixlerel.apk.nuk_project.ALghazali.INS.";
    static final String EXTRA = PKG + "extra.";

    /**
     * Filled from Random(1) in setUp, so every run serves the same 40000 bytes and a download can
     * be compared byte for byte.
     */
    final byte[] audio = new byte[40000];
    final List<Intent> broadcasts = new ArrayList<>();
    final Host host = new Host();
    /**
     * requested opens once a /slow handler has sent its first 10 bytes; release lets it send the
     * rest, and tearDown opens it so no handler thread is left waiting.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    Application app;
    HttpServer server;
    AudioCacheService cache;
    /**
     * -1 until a PROGRESS broadcast arrives, then the progress the notification showed at that
     * moment.
     */
    int progressShown = -1;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Static state survives between tests in one JVM, so the cache maps and the broadcast
        // manager singleton are cleared; otherwise maps and receivers from an earlier test would
        // still be registered.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Makes StorageUtils.isAvailable report true for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileDeleteTask deletes at once; its result still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new Random(1).nextBytes(audio);
        // Port 0 picks a free port, which url() reads back; the cached thread pool lets a blocked
        // /slow response leave other requests unaffected.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();

        final Intent start = new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class);
        // Binding hands back the binder from this started instance's onBind, so cache below is the
        // same service that receives the commands.
        final Service service = Host.idle(host.deliver(start)).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(start));
        app.bindService(start, new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the pending onServiceConnected, which sets cache.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // Robolectric records the bind intent as a start

        // registered after the service's receivers, so it sees the notification they updated
        final IntentFilter filter = new IntentFilter(PKG + "FileDownloader.broadcast.PROGRESS");
        // Only these six service broadcasts and FileDownloader's PROGRESS are recorded;
        // DOWNLOADING, CANCELLED and the downloader's own DOWNLOADED are not.
        for (String b : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + b);
        }
        // FileDownloader's broadcasts carry CATEGORY_DEFAULT, and every category of an intent must
        // be in the filter for it to match, so without this nothing from it would be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Read inside the receiver because later broadcasts change the same
                    // notification; this value is compared with the PROGRESS_BYTES of the last
                    // PROGRESS broadcast.
                    progressShown = notification().extras.getInt(Notification.EXTRA_PROGRESS);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a /slow handler still waiting on release before the server stops.
        release.countDown();
        server.stop(0);
    }

    void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        // Paths ending in .html are served as text/html so a refused content type can be tested;
        // everything else is audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        // Paths starting with /missing get 404 yet still a full body; the declared length is
        // always the 40000 audio bytes.
        exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, audio.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // A /slow response pauses after 10 bytes until release, keeping the download in
            // progress for the cancel test, and requested tells the test that bytes are flowing.
            if (path.startsWith("/slow")) {
                out.write(audio, 0, 10);
                out.flush();
                requested.countDown();
                // Waits at most 10 seconds, then sends the rest anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(audio, 10, audio.length - 10);
            } else {
                out.write(audio);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends one service command carrying a single extra, for example DOWNLOAD with FROM_URI set to
     * a url, and returns the intent sent.
     */
    Intent command(String action, String extra, String value) {
        final Intent intent = new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class);
        Host.idle(host.deliver(intent.putExtra(EXTRA + extra, value)));
        return intent;
    }

    /**
     * Searches newest first, so repeated broadcasts of one action give the latest; it throws
     * AssertionError when none came, which is all the bare last("ERROR") call checks.
     */
    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + action)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Joins url and path with one space, the form the assertions compare against.
     */
    static String fromTo(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "FROM_URI") + " " + broadcast.getStringExtra(EXTRA + "TO_PATH");
    }

    /**
     * null when no download notification is posted, which the tests use to check that it was
     * removed.
     */
    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsServedUrls() throws IOException {
        final String a = url("/a.mp3");
        command("DOWNLOAD", "FROM_URI", a);
        // The checks after drain expect the download complete: file bytes equal to the served
        // audio, state DOWNLOADED and a DOWNLOADED broadcast with url and path.
        host.drain();
        final String path = cache.getFilePath(a);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // The first chunk always broadcasts PROGRESS, since FileDownloader starts with a next time
        // of 0, so progressShown must be positive and equal the bytes of the last PROGRESS
        // broadcast.
        assertTrue(progressShown > 0);
        assertEquals(last("PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0), progressShown);
        assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem(a).state);
        assertTrue(cache.isCached(a));
        assertEquals(a + " " + path, fromTo(last("DOWNLOADED")));

        // A second request for a cached url is answered at once with ALREADY_IN_CACHE and the same
        // path, and no notification is shown.
        command("DOWNLOAD", "FROM_URI", a);
        assertEquals(a + " " + path, fromTo(last("ALREADY_IN_CACHE")));
        assertNull(notification());

        final String b = url("/b.mp3");
        final String c = url("/c.mp3");
        // Two queued downloads: delivering only the next started service finishes b while c is
        // still pending, so the notification stays; after drain c is cached and it is removed.
        command("DOWNLOAD", "FROM_URI", b);
        command("DOWNLOAD", "FROM_URI", c);
        Host.idle(host.deliver(shadowOf(app).getNextStartedService()));
        assertTrue(cache.isCached(b));
        assertNotNull(notification());
        host.drain();
        assertTrue(cache.isCached(c));
        assertNull(notification());
    }

    @Test
    public void refusedAndCancelledDownloadsEndUncached() throws InterruptedException {
        // Each pair is a url and text its error message must contain: the content type for the
        // html page, the status code for the missing file.
        for (String[] refused : new String[][] {{url("/page.html"), "text/html"}, {url("/missing.mp3"), "404"}}) {
            command("DOWNLOAD", "FROM_URI", refused[0]);
            host.drain();
            assertEquals(CacheItem.State.ERROR, cache.getCacheItem(refused[0]).state);
            assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(refused[1]));
        }

        final String slow = url("/slow.mp3");
        command("DOWNLOAD", "FROM_URI", slow);
        // The downloader intent is delivered but not waited on, so the slow request is under way
        // when the cancel is sent.
        final ServiceController<?> downloader = host.deliver(shadowOf(app).getNextStartedService());
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel is delivered before the rest of the body is released, so the read loop stops;
        // once the downloader finishes, the item must be CANCELLED with no file left.
        cache.cancelDownload(slow);
        host.deliver(shadowOf(app).getNextStartedService());
        release.countDown();
        Host.idle(downloader);
        assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(slow).state);
        assertFalse(cache.isCached(slow));
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        final String a = url("/a.mp3");
        command("DOWNLOAD", "FROM_URI", a);
        host.drain();
        final String path = cache.getFilePath(a);
        // The file is gone right after the command, without drain, because setUp made
        // FileDeleteTask's background work run inline; DELETED carries url and path.
        command("DELETE", "FROM_URI", a);
        assertFalse(new File(path).exists());
        assertEquals(a + " " + path, fromTo(last("DELETED")));
        assertFalse(cache.isCached(a));
    }

    @Test
    public void cacheFilesSaveLoadSwitchAndMerge() {
        // Loading a cache file that does not exist must end with an ERROR broadcast.
        command("LOAD_CACHE", "FILENAME", "none");
        host.drain();
        last("ERROR");

        final String x = url("/x.mp3");
        final String y = url("/y.mp3");
        // Expected flow: x at 7 KB ends up in file a, and y at 9 KB in file b.
        cache.updateCacheItem(x, 7, CacheItem.State.READY);
        cache.openCacheFile("a");
        host.drain();
        command("SAVE_CACHE", "FILENAME", "a");
        host.drain();
        assertEquals("a", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        broadcasts.clear();
        // Switching to b saves a again, then x is absent: getCacheItem gives an item whose key is
        // empty, as CacheItem.empty() builds.
        cache.openCacheFile("b");
        host.drain();
        assertEquals("a", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("", cache.getCacheItem(x).key);
        cache.updateCacheItem(y, 9, CacheItem.State.READY);

        // "a" is known only from its file now
        AudioCacheService.registerCacheMap("a", new AudioCacheMap(16, null));
        // With an empty map registered under a, opening it shows no x until LOAD_CACHE reads a's
        // file and x returns with 7 KB.
        cache.openCacheFile("a");
        host.drain();
        assertEquals("", cache.getCacheItem(x).key);
        command("LOAD_CACHE", "FILENAME", "a");
        host.drain();
        assertEquals("a", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, cache.getCacheItem(x).sizeKb);

        // Merging b adds y from b's file while keeping x, and b's file no longer exists
        // afterwards.
        cache.mergeCacheFile("b");
        host.drain();
        assertEquals("b", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(9, cache.getCacheItem(y).sizeKb);
        assertEquals(7, cache.getCacheItem(x).sizeKb);
        assertFalse(app.getFileStreamPath("b").exists());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        final String x = url("/x.mp3");
        final String y = url("/y.mp3");
        // With a's map created by AudioCacheMap(1, null), downloading y is expected to delete x's
        // file and broadcast DELETED for it.
        AudioCacheService.registerCacheMap("a", new AudioCacheMap(1, null));
        cache.openCacheFile("a");
        command("DOWNLOAD", "FROM_URI", x);
        host.drain();
        final String xPath = cache.getFilePath(x);
        assertTrue(new File(xPath).exists());

        command("DOWNLOAD", "FROM_URI", y);
        assertFalse(new File(xPath).exists());
        assertEquals(x + " " + xPath, fromTo(last("DELETED")));
        final String yPath = cache.getFilePath(y);
        // Switching to b while y is still downloading: y's DOWNLOADED still arrives, and y is
        // recorded in a's saved file, read through AudioCacheLoader.read, not in the current map
        // for b.
        cache.openCacheFile("b");
        host.drain();
        assertEquals(y + " " + yPath, fromTo(last("DOWNLOADED")));
        assertTrue(AudioCacheLoader.read(app, "a").isCached(y));
        assertFalse(cache.isCached(y));

        // a failed download of a cache file switched away from still ends
        final String missing = url("/missing.mp3");
        command("DOWNLOAD", "FROM_URI", missing);
        cache.openCacheFile("c");
        host.drain();
        // After the 404 ends, neither a pending download nor the notification may remain.
        assertFalse(cache.isPendingDownload(missing));
        assertNull(notification());
    }

    @Test
    public void mapMergesEvictsAndFindsKeys() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // The listener records each removed item as url, path and whether it was downloaded.
        final AudioCacheMap map = new AudioCacheMap(2, (url, path, done) -> deleted.add(url + " " + path + " " + done));
        map.setItemSize("u1", 1);
        map.setFileName("u2", "f2");
        map.setDownloaded("u2", true);
        // A real file is created at u2's path so its deletion can be observed when u2 leaves the
        // map.
        final File f2 = new File(map.getFilePath("u2"));
        f2.getParentFile().mkdirs();
        assertTrue(f2.createNewFile());
        // u1 is accessed last before the merge, and the assertions expect u2 to be the entry
        // dropped, with its file deleted and the listener called once.
        map.getItemState("u1");

        final AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemSize("u1", 9);
        other.setFileName("u3", "f3");
        // The merge takes u1's size 9 from other and adds u3.
        map.merge(other);
        // Runs main-looper work posted during the merge before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, map.getItem("u1").sizeKb);
        assertFalse(map.contains("u2"));
        assertFalse(f2.exists());
        assertEquals("[u2 " + f2 + " true]", deleted.toString());
        // getKey maps a file path back to its url.
        assertEquals("u3", map.getKey(map.getFilePath("u3")));
    }
}
