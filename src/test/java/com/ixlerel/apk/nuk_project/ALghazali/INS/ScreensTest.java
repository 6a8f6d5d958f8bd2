/*
 * Runs three player screens under Robolectric and checks expanding and loading their playlist,
 * playing a tapped row, showing track info on a long press and the list's column count. setUp
 * routes AsyncTask work to a paused executor and starts a loopback HTTP server that serves M3U
 * playlists, so background work runs only when settle runs it. open saves an optional playlist
 * into the screen's file before the screen starts, then drains the services it started. One Host
 * per test keeps each started service instance across that test's clicks.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * All three are Audioplayer_Activity or subclasses of it, so each test loops over them with
     * one body and branches where a screen's output differs.
     */
    static final List<Class<? extends Audioplayer_Activity>> SCREENS = Arrays.asList(Audioplayer_Activity.class,
            Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.class, Audioplayer_1579218029_7c91e3b1be_43a04065e6.class);

    /**
     * AsyncTasks queue here and run only in settle, so a test can act between starting a task and
     * its result.
     */
    final PausedExecutorService background = new PausedExecutorService();
    final Host host = new Host();
    Application app;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both static playlists are cleared so each screen has to load or expand its own.
        Audioplayer_Service_PlaylistManager.setLastPlaylist(null);
        Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 lets the system pick a free loopback port; base is built from the port actually
        // bound, and the handler reads base only when a request arrives, after it is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // /list.m3u answers with a blank line and two absolute entries, base/first.mp3 first;
            // any other path gets a header with no entries, and paths starting with /missing also
            // get status 404.
            final byte[] body = ("/list.m3u".equals(path) ? "#EXTM3U\n\n" + base + "/first.mp3\n" + base + "/second.mp3\n" : "#EXTM3U\n").getBytes();
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts a screen; with items, their playlist is the one saved in the screen's file. */
    Audioplayer_Activity open(Class<? extends Audioplayer_Activity> screen, AudioItem... items) throws Exception {
        // The activity exists before setup, so its playlist file name can be read and the file
        // written before the screen starts loading.
        final ActivityController<? extends Audioplayer_Activity> controller = Robolectric.buildActivity(screen);
        if (items.length > 0) {
            final Playlist playlist = new Playlist("test", "Test");
            playlist.tracks.addAll(Arrays.asList(items));
            new Playlist.PlaylistLoader(playlist).save(app, controller.get().getPlaylistFile());
        }
        controller.setup();
        // Runs the services started during startup, so their result is on screen when open
        // returns.
        host.drain();
        return controller.get();
    }

    /** Runs the background work of the screen's tasks, then the main looper. */
    void settle() {
        // Background work first, then the main looper, where results posted back from that work
        // are handled.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String errorField(Audioplayer_Activity screen) {
        // Each screen class keeps its error in a different field, the base class in
        // pendingPlaylistId; tests compare it with the location that failed.
        if (screen instanceof Audioplayer_1579219610_07c8abc75e_9d9fbb9eda) {
            return ((Audioplayer_1579219610_07c8abc75e_9d9fbb9eda) screen).lastErrorMessage;
        }
        if (screen instanceof Audioplayer_1579218029_7c91e3b1be_43a04065e6) {
            return ((Audioplayer_1579218029_7c91e3b1be_43a04065e6) screen).errorMessage;
        }
        return screen.pendingPlaylistId;
    }

    static String dialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesSecondStartLoads() throws Exception {
        for (Class<? extends Audioplayer_Activity> screen : SCREENS) {
            final Audioplayer_Activity first = open(screen);
            // The lesson screen lists two lesson rows from its resources; the other two list three
            // tracks.
            final boolean lessons = screen == Audioplayer_1579218029_7c91e3b1be_43a04065e6.class;
            final List<String> titles = lessons
                    ? Arrays.asList("Placeholder lesson 1", "Placeholder lesson 2")
                    : Arrays.asList("Placeholder track 1", "Placeholder track 2", "Placeholder track 3");
            assertEquals(titles, Host.rows(Host.list(first)));
            // With no file to load, the first start expanded the playlist and saved it under the
            // screen's file name.
            assertTrue(app.getFileStreamPath(first.getPlaylistFile()).exists());

            // Clearing the in-memory playlist makes the second start read the saved file, after
            // which the stored status is FRESH.
            first.setCurrentPlaylist(null);
            final Audioplayer_Activity second = open(screen);
            assertEquals(titles, Host.rows(Host.list(second)));
            assertEquals(PlaylistStatus.FRESH, lessons
                    ? Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.getStatus(app)
                    : Audioplayer_Service_PlaylistManager.readStatus(app));
            // Deleting the file makes the next loop pass a first start again.
            app.deleteFile(first.getPlaylistFile());
        }
    }

    @Test
    public void tapPlaysTrackOrFirstEntryOfItsPlaylist() throws Exception {
        // ShadowMediaPlayer can prepare and start only data sources with registered media info,
        // here a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/first.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/own.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (Class<? extends Audioplayer_Activity> type : SCREENS) {
            final Audioplayer_Activity screen = open(type, new AudioItem("Own", "/music/own.mp3", "", "audio"),
                    new AudioItem("List", base + "/list.m3u", "", "audio"),
                    new AudioItem("Missing", base + "/missing.m3u", "", "audio"),
                    new AudioItem("Empty", base + "/empty.m3u", "", "audio"));
            final RecyclerView list = Host.list(screen);
            // Row 0 is a local file played as it is; row 1 is an M3U whose first entry,
            // base/first.mp3, is played once settle has fetched it. Each play starts a service,
            // and drain returns it so its player field can be read.
            for (int row = 0; row < 2; row++) {
                list.getChildAt(row).performClick();
                settle();
                final List<Service> started = host.drain();
                final MediaPlayer player = ReflectionHelpers.getField(started.get(0), "player");
                assertEquals(DataSource.toDataSource(row == 0 ? "/music/own.mp3" : base + "/first.mp3"), shadowOf(player).getDataSource());
                assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
            }
            list.getChildAt(2).performClick();
            settle();
            // The 404 for /missing.m3u and the entry-less /empty.m3u both leave the row's location
            // in the screen's error field and start no service.
            assertEquals(base + "/missing.m3u", errorField(screen));
            list.getChildAt(3).performClick();
            settle();
            assertEquals(base + "/empty.m3u", errorField(screen));
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        // Only tagged.mp3 has metadata, broken.mp3 throws on lookup, and the remote file has
        // neither.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
        for (Class<? extends Audioplayer_Activity> type : SCREENS) {
            final Audioplayer_Activity screen = open(type, new AudioItem("Tagged", "/music/tagged.mp3", "", "audio"),
                    new AudioItem("Remote", "https://example.org/remote.mp3", "", "audio"),
                    new AudioItem("Broken", "/music/broken.mp3", "", "audio"));
            final RecyclerView list = Host.list(screen);
            list.getChildAt(0).performLongClick();
            // The dialog is showing at once, before settle runs the lookup.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            settle();
            // The lesson screen's fourth line is the year where the others show the genre.
            final String fourth = type == Audioplayer_1579218029_7c91e3b1be_43a04065e6.class ? "1999" : "Genre";
            assertEquals("Tagged\nArtist\nAlbum\n" + fourth + "\n/music/tagged.mp3", dialogText());

            list.getChildAt(1).performLongClick();
            settle();
            assertEquals("Remote\nhttps://example.org/remote.mp3", dialogText());

            ShadowToast.reset();
            list.getChildAt(2).performLongClick();
            settle();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // A failed lookup shows a toast and no info dialog, so the newest dialog is still the
            // progress dialog.
            assertEquals(ProgressDialog.class, ShadowDialog.getLatestDialog().getClass());
        }
    }

    @Test
    public void requestReadsPlsFilesAndStoppedLookupAnswersNothing() throws Exception {
        // A PLS file with one entry; the request must report that entry's location through
        // onResult.
        final String pls = app.getFilesDir() + "/list.pls";
        try (FileWriter out = new FileWriter(pls)) {
            out.write("[playlist]\nNumberOfEntries=1\nFile1=" + base + "/one.mp3\n");
        }
        final String[] answer = new String[1];
        new PlaylistRequest(new AudioItem("Pls", pls, "", "audio"), new PlaylistRequest.PlaylistCallback() {
            @Override
            public void onResult(AudioResult audioResult) {
                answer[0] = audioResult.location;
            }

            @Override
            public void onError(String playlistId, int code) {
                answer[0] = "error " + code;
            }
        }).execute();
        settle();
        assertEquals(base + "/one.mp3", answer[0]);

        final Audioplayer_Activity screen = open(Audioplayer_Activity.class, new AudioItem("Untagged", "/music/untagged.mp3", "", "audio"));
        Host.list(screen).getChildAt(0).performLongClick();
        // Stopping the lookup before settle runs it leaves the progress dialog as the newest; a
        // later long press still works and, with no metadata, shows just title and location.
        screen.stopTrackInfoLookup();
        settle();
        assertEquals(ProgressDialog.class, ShadowDialog.getLatestDialog().getClass());
        Host.list(screen).getChildAt(0).performLongClick();
        settle();
        assertEquals("Untagged\n/music/untagged.mp3", dialogText());
    }

    @Test
    public void phoneKeepsDefaultSpanCount() throws Exception {
        assertEquals(1, spanCountTwiceScreenWidth());
    }

    /**
     * These qualifiers give a tablet configuration, where the same layout ends with two columns
     * and the phone keeps one.
     */
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void tabletFitsColumnsToScreenColumnWidth() throws Exception {
        assertEquals(2, spanCountTwiceScreenWidth());
    }

    int spanCountTwiceScreenWidth() throws Exception {
        final Audioplayer_Activity screen = open(Audioplayer_Activity.class);
        final RecyclerView list = Host.list(screen);
        assertEquals(1, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
        // At twice the screen width the tablet fits two columns; the count is read only after the
        // list has been reattached.
        list.layout(0, 0, 2 * DisplayUtils.getScreenWidth(screen), 500);
        final ViewGroup parent = (ViewGroup) list.getParent();
        for (int i = 0; i < 2; i++) { // each attach counts again from the default
            parent.removeView(list);
            parent.addView(list);
        }
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }
}
