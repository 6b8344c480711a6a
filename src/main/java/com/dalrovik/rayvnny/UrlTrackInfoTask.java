package com.dalrovik.rayvnny;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from the SHOUTcast page /7.html at the stream's address. Its
 * body reads currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle. A page it cannot read gives the empty info.
 */
public class UrlTrackInfoTask extends LoadTask<String> {
    /** Receives the statistics, or an error code with the page that could not be parsed. */
    public interface Listener {
        void onTrackInfoLoaded(UrlTrackInfo trackInfo);

        void onTrackInfoError(String html, int errorCode);
    }

    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public UrlTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String html;
        try {
            URLConnection connection = new URL(new URL(urls[0]), "/7.html").openConnection();
            // A SHOUTcast server answers any client but a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // With a non-empty buffer, read returns at least one byte or -1 at the end, so the
                // loop stops only at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) page.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8 whatever charset the server declares.
            html = page.toString("UTF-8");
        } catch (IOException e) {
            return TrackInfo.empty();
        }
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return TrackInfo.empty();
        }
        // A limit of 7 keeps commas inside the title, the last field, together:
        // "3,1,5,100,2,128,A, B" gives the title "A, B".
        String[] fields = body.group(1).split(",", 7);
        try {
            UrlTrackInfo info = new UrlTrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return TrackInfo.empty();
        }
    }
}
