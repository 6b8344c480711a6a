package com.dalrovik.rayvnny;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup: it runs off the main thread and hands its result to the listener, unless
 * it was cancelled.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    private final TrackInfoListener listener;

    LoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // AsyncTask runs this on the main thread and skips it for a cancelled task.
        listener.onPostExecute(trackInfo);
    }

    /**
     * The title tag of a file, read by the retriever once setSource has given it the file; no tag,
     * or a file it cannot read, gives the empty info.
     */
    static TrackInfo readTitle(MediaMetadataRetriever retriever, Runnable setSource) {
        try {
            setSource.run();
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title != null && title.length() > 0) {
                TrackInfo info = new TrackInfo();
                info.songTitle = title;
                return info;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // The retriever is released on every path, including when the title is found.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackInfo.empty();
    }
}
