/*
 * Tests the tasks that fetch track info: one parses a SHOUTcast-style statistics page from a
 * loopback HTTP server, and the others read title tags from an asset or a remote file. Each task
 * hands its TrackInfo to `results::add`, and `result()` waits for that list to fill, then takes
 * the oldest entry. The handler reads `page` on every request, so a test must set it before
 * calling execute.
 */
package com.dalrovik.rayvnny;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(app);
    private final List<TrackInfo> results = new ArrayList<>();
    private HttpServer server;
    private String live;
    private String page;

    /** A SHOUTcast server whose statistics page is `page`. */
    @Before
    public void serve() throws IOException {
        // Port 0 binds any free port, and a backlog of 0 lets the system pick its default queue
        // length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, not the character count, so non-ASCII pages still send
            // a correct length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The port is known only after binding, and this server answers only `/7.html`, never
        // `/live` itself.
        live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private TrackInfo result() {
        // Blocks until some task has delivered a result, and removing index 0 leaves the list
        // empty for the next lookup.
        host.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** What the screen's listener gets for the page. */
    private TrackInfo lookUp(String page) {
        this.page = page;
        new UrlTrackInfoTask(results::add).execute(live);
        return result();
    }

    @Test
    public void liveStreamStatisticsComeFromItsSevenHtmlPage() {
        // The first six numbers map in order: 5 current, 1 status, 9 peak, 100 max, 4 unique
        // listeners, then 128 bitrate. Everything after them, commas included, is the title.
        page = "<html><body>5,1,9,100,4,128,Artist - Song, Live</body></html>";
        new UrlTrackInfoTask(results::add).execute(live);
        TrackInfo info = result();
        assertEquals("Artist - Song, Live", info.getSongTitle());
        assertEquals("5 1 9 100 4 128", info.currentListeners + " " + info.streamStatus + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
    }

    @Test
    public void pageThatCannotBeParsedOrNoAnswerGivesEmptyInfo() {
        // A non-number where a count belongs, or a page with no list, yields the shared empty
        // instance itself.
        assertSame(TrackInfo.empty(), lookUp("<html><body>5,1,x</body></html>"));
        assertSame(TrackInfo.empty(), lookUp("<html>busy</html>"));
        assertEquals("Song", lookUp("<BODY>1,1,1,1,1,64,Song</BODY>").getSongTitle());
        server.stop(0);
        // With the server stopped there is no answer at all, which also gives the empty instance.
        assertSame(TrackInfo.empty(), lookUp("<BODY>1,1,1,1,1,64,Song</BODY>"));
    }

    @Test
    public void fileInfoIsItsTitleTag() throws IOException {
        AssetFileDescriptor file = app.getAssets().openFd("Audio539352/chime.wav");
        // The shadow retriever returns this title only for a source with exactly this descriptor,
        // offset and length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                file.getStartOffset(), file.getLength()), METADATA_KEY_TITLE, "Chime tag");
        new AssetInfoTask(results::add).execute(file);
        assertEquals("Chime tag", result().getSongTitle());
        String tone = live.replace("live", "tone.wav");
        Host.tag(tone, "Tone tag");
        new RemoteInfoTask(results::add).execute(tone);
        assertEquals("Tone tag", result().getSongTitle());
        new RemoteInfoTask(results::add).execute(live.replace("live", "untagged.wav"));
        assertSame(TrackInfo.empty(), result());
    }
}
