/*
 * Reads a remote track's title on the task's background thread with a fresh retriever.
 */
package com.dalrovik.rayvnny;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title tag of a track at a URL. */
public class RemoteInfoTask extends LoadTask<String> {
    public RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first URL is used, with no request headers; a failing setDataSource runs inside
        // readTitle's try and gives empty info.
        return readTitle(retriever, () -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }
}
