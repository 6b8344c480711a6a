package com.dalrovik.rayvnny;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, stores it in AudioCacheService's maps under that
 * name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR, with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The name is resolved in the app's private file directory, the same place the saver
        // writes to.
        String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");
        File cacheFile = getFileStreamPath(file);
        String event = "LOADED";
        if (!cacheFile.exists()) {
            event = "FILE_NOT_FOUND";
        } else {
            try {
                // A fresh map, so AudioCacheService only ever receives a map that was read
                // completely. A failed read leaves the map it holds untouched.
                AudioCacheMap map = new AudioCacheMap(null);
                map.read(cacheFile);
                AudioCacheService.putCacheMap(file, map);
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent result = new Intent("com.dalrovik.rayvnny.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras travel with the result, so a receiver can match the result to its
        // request.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
