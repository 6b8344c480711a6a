/*
 * Extracts a track title from an already open bundled asset in the background. It gives LoadTask's
 * readTitle a step that points a MediaMetadataRetriever at the asset, then closes the descriptor.
 */
package com.dalrovik.rayvnny;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title tag of a bundled asset, given open; the file is closed afterwards. */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Setting the data source is handed to readTitle as a lambda rather than called here; the
        // offset and length limit reading to this asset's slice of the packaged file.
        TrackInfo info = readTitle(retriever, () ->
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        // The descriptor is closed whatever readTitle returned; a close failure is only logged and
        // the result is still returned.
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }
}
