package com.dalrovik.rayvnny;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService stored under FILENAME to that cache file and broadcasts
 * SAVED or ERROR with the request's extras. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each request runs on the IntentService's worker thread, with the service in the
        // foreground. Id 1 keeps its notification apart from the updater's, which uses id 2.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");
        String event = "SAVED";
        try {
            // The in-memory map replaces the file's whole content.
            AudioCacheService.getCacheMap(file).write(getFileStreamPath(file));
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.dalrovik.rayvnny.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras travel with the result, so a receiver can match the result to its
        // request.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
