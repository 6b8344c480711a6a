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
    /** Receives the statistics, or the error code and the page that could not be parsed. */
    public interface Listener {
        void onTrackInfoLoaded(UrlTrackInfo trackInfo);

        void onTrackInfoError(String html, int errorCode);
    }

    /** The page has no body. */
    private static final int ERROR_NO_BODY = -1;
    /** The server did not answer; there is no page. */
    private static final int ERROR_NO_ANSWER = -2;
    /** The body does not hold the seven fields. */
    private static final int ERROR_BAD_FIELDS = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener urlListener;
    private String html;
    private int errorCode;

    public UrlTrackInfoTask(TrackInfoListener listener) {
        super(listener);
        urlListener = null;
    }

    public UrlTrackInfoTask(Listener listener) {
        super(null);
        urlListener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            URLConnection connection = new URL(new URL(urls[0]), "/7.html").openConnection();
            // A SHOUTcast server answers any client but a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) page.write(buffer, 0, n);
            }
            html = page.toString("UTF-8");
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return TrackInfo.empty();
        }
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            errorCode = ERROR_NO_BODY;
            return TrackInfo.empty();
        }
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
            errorCode = ERROR_BAD_FIELDS;
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (urlListener == null) {
            super.onPostExecute(trackInfo);
        } else if (errorCode != 0) {
            urlListener.onTrackInfoError(html, errorCode);
        } else {
            urlListener.onTrackInfoLoaded((UrlTrackInfo) trackInfo);
        }
    }
}
