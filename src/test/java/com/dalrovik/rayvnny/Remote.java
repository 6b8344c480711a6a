/*
 * Serves fixed HTTP responses on a fixed local port for as long as the instance lives: any path
 * ending in .wav and /live return the bytes of the bundled chime.wav, /7.html returns a one-line
 * statistics page, /list.m3u returns a two-entry playlist pointing back at this server, and
 * anything else gets 404. The constructor binds and starts the server, and close stops it at once,
 * so only one instance can hold the port at a time.
 */
package com.dalrovik.rayvnny;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The remote side of the track arrays, on 127.0.0.1:8765 where they point: sound files, a live
 * stream with its SHOUTcast /7.html statistics, and a playlist file whose entries are files here.
 */
public final class Remote implements AutoCloseable {
    public static final String BASE = "http://127.0.0.1:8765/";
    public static final String SONG = "Rayvnny Radio - Morning Song";

    private final HttpServer server;

    public Remote() throws IOException {
        byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/Audio539352/chime.wav"));
        // A second Remote fails here while another still holds port 8765, so each one must be
        // closed before the next is created.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type;
            if (path.endsWith(".wav")) {
                body = wav;
                type = "audio/wav";
            } else if (path.equals("/7.html")) {
                // TrackActionsTest expects this line to show as "Listeners: 3 (2 unique)", and the
                // trailing SONG as the song after the station title.
                body = ("<html><body>3,1,7,100,2,128," + SONG + "</body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else if (path.equals("/list.m3u")) {
                // Both entries point at .wav paths, so they resolve to the same chime bytes
                // through the first branch.
                body = ("#EXTM3U\n#EXTINF:-1,Night Song\n" + BASE + "night.wav\n#EXTINF:-1,Day Song\n" + BASE + "day.wav\n")
                        .getBytes(StandardCharsets.UTF_8);
                type = "audio/x-mpegurl";
            } else if (path.equals("/live")) {
                body = wav;
                type = "audio/mpeg";
            } else {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Headers have to be set before sendResponseHeaders, because they are written out by
            // that call.
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
