/*
 * The service's worker thread takes queued requests one at a time, while onStartCommand sees every
 * intent on arrival, so the static cancelled set is the only channel between the two. A download
 * runs in stages: cancel check, overwrite check, connect, content type check, then a copy loop
 * that rechecks the set after every read. Every outcome goes out through report, which copies the
 * request's extras onto a broadcast named after the event.
 */
package com.dalrovik.rayvnny;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 * A CANCEL for a URL stops its running download, or a download of it queued before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dalrovik.rayvnny.FileDownloader.action.CANCEL";
    /**
     * Prefix for extra keys; EXTRA + "FROM_URI" is the source URL.
     */
    private static final String EXTRA = "com.dalrovik.rayvnny.extra.";

    /**
     * Written on the main thread and read on the worker, hence a concurrent set. Removing a URL
     * consumes its mark, so one cancel stops at most one download of that URL.
     */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, on arrival: queued behind the running download it would come too late.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The URL is both the download source and the key that cancels match on.
        String key = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this cancel has run by now
            cancelled.remove(key);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (cancelled.remove(key)) {
            report("CANCELLED", intent);
            return;
        }
        // OVERWRITE defaults to true; only when it is false and the file exists is the fetch
        // skipped and reported as done.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", true) && file.exists()) {
            report("DOWNLOADED", intent);
            return;
        }
        report("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws an IOException and takes the ERROR path.
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The Accept header must be set before this call, which makes the request and reads
            // the response headers.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the bare media type is compared, lowercased: "Audio/MPEG; charset=x" gives
            // "audio/mpeg", so list entries must be lowercase.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + key);
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            long next = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per chunk, so a cancel takes effect within one 8192-byte read.
                    if (cancelled.remove(key)) {
                        // Closed before the partial file is deleted; the later close by
                        // try-with-resources does nothing.
                        out.close();
                        file.delete();
                        report("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // at most two progress reports a second
                    if (System.currentTimeMillis() >= next) {
                        // next starts at 0, so the first chunk always reports.
                        next = System.currentTimeMillis() + 500;
                        report("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            report("DOWNLOADED", intent);
        } catch (IOException e) {
            // Any failure, the refused content type included, removes the partial file.
            file.delete();
            report("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void report(String event, Intent request) {
        // Receivers filter per event, e.g. "...broadcast.PROGRESS".
        Intent intent = new Intent("com.dalrovik.rayvnny.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
