/*
 * Records one finished download in a cache file. It takes the map AudioCacheService holds for that
 * file, or builds one from disk, sets the key's path, pins it, marks it DOWNLOADED, writes the
 * whole map back and broadcasts the outcome.
 */
package com.dalrovik.rayvnny;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (and in
 * its map, if AudioCacheService holds one) and broadcasts SAVED or ERROR with the request's
 * extras. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalrovik.rayvnny.extra.KEY");
        File cacheFile = getFileStreamPath(file);
        String event = "SAVED";
        try {
            // Using the held map keeps the service's copy and the file in step; a freshly built
            // map is local to this call and is not stored in the service.
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                map = new AudioCacheMap(null);
                // A missing file is not an error: the map starts empty and the write creates the
                // file with just this item.
                if (cacheFile.exists()) {
                    map.read(cacheFile);
                }
            }
            map.setPath(key, intent.getStringExtra("com.dalrovik.rayvnny.extra.PATH"));
            map.setCached(key, true);
            // The status is set last, so a listener on a held map sees the path and pinned flag
            // already in place.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(cacheFile);
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.dalrovik.rayvnny.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
