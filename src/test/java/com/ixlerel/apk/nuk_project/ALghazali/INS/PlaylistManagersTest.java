/*
 * Drives four playlist-manager IntentServices through the same load, expand and save scenario, and
 * checks the local broadcasts each one sends. A Manager record holds what differs between them, so
 * one scenario method serves all four tests. setUp clears each manager's static playlist and
 * registers a receiver per manager that appends every broadcast to one shared list. run delivers
 * an intent to a fresh service through Host and idles it, and last reads the newest broadcast back
 * as its suffix plus status. Steps within a test build on the files and static playlist left by
 * earlier steps, so their order matters.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys use this one prefix for every manager, whereas action and broadcast names are
     * built from each manager's own prefix.
     */
    static final String EXTRA = "com.ixlerel.apk.nuk_project.ALghazali.INS.PlaylistManager.extra.";

    /** What differs between the four managers: class, name prefix and static accessors. */
    static final class Manager {
        /**
         * Set once by the constructor; the four lambdas reach the manager's static playlist, its
         * stored status and its load-intent factory, whose method names differ per class.
         */
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Function<Context, Intent> loadIntent;

        Manager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status,
                Function<Context, Intent> loadIntent) {
            this.type = type;
            this.prefix = prefix;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.status = status;
            this.loadIntent = loadIntent;
        }

        /**
         * Builds an explicit intent whose action is prefix + "action." + action, for example
         * prefix + "action.LOAD", aimed at the manager's class so Host.deliver can load that class
         * by its component name.
         */
        Intent intent(String action) {
            return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type);
        }
    }

    static final Manager SERVICE = new Manager(Audioplayer_Service_PlaylistManager.class,
            Audioplayer_Service_PlaylistManager.getPrefsPrefix(), Audioplayer_Service_PlaylistManager::setLastPlaylist,
            Audioplayer_Service_PlaylistManager::getLastPlaylist, Audioplayer_Service_PlaylistManager::readStatus,
            c -> Audioplayer_Service_PlaylistManager.createLoadIntent(c, "list.json"));
    static final Manager M18029 = new Manager(Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.class,
            Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.getPrefix(),
            Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager::getStatus,
            c -> Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.createLoadIntent(c, "list.json"));
    static final Manager M15127 = new Manager(Audioplayer_1579215127_64324e390c_1abab18f68_PlaylistManager.class,
            Audioplayer_1579215127_64324e390c_1abab18f68_PlaylistManager.getPrefix(),
            Audioplayer_1579215127_64324e390c_1abab18f68_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1579215127_64324e390c_1abab18f68_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1579215127_64324e390c_1abab18f68_PlaylistManager::getStatus,
            c -> Audioplayer_1579215127_64324e390c_1abab18f68_PlaylistManager.createLoadIntent(c, "list.json"));
    static final Manager M23259 = new Manager(Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager.class,
            Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager.getActionPrefix(),
            Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager::setLoadedPlaylist,
            Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager::getLoadedPlaylist,
            Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager::readStatus,
            c -> Audioplayer_1579223259_d9d1751de8_6fef963ed8_PlaylistManager.createLoadIntent(c, "list.json"));

    final List<Intent> broadcasts = new ArrayList<>();
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (Manager m : new Manager[] {SERVICE, M18029, M15127, M23259}) {
            // Clears the static playlist so no test starts with one left by an earlier test.
            m.setPlaylist.accept(null);
            final IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
            // An intent carrying the default category matches a filter only if the filter lists
            // that category too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // All four receivers append to the same list, so last(m) reads whichever manager
            // broadcast most recently.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
        }
    }

    /** Runs the intent on a new instance of its service; returns the host that keeps it. */
    Host run(Intent intent) {
        // Cleared first so broadcasts.size() and last(m) see only what this one intent caused.
        broadcasts.clear();
        // A new Host gives a new service instance, so state such as a cancel does not carry over;
        // to keep it, a caller holds on to the returned Host and delivers to it again.
        final Host host = new Host();
        Host.idle(host.deliver(intent));
        return host;
    }

    String last(Manager m) {
        // Throws if nothing was broadcast. PLAYLIST_NOT_LOADED with STATUS NOT_FOUND gives
        // "PLAYLIST_NOT_LOADED NOT_FOUND"; with no STATUS extra getStringExtra gives null and the
        // text becomes "PLAYLIST_LOADED null".
        final Intent b = broadcasts.get(broadcasts.size() - 1);
        return b.getAction().substring((m.prefix + "broadcast.").length()) + " " + b.getStringExtra(EXTRA + "STATUS");
    }

    Intent expandIntent(Manager m, String filename) {
        // Asks for the playlist to be filled from the four audioplayer resource arrays and, with
        // SAVE_AFTER_EXPANDING true, saved under filename afterwards.
        return m.intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    void mainPath(Manager m) throws IOException {
        // Before any expand has saved list.json, loading it reports NOT_FOUND.
        run(m.loadIntent.apply(app));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last(m));
        // A file that holds no playlist makes the next load fail with ERROR_LOADING and leaves
        // that as the stored status.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("no playlist".getBytes());
        }
        run(m.intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last(m));
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));

        final Playlist start = new Playlist("lectures", "Lectures");
        start.description = "described";
        start.author = "author";
        start.artwork = "cover.png";
        // Expanding works on the current playlist, so one with id, title and metadata is set
        // first; the checks below show expansion keeps these and adds three tracks.
        m.setPlaylist.accept(start);
        run(expandIntent(m, "list.json"));
        // Exactly two broadcasts, EXPANDED before SAVED, since saving follows expanding within the
        // one request.
        assertEquals(2, broadcasts.size());
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertTrue(broadcasts.get(1).getAction().endsWith("PLAYLIST_SAVED"));
        final Playlist expanded = m.getPlaylist.get();
        assertEquals("lectures", expanded.id);
        assertEquals("Lectures", expanded.title);
        assertEquals("author", expanded.author);
        assertEquals("cover.png", expanded.artwork);
        // After expanding, AudioService's static playlist field holds this very object.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(3, expanded.tracks.size());
        assertEquals("Placeholder track 2", expanded.tracks.get(1).title);
        assertEquals("https://example.org/audio/track2.mp3", expanded.tracks.get(1).location);

        // Dropping the in-memory playlist forces the load to read list.json as the save above
        // wrote it, so the checks that follow test the saved file.
        m.setPlaylist.accept(null);
        run(m.loadIntent.apply(app));
        assertEquals("PLAYLIST_LOADED null", last(m));
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        final Playlist loaded = m.getPlaylist.get();
        assertEquals("Lectures", loaded.title);
        assertEquals("author", loaded.author);
        assertEquals(3, loaded.tracks.size());
        assertEquals("Second placeholder track", loaded.tracks.get(1).description);
        assertEquals("audio", loaded.tracks.get(1).type);
    }

    @Test
    public void serviceManagerLoadsExpandsAndSaves() throws IOException {
        mainPath(SERVICE);
    }

    @Test
    public void manager1579218029LoadsExpandsAndSaves() throws IOException {
        mainPath(M18029);
    }

    @Test
    public void manager1579215127LoadsExpandsAndSaves() throws IOException {
        mainPath(M15127);
    }

    @Test
    public void manager1579223259LoadsExpandsAndSaves() throws IOException {
        mainPath(M23259);
    }

    @Test
    public void branchesEndInTheirStatus() throws Exception {
        // Only this manager is put through the error and cancel branches and the status queries.
        final Manager m = M18029;
        m.setPlaylist.accept(new Playlist("p", "P"));
        run(expandIntent(m, "old.json"));
        // Sleeping 20 ms makes old.json older than the 5 ms MAX_AGE_MILLISECS of the next load,
        // which therefore reports STALE; the load after it has no age limit and succeeds.
        Thread.sleep(20);
        run(m.intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last(m));
        run(m.intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("PLAYLIST_LOADED null", last(m));

        // An empty filename makes load and save fail, and these failures arrive as the ERROR
        // broadcast rather than PLAYLIST_NOT_LOADED.
        run(m.intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR ERROR_LOADING", last(m));
        run(m.intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR ERROR_SAVING", last(m));
        // With no current playlist there is nothing to expand, so the request ends in
        // ERROR_EXPANDING.
        m.setPlaylist.accept(null);
        run(expandIntent(m, "x.json"));
        assertEquals("ERROR ERROR_EXPANDING", last(m));

        m.setPlaylist.accept(new Playlist("p", "P"));
        // The returned Host keeps this service instance, so CANCEL and every intent after it reach
        // the same instance, whose later load and expand end as cancelled and write no x.json.
        final Host cancelled = run(expandIntent(m, ""));
        Host.idle(cancelled.deliver(m.intent("CANCEL")));
        Host.idle(cancelled.deliver(m.intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")));
        assertEquals("ERROR CANCELLED_LOADING", last(m));
        Host.idle(cancelled.deliver(expandIntent(m, "x.json")));
        assertEquals("ERROR CANCELLED_EXPANDING", last(m));
        assertFalse(app.getFileStreamPath("x.json").exists());

        // Writes STATUS EXPANDING straight into the preferences named by the prefix without its
        // last character, then checks that isExpanding, isLoading and isSaving all report true for
        // that one stored status.
        app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistManager.isSaving(app));
    }
}
