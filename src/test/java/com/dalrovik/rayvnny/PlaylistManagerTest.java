/*
 * Tests the save, load, expand and cancel actions of Audio539352_PlaylistManager, sent as started
 * intents. The receiver records each broadcast as its short action plus its STATUS extra. run
 * starts an intent, pumps, releases a held fetch and waits for the given number of results, which
 * it returns joined as one string. A local HTTP server on port 8765 serves a single M3U list, and
 * the release latch can hold its response so that a cancel arrives while an expansion is fetching.
 */
package com.dalrovik.rayvnny;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The playlist file that write produces and that the load, save and expand intents name.
     */
    static final String FILE = "Audio539352_playlist.json";
    private static final String P = "com.dalrovik.rayvnny.Audio539352.PlaylistManager.";
    private static final String E = "com.dalrovik.rayvnny.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private Host host = new Host(app);
    private HttpServer server;
    /**
     * Volatile because the server's thread sets it while the test thread polls it in await.
     */
    private volatile boolean fetching;
    /**
     * A latch with a count of zero lets fetches answer at once until a test swaps in a latch with
     * a count of one.
     */
    private CountDownLatch release = new CountDownLatch(0);

    /** The playlist the screen builds from the track arrays, or with no tracks to be expanded. */
    static Playlist playlist(Context context, boolean tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio539352/playlist_980742_850642_539352";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Resources r = context.getResources();
        // With tracks false, the playlist has no tracks yet and is left to be expanded.
        if (tracks) builder.setTracks(r.getStringArray(R.array.Audio539352_track_files), r.getStringArray(R.array.Audio539352_track_titles),
                r.getStringArray(R.array.Audio539352_track_descriptions), r.getStringArray(R.array.Audio539352_track_types));
        return builder.build();
    }

    static void write(Context context, Playlist playlist, long timestampMillis) throws IOException {
        Playlist.Loader loader = new Playlist.Loader(playlist);
        // The stored timestamp lets tests make the file stale: two days old and one hour ahead are
        // both rejected.
        loader.timestampMillis = timestampMillis;
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE, 0))) {
            loader.write(out);
        }
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : "ERROR PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED".split(" ")) filter.addAction(P + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // P.length() + 10 also strips "broadcast.", leaving, for example, "PLAYLIST_SAVED
                // null" when there is no STATUS extra.
                results.add(i.getAction().substring(P.length() + 10) + " " + i.getStringExtra(E + "STATUS"));
            }
        }, filter);
        // The current playlist is set through a static method, so it is cleared before each test.
        Audio539352_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private Intent intent(String action, String file) {
        Intent intent = new Intent(P + "action." + action, null, app, Audio539352_PlaylistManager.class);
        return file == null ? intent : intent.putExtra(E + "FILENAME", file);
    }

    private Intent expand() {
        // Resource ids of the track arrays. SAVE_AFTER_EXPANDING is why a successful expansion
        // yields a second PLAYLIST_SAVED result.
        return intent("EXPAND", FILE).putExtra(E + "FILES_RES_ID", R.array.Audio539352_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio539352_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio539352_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio539352_track_types)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intent, lets a held fetch go on, and returns the manager's next results. */
    private String run(Intent intent, int count) {
        results.clear();
        app.startService(intent);
        host.pump();
        // The countdown comes after the pump, so a fetch held by a one-count latch proceeds once
        // the intent has been delivered; on a zero-count latch it changes nothing.
        release.countDown();
        host.await(() -> results.size() >= count);
        return String.join(", ", results);
    }

    private void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/list.m3u", x -> {
            fetching = true;
            try {
                // Holds the response until the test counts the latch down.
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Holds one relative entry titled "One" and one absolute entry after a blank line. The
            // expected result below shows the relative entry resolved against the server, and the
            // second entry keeping its title "Mix".
            byte[] body = "#EXTM3U\n#EXTINF:-1,One\none.mp3\n\nhttp://127.0.0.1:8765/two.mp3\n".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    @Test
    public void savesTheCurrentPlaylistAndLoadsItBack() {
        // Saving fails both with no current playlist and with no file name.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", FILE), 1));
        Playlist playlist = playlist(app, true);
        Audio539352_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", null), 1));
        assertEquals("PLAYLIST_SAVED null", run(intent("SAVE", FILE), 1));
        Audio539352_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", run(intent("LOAD", FILE), 1));
        Playlist loaded = Audio539352_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals("Audio539352", loaded.folder);
    }

    @Test
    public void loadRejectsStaleMissingAndBrokenFiles() throws IOException {
        long now = System.currentTimeMillis();
        write(app, playlist(app, true), now - 2 * 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", FILE), 1));
        // The same two-day-old file that LOAD rejects as stale is accepted through the intent
        // built by buildLoadIntent.
        assertEquals("PLAYLIST_LOADED null", run(Audio539352_PlaylistManager.buildLoadIntent(app, FILE), 1));
        write(app, playlist(app, true), now + 3600000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", FILE), 1));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent("LOAD", "none.json"), 1));
        // An empty file name gives an ERROR broadcast, a missing file gives NOT_FOUND, and an
        // empty file gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
        assertEquals("ERROR ERROR_LOADING", run(intent("LOAD", ""), 1));
        app.openFileOutput(FILE, 0).close();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent("LOAD", FILE), 1));
    }

    @Test
    public void expandsThePlaylistFileAndSavesTheResult() throws IOException {
        // Expansion fails with no current playlist, and again before serve when nothing listens on
        // the port.
        assertEquals("ERROR ERROR_EXPANDING", run(expand(), 1));
        Audio539352_PlaylistManager.setCurrentPlaylist(playlist(app, false));
        assertEquals("ERROR ERROR_EXPANDING", run(expand(), 1));
        serve();
        Audio539352_PlaylistManager.setCurrentPlaylist(playlist(app, false));
        assertEquals("PLAYLIST_EXPANDED null, PLAYLIST_SAVED null", run(expand(), 2));
        Playlist expanded = Audio539352_PlaylistManager.getCurrentPlaylist();
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : expanded.items) tracks.add(item.title + " " + item.url);
        assertEquals("[Chime chime.wav, Tone http://127.0.0.1:8765/tone.wav, Live Radio http://127.0.0.1:8765/live, "
                + "One http://127.0.0.1:8765/one.mp3, Mix http://127.0.0.1:8765/two.mp3]", tracks.toString());
        assertEquals("PLAYLIST_LOADED null", run(intent("LOAD", FILE), 1));
        assertEquals(expanded.items, Audio539352_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws IOException {
        write(app, playlist(app, true), System.currentTimeMillis());
        // The load is only queued here; run's pump then delivers it together with the cancel, and
        // the load ends as cancelled.
        app.startService(intent("LOAD", FILE));
        assertEquals("ERROR CANCELLED_LOADING", run(intent("CANCEL", null), 1));
        // The cancelled service still takes queued work: an expansion ends there, as cancelled.
        Audio539352_PlaylistManager.setCurrentPlaylist(playlist(app, false));
        app.startService(expand());
        assertEquals("ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING", run(intent("LOAD", FILE), 2));
        serve();
        release = new CountDownLatch(1);
        // A new Host builds a fresh manager instance, so this expansion does not run into the
        // earlier cancel.
        host = new Host(app);
        Audio539352_PlaylistManager.setCurrentPlaylist(playlist(app, false));
        app.startService(expand());
        // Waits until the server holds the fetch, so the CANCEL arrives mid-expansion; run's
        // countdown then lets the held response finish.
        host.await(() -> fetching);
        assertEquals("ERROR CANCELLED_EXPANDING", run(intent("CANCEL", null), 1));
    }
}
