/*
 * Runs AudioCacheService end to end against a local HTTP server: it covers downloading,
 * cancelling, deleting, saving, loading and merging cache files, and a download that finishes
 * after another cache file has been selected. The receiver collects every cache and FileDownloader
 * broadcast in seen. Host delivers the intents that get started and runs the main looper, and
 * await keeps pumping until a wanted broadcast arrives. Each test selects or downloads first and
 * then checks the broadcasts' extras, the files on disk and the service's cache map.
 */
package com.dalrovik.rayvnny;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action and extra names are built from these prefixes, so a broadcast's action reads, for
     * example, AC + "DOWNLOADED".
     */
    static final String P = "com.dalrovik.rayvnny.", X = P + "extra.", AC = P + "AudioCache.broadcast.";
    /**
     * The audio body is 20000 zero bytes; it is only ever compared byte for byte with the
     * downloaded file.
     */
    static final byte[] TONE = new byte[20000];

    Application app;
    Host host;
    AudioCacheService cache;
    HttpServer server;
    /**
     * A copy-on-write list, so last can iterate over it while the receiver adds more broadcasts.
     */
    final List<Intent> seen = new CopyOnWriteArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app, AudioCacheService.class);
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // One filter covers every cache broadcast. The default category is added so that
        // broadcasts carrying it still match.
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(AC + a);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port; url reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow response run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // "/slow" streams 100 copies with a 100 ms pause after each one, about ten seconds in
            // all, and declares no length (0). This leaves time to cancel. Every other path sends
            // one copy with its exact length, so the download's total bytes equal TONE.length.
            boolean slow = ex.getRequestURI().getPath().equals("/slow");
            // Only "/page" is declared as HTML, which the cache is expected to refuse.
            ex.getResponseHeaders().add("Content-Type", ex.getRequestURI().getPath().equals("/page") ? "text/html; charset=utf-8" : "audio/wav");
            ex.sendResponseHeaders(200, slow ? 0 : TONE.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < (slow ? 100 : 1); i++) {
                    out.write(TONE);
                    out.flush();
                    if (slow) Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Destroying the services keeps them from hearing a later test's local broadcasts.
        host.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent last(String action) {
        Intent found = null;
        // Keeps the last match, so a repeated action yields its newest intent; it returns null
        // when none was seen.
        for (Intent i : seen) if (i.getAction().equals(action)) found = i;
        return found;
    }

    Intent await(String action) {
        // Polls through pump for up to ten seconds, then fails.
        host.await(() -> last(action) != null);
        return last(action);
    }

    /** Selects a cache file that does not exist yet: its loader reports an error. */
    void select(String file) {
        // A cache file that does not exist yet makes the loader report ERROR with an empty FILE
        // extra. Clearing seen afterwards keeps that error out of later lookups.
        cache.selectCache(file, false);
        assertEquals("", await(AC + "ERROR").getStringExtra(X + "FILE"));
        seen.clear();
    }

    String download(String url) {
        // download returns true when the request is accepted. The copy's path arrives later, in
        // the DOWNLOADED broadcast.
        assertTrue(cache.download(url, false, false, null));
        return await(AC + "DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadCachesFileAndSavesCache() throws Exception {
        select("d.dat");
        String url = url("/tone.wav");
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), 0);
        // The third argument set to true is followed by a SAVED broadcast, and the PendingIntent
        // is expected to be sent on completion: see the started "play" activity checked below.
        assertTrue(cache.download(url, false, true, play));
        await(AC + "SAVED");
        String path = last(AC + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(url, last(AC + "DOWNLOADING").getStringExtra(X + "FROM_URI"));
        Intent progress = last(P + "FileDownloader.broadcast.PROGRESS");
        assertTrue(progress.getLongExtra(X + "PROGRESS_BYTES", 0) > 0);
        // The total equals TONE.length only because the server sent a Content-Length.
        assertEquals(TONE.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getCachedPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        // Reading d.dat into a fresh map shows that the save reached the file, not just the
        // in-memory map.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(app.getFileStreamPath("d.dat"));
        assertTrue(saved.isCached(url));

        // a second request finds the copy
        assertTrue(cache.download(url, false, false, null));
        assertEquals(path, await(AC + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // Answering from the existing copy leaves the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // an HTML page is refused
        String page = url("/page");
        cache.download(page, false, false, null);
        Intent error = await(AC + "ERROR");
        assertEquals(page, error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.cacheMap.getState(page));
        assertFalse(cache.isCached(page));
        // getCachedPath still gives a path for a refused URL, but no file exists there.
        assertFalse(new File(cache.getCachedPath(page)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() {
        String url = url("/slow");
        cache.download(url, false, false, null);
        // Waiting for the first progress broadcast makes sure the download is running before the
        // cancel is sent.
        await(P + "FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.cacheMap.getState(url));
        // The cancel goes to FileDownloader, and its FROM_URI extra names which download to stop.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(X + "FROM_URI", url));
        host.await(() -> cache.cacheMap.getState(url) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void deleteRemovesCachedCopy() {
        String url = url("/tone.wav");
        String path = download(url);
        assertTrue(cache.deleteCached(url));
        assertEquals(path, await(AC + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);

        // a copy already gone resets the item at once, with no broadcast
        seen.clear();
        // Marks the URL as cached even though its file was just deleted, so the next delete finds
        // no copy.
        cache.setCached(url, true);
        assertTrue(cache.deleteCached(url));
        // Pumping delivers anything pending, so the missing DELETED below means none was sent.
        host.pump();
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        assertNull(last(AC + "DELETED"));
    }

    @Test
    public void saveLoadAndMergeCacheFiles() throws Exception {
        select("s.dat");
        cache.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        cache.setCached("a", true);
        cache.cacheMap.setPath("a", "/x/a.mp3");
        cache.setResumePosition("a", 1234);
        cache.setStatus("b", CacheItem.CacheState.QUEUED);
        // Saving is asked for by a started intent that carries the file name, and the SAVED
        // broadcast echoes that name.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "s.dat"));
        assertEquals("s.dat", await(AC + "SAVED").getStringExtra(X + "FILENAME"));

        // forget the map: loading reads it back from the file
        AudioCacheService.putCacheMap("s.dat", null);
        cache.selectCache("other.dat", false);
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "s.dat"));
        host.await(() -> AudioCacheService.getCacheMap("s.dat") != null);
        cache.selectCache("s.dat", false);
        CacheItem a = cache.getCacheItem("a");
        // setCached(true) comes back as the item's pinned flag after the round trip.
        assertTrue(a.pinned);
        assertEquals("/x/a.mp3", a.path);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertEquals(1234, a.resumePosition);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("b").state);

        // another cache file is folded in and deleted
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("c", CacheItem.CacheState.READY);
        File otherFile = app.getFileStreamPath("m.dat");
        other.write(otherFile);
        // The loader merges m.dat into the current map: c is added and a stays cached. The file is
        // then marked not found, and it is deleted after LOADED, which is why the test awaits
        // that.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "m.dat").putExtra(X + "MERGE_AND_DELETE", true));
        assertEquals("m.dat", await(AC + "LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isTracked("c"));
        assertTrue(cache.isCached("a"));
        assertTrue(AudioCacheService.isNotFound(app, "m.dat"));
        host.await(() -> !otherFile.exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThere() throws Exception {
        select("first.dat");
        String url = url("/tone.wav");
        cache.download(url, false, false, null);
        // The selection changes before the DOWNLOADED broadcast is awaited. The finished entry is
        // expected in first.dat, and second.dat does not track it.
        cache.selectCache("second.dat", false);
        String path = await(AC + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertFalse(cache.isTracked(url));
        AudioCacheMap first = new AudioCacheMap(null);
        first.read(app.getFileStreamPath("first.dat"));
        assertTrue(first.isCached(url));
        assertEquals(path, first.getCachedPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(url));
    }
}
