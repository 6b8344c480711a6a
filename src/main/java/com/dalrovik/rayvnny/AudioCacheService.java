/*
 * Keeps one active audio cache map for the cache file named by currentFile and coordinates the
 * helper services that load, save, update and download for it, linking them through local
 * broadcasts. Commands arrive through onStartCommand or through a bound client calling the public
 * methods. Results come back to the four inner receivers, which update the map and rebroadcast
 * them under AudioCache actions. Every download() call for a key not yet pending raises
 * activeDownloads and puts the service in the foreground, and the broadcasts that end such a
 * download lower it; at zero the map is saved if there was activity since the last save, and the
 * foreground notification is dropped. Maps reach the helper services through a static registry
 * keyed by file name, and cache files merged away are remembered as not found in shared
 * preferences.
 */
package com.dalrovik.rayvnny;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public accessor below reads the field cacheMap, which selectCache, the merging LOADED
 * handler and onDestroy replace. LocalBroadcastManager delivers to the receivers on the main
 * thread, which is where loadingFile, savingFile, pendingDownloads and activeDownloads are changed
 * from broadcasts.
 */
public class AudioCacheService extends Service implements CacheCallback {

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on only when its
     * AUDIO_CACHE_FILENAME matches currentFile or its FROM_URI key is tracked by the active map,
     * so downloads begun for another cache file leave this map alone. A cancelled or failed
     * download that is pending is released whatever its file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra makes this false, so such broadcasts are
            // handled only for keys the active map tracks. download() puts currentFile into this
            // extra, which ties a download started here back to this service while the same cache
            // file is active.
            boolean isCurrentFile = (file != null && file.equals(currentFile));

            if ("com.dalrovik.rayvnny.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // item download started
                String key = intent.getStringExtra("com.dalrovik.rayvnny.extra.FROM_URI");
                // Empty or missing keys are ignored for every action, because the map and the
                // pending set are both indexed by this key.
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(key)) {
                        String destinationPath = intent.getStringExtra("com.dalrovik.rayvnny.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                        // The key is added to the pending set here as well as in download(), so a
                        // download begun elsewhere for a tracked key is also counted down when it
                        // ends; the set ignores duplicates, so a key added twice is removed by one
                        // finish.
                        addPendingDownload(key);
                        broadcastDownloading(key, destinationPath);
                    }
                }
            }

            if ("com.dalrovik.rayvnny.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // item download completed
                String key = intent.getStringExtra("com.dalrovik.rayvnny.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.dalrovik.rayvnny.extra.TO_PATH");
                        // The item is marked cached and given DOWNLOADED status whether or not the
                        // key was pending.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // autoplay
                        boolean autoplay = intent.getBooleanExtra("com.dalrovik.rayvnny.extra.AUTOPLAY", false);
                        // Autoplay fires only when the broadcast carries AUTOPLAY true and an
                        // AUTOPLAY_INTENT, as download() put them in the downloader's intent; a
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrovik.rayvnny.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // the autoplay target is gone
                                }
                            }
                        }

                        // Computed before the key leaves the pending set, because isPending would
                        // be false afterwards and the count would not drop for a pending key
                        // unless the file is current.
                        boolean decrementCount = (isCurrentFile || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when empty, so pendingDownloads is null whenever
                            // nothing is pending and every reader checks for null.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (decrementCount) {
                            activeDownloads--;

                            // Example: two open downloads give activeDownloads 2; the first
                            // DOWNLOADED leaves 1 and the service stays in the foreground, the
                            // second reaches 0, saves the map if it changed since the last save
                            // and removes the notification. The clamp keeps extra decrements from
                            // driving the count negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();

                                // stopForeground(true) also removes the notification, including
                                // the progress notification posted under the same id.
                                stopForeground(true);
                            }
                        }
                    }

                    // update the cache file if not current
                    if (!isCurrentFile) {
                        // Runs for any DOWNLOADED broadcast whose AUDIO_CACHE_FILENAME names a
                        // file other than the current one, tracked key or not, so the item is also
                        // recorded in the cache file it was started for; the guard below skips it
                        // when file, key or path is missing.
                        String path = intent.getStringExtra("com.dalrovik.rayvnny.extra.TO_PATH");

                        if (file != null && !file.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // use updater to mark the item as downloaded in its cache file
                            Intent serviceIntent = new Intent("com.dalrovik.rayvnny.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first; the three puts after it then
                                // add the file, key and path under the names used for the updater
                                // action.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.dalrovik.rayvnny.extra.AUDIO_CACHE_FILENAME", file);
                            serviceIntent.putExtra("com.dalrovik.rayvnny.extra.KEY", key);
                            serviceIntent.putExtra("com.dalrovik.rayvnny.extra.PATH", path);
                            // A tracked item's autoplay intent was sent above, so the updater does
                            // not send it again.
                            if (cacheMap.isTracked(key)) {
                                serviceIntent.removeExtra("com.dalrovik.rayvnny.extra.AUTOPLAY");
                            }

                            // start updater service
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            // Progress only updates the shared notification; it changes neither the map nor the
            // counters.
            if ("com.dalrovik.rayvnny.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // item download progress
                String key = intent.getStringExtra("com.dalrovik.rayvnny.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(key)) {
                        long progressBytes = intent.getLongExtra("com.dalrovik.rayvnny.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dalrovik.rayvnny.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.dalrovik.rayvnny.extra.TO_PATH");
                        String pathSegment = "";

                        // Only the last path segment is shown. Example: "/files/audio/track1.mp3"
                        // gives "track1.mp3"; "dir\clip.mp3", with no forward slash, falls back to
                        // the backslash and gives "clip.mp3"; "clip.mp3" is used whole; a missing
                        // path leaves the text empty.
                        if (path != null) {
                            int ix;

                            ix = path.lastIndexOf('/');
                            if (ix < 0) {
                                ix = path.lastIndexOf('\\');
                            }

                            if (ix >= 0) {
                                pathSegment = path.substring(ix + 1);
                            } else {
                                pathSegment = path;
                            }
                        }

                        // The same builder backs the foreground notification, so the text set here
                        // stays on it until download() resets it to empty for the next request.
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(pathSegment)
                                .setProgress((int) totalBytes, (int) progressBytes, false);

                        Notification notification = builder.build();
                        // Uses the id passed to startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Unlike DOWNLOADED, the status update and the count release have separate conditions:
            // a tracked key of another file gets CANCELLED status but is counted down only if it
            // is pending.
            if ("com.dalrovik.rayvnny.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // item download cancelled
                String key = intent.getStringExtra("com.dalrovik.rayvnny.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }

                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }

            // Handled like CANCELLED. Clients also receive an AudioCache ERROR broadcast whose
            // FILE extra carries the key and whose ERROR_MESSAGE is set only when the downloader
            // supplied a non-empty one.
            if ("com.dalrovik.rayvnny.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalrovik.rayvnny.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                        // broadcast error
                        String errorMessage = intent.getStringExtra("com.dalrovik.rayvnny.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(key, errorMessage);
                        } else {
                            broadcastEmptyError();
                        }
                    }

                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. CANCELLED, and FILE_NOT_FOUND or ERROR without
     * MERGE_AND_DELETE, are answered only for the run recorded in loadingFile. LOADED is acted on
     * for the current file, or with MERGE_AND_DELETE for any other file, whose map then absorbs
     * the active map's items and takes its place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalrovik.rayvnny.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // loaded cache file
                String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // With MERGE_AND_DELETE the loaded file is absorbed into the current cache and
                    // removed; without it, only a load of currentFile is acted on and loads of
                    // other files are ignored.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalrovik.rayvnny.extra.MERGE_AND_DELETE", false);
                    boolean merged = false;

                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one
                        // and delete the loaded cache file
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            // The map is looked up in the static registry under the loaded file's
                            // name; with no entry nothing is merged, deleted or broadcast.
                            AudioCacheMap loadedMap = getCacheMap(file);
                            if (loadedMap != null) {
                                // set status change listener
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = internalStatusListener;

                                    // merge prior cache items
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }

                                    cacheMap = loadedMap;

                                    // keep the merged cache for the current file
                                    putCacheMap(currentFile, cacheMap);
                                }
                                merged = true;

                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the delete callback ignores the result.
                                File loadedFile = getFileStreamPath(file);
                                String loadedPath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    // delete loaded file
                                    FileDeleteTask deletetask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    deletetask.execute(loadedPath);
                                }
                                // Recorded in shared preferences so isNotFound reports the merged
                                // file as gone, and its registry entry is removed just below so
                                // the map is reachable only under currentFile.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(file);
                                    }
                                }
                            }
                        }

                        if (merged) {
                            // Marking activity makes hasPendingChanges true, so the next
                            // saveCurrent writes the merged map to currentFile.
                            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // mergeAndDelete is false and currentFile was loaded
                        selectCache(file, true);

                        // if this was our pending file
                        // reset pendingFile
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // Loading counts as activity, so the loaded map is written back at the
                        // next saveCurrent.
                        AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(file);

                        // Clearing loadingFile lets a later startLoader for the same file run
                        // again, since startLoader skips a file equal to loadingFile.
                        loadingFile = "";
                    }
                }
            }

            if ("com.dalrovik.rayvnny.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // cancelled loading cache file
                String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");
                // A cancellation is answered only for the file currently being loaded, so results
                // of superseded runs are ignored.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);

                    loadingFile = "";
                }
            }

            if ("com.dalrovik.rayvnny.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // cache file not found
                String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrovik.rayvnny.extra.MERGE_AND_DELETE", false);

                // For a merge run a missing file is only marked not found, with no client
                // broadcast; otherwise clients of the current load get an ERROR with an empty
                // FILE.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else
                if (file != null && file.equals(loadingFile)) {
                    broadcastEmptyError();

                    loadingFile = "";
                }
            }

            if ("com.dalrovik.rayvnny.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // error loading cache file
                String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrovik.rayvnny.extra.MERGE_AND_DELETE", false);

                // Errors of merge runs are dropped silently; only the tracked load reports an
                // error.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastEmptyError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. Each outcome releases the download count for a key that
     * is still pending, as the downloader receiver does for the current file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalrovik.rayvnny.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra ("com.dalrovik.rayvnny.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dalrovik.rayvnny.extra.PATH");

                    // autoplay
                    boolean autoplay = intent.getBooleanExtra("com.dalrovik.rayvnny.extra.AUTOPLAY", false);
                    // Autoplay is sent from this broadcast only when it carries AUTOPLAY true; the
                    // downloader receiver removes that extra from the SET_DOWNLOADED request for
                    // tracked keys.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrovik.rayvnny.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // the autoplay target is gone
                            }
                        }
                    }

                    // remove from pending and decrement count
                    if (isPending(key)) {

                        // For a key of another file that the active map does not track, the
                        // downloader receiver leaves it pending and hands it to the updater, so
                        // when the updater reports that key the count for it is released here.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        }
                    } else {
                        // notify even if not pending
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancellation and failure of an update only release the count; no client broadcast is
            // sent for them.
            if ("com.dalrovik.rayvnny.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra ("com.dalrovik.rayvnny.extra.KEY");
                if (key != null && key.length() > 0) {
                    // remove from pending and decrement count
                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.dalrovik.rayvnny.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra ("com.dalrovik.rayvnny.extra.KEY");
                if (key != null && key.length() > 0) {
                    // remove from pending and decrement count
                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFile; results for other files are
     * ignored. Each outcome clears savingFile and then starts a load of pendingFile if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalrovik.rayvnny.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // saved current cache file
                String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Recording the save time makes hasPendingChanges false until the next status
                    // change or load. A cancelled or failed save leaves lastSaveTime unchanged, so
                    // the changes still count as pending.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(file);

                    savingFile = "";

                    // load the file requested while saving
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // The load waits until the save has ended, whatever its outcome.
                        startLoader(pendingFile);

                        // reset it
                        pendingFile = "";
                    }
                }
            }

            if ("com.dalrovik.rayvnny.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // cancelled saving current cache file
                String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);

                    savingFile = "";

                    // load the file requested while saving
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        // reset it
                        pendingFile = "";
                    }
                }
            }

            if ("com.dalrovik.rayvnny.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // error saving current cache file
                String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastEmptyError();

                    savingFile = "";

                    // load the file requested while saving
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        // reset it
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast in and out of this service goes through this local manager,
     * so it stays within the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The active map; replaced by selectCache and the merging LOADED handler, and null after
     * onDestroy, which turns the accessors into no-ops.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of the cache file the active map belongs to; startSaver and putCacheMap ignore it while
     * it is empty.
     */
    String currentFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose loader run is awaited; null until onCreate sets it to empty, and
     * cleared when that run reports its result.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Both times start at 0 and are compared by hasPendingChanges, so the map counts as changed
     * only after a status change or load newer than the last completed save.
     */
    private long lastSaveTime;
    private long lastActivityTime;
    private CacheCallback.StatusListener statusListener;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFile;
    /**
     * A file to load once the current save ends; the saver receiver starts it and then clears it.
     */
    private String pendingFile = "";

    /**
     * Shared by every instance in the process and kept after onDestroy; the saver is given only a
     * file name and looks the map up here. Created on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty file name is ignored; a null map removes the entry, which also keeps null
     * out of the ConcurrentHashMap, since it rejects null keys and values.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, an unknown name, or before any map was registered.
     */
    public static AudioCacheMap getCacheMap(String file) {
        AudioCacheMap map = null;
        if (file != null && file.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(file);
            }
        }
        return map;
    }

    /**
     * key must be non-null; an empty key returns false without reading preferences. The flag is
     * stored under "notfound_" plus the file name, in preferences named after this class.
     */
    static boolean isNotFound (Context context, String key) {
        boolean isNotFound = false;

        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = (prefs.getBoolean("notfound_" + key, false));
            }
        }

        return isNotFound;
    }

    /**
     * Sets the flag to true. apply() updates the in-memory preferences at once and writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Number of open download() calls; raised once per call for a key not already pending, lowered
     * by each ending broadcast or by releaseDownload, and clamped at 0. The foreground
     * notification is removed only when it reaches 0.
     */
    private int activeDownloads;

    /**
     * Keys with a download in flight; null when empty. It makes repeated download() calls return
     * early and decides which ending broadcasts lower activeDownloads.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Field initialisers, including deleteListener below, run before this body, so the listener
     * passed here is already set; the status listener is attached only in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Receives delete results from the active map and reports them as DELETED, or as an ERROR
     * whose FILE extra is the key.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Every status change from the active map marks activity, so the map is saved at the next
     * saveCurrent; the change is then rebroadcast as STATUS_CHANGE and forwarded to statusListener
     * if one is set.
     */
    private CacheCallback.StatusListener internalStatusListener = new CacheCallback.StatusListener() {
        @Override
        public final void onStatusChanged (String key, CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Example: activity at 5000 ms and last save at 4000 ms gives true; after a save completing at
     * 6000 ms it gives false until the next change. Equal times count as unchanged.
     */
    private boolean hasPendingChanges () {
        return (this.lastActivityTime > this.lastSaveTime);
    }

    /**
     * Writes the active map to currentFile only when changed; startSaver ignores an empty
     * currentFile and a file already being saved.
     */
    private void saveCurrent() {
        // save current cache
        if (hasPendingChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service, through which a client
        // reaches the public methods.
        return new ServiceBinder<>(this);
    }

    /**
     * Makes file the current cache. With a registered map, that map becomes active and, when
     * clearActivity is true, absorbs the previous active map's items first. Without one, an empty
     * map is registered and becomes active at once while AudioCacheLoader is started for the file,
     * and its LOADED broadcast calls back here for the same file.
     */
    final void selectCache (String file, boolean clearActivity) {
        AudioCacheMap loadedMap = getCacheMap(file);
        if (loadedMap == null) {
            // The previous map's items are not carried over in this branch.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;

            // cache the new one
            putCacheMap(file, cacheMap);

            // fire off the loader
            startLoader(file);
        } else {
            // set status change listener
            loadedMap.deleteListener = deleteListener;
            loadedMap.statusListener = internalStatusListener;

            // merge prior cache items
            if (clearActivity && cacheMap != null) {
                if (loadedMap != cacheMap) {
                    loadedMap.merge(cacheMap);
                }
            }

            cacheMap = loadedMap;
        }

        // Set after startLoader, which only sends an intent, so currentFile already names this
        // file when the loader's LOADED broadcast is handled and compared with it.
        currentFile = file;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26, hence the version check; the channel id
        // must match the one used in getNotificationBuilder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Registering the channel with the system is required on devices
            // running Android 8.0 or higher
            NotificationChannel mChannel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Low importance with no badge, lights or vibration keeps the download notification
            // quiet, and VISIBILITY_SECRET hides it on a secure lock screen.
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            // Create the channel on the device (if a channel with the same ID does not
            // already exist).
            this.notificationManager.createNotificationChannel(mChannel);
        }

        // A map set before onCreate is kept; the EMPTY sentinel is replaced by a real map before
        // the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = internalStatusListener;

        // register receivers
        if (downloaderReceiver == null) {
            // Each receiver is registered once, guarded by its null check, and unregistered in
            // onDestroy. The filters add CATEGORY_DEFAULT because an intent matches only if the
            // filter holds every category the intent carries, and broadcasts sent by this service
            // add that category the same way.
            IntentFilter filter = new IntentFilter("com.dalrovik.rayvnny.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalrovik.rayvnny.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalrovik.rayvnny.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalrovik.rayvnny.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalrovik.rayvnny.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrovik.rayvnny.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalrovik.rayvnny.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalrovik.rayvnny.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // reset savingFile
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrovik.rayvnny.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalrovik.rayvnny.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalrovik.rayvnny.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalrovik.rayvnny.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // reset loadingFile
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrovik.rayvnny.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalrovik.rayvnny.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalrovik.rayvnny.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    @Override
    public void onDestroy() {
        // unregister receiver
        if (downloaderReceiver != null) {
            // Receivers go first, so no result arrives after cacheMap is cleared below; the save
            // started here therefore finishes without this service hearing its result.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // reset savingFile
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // reset loadingFile
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map under currentFile before starting the saver, so the saver
        // can still look it up after cacheMap is set to null.
        saveCurrent();

        // clear callbacks
        if (cacheMap != null) {
            // Detaching the listeners stops the map, which stays in the static registry, from
            // calling into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // With cacheMap null, the accessors return defaults and download() releases its count at
        // once and returns false.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START only brings the service up, which runs onCreate and registers the receivers.
        if (action.equals("com.dalrovik.rayvnny.AudioCache.action.START")) {
            // don't do anything
            // just start service
        } else
        if (action.equals("com.dalrovik.rayvnny.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalrovik.rayvnny.extra.ONLY_IF_CHANGED", false);

            // A missing FILENAME falls back to currentFile; if both are empty, saveFile starts
            // nothing.
            if ((file == null || file.length() == 0)) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }

            // Example: ONLY_IF_CHANGED true with no status change since the last completed save
            // skips the save; without the flag the map is saved every time.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(file);
            }
        } else
        if (action.equals("com.dalrovik.rayvnny.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.dalrovik.rayvnny.extra.FILENAME");

            // Only starts the loader; the LOADED handler switches maps only for currentFile unless
            // the broadcast carries MERGE_AND_DELETE, so this alone does not change which file is
            // current.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            startLoader(file);
        } else
        if (action.equals("com.dalrovik.rayvnny.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else
        if (action.equals("com.dalrovik.rayvnny.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.dalrovik.rayvnny.extra.FROM_URI");
            // OVERWRITE becomes forceRefresh, which only bypasses the already-cached shortcut in
            // download().
            boolean forceRefresh = intent.getBooleanExtra("com.dalrovik.rayvnny.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalrovik.rayvnny.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrovik.rayvnny.extra.AUTOPLAY_INTENT");

            download(key, forceRefresh, autoplay, autoplayIntent);
        } else
        if (action.equals("com.dalrovik.rayvnny.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.dalrovik.rayvnny.extra.FROM_URI");

            deleteCached(key);
        }

        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * These delegates do nothing once onDestroy has cleared cacheMap.
     */
    public final void setProgress (String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setResumePosition (String url, int position) {
        if (cacheMap != null) {
            cacheMap.setResumePosition(url, position);
        }
    }

    public final void setStatus (String key, CacheItem.CacheState state) {
        // if valid, will update lastActivityTime
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    public final void setCached (String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    public final boolean isTracked (String url) {
        boolean tracked = false;
        if (cacheMap != null) {
            tracked = cacheMap.isTracked(url);
        }
        return tracked;
    }

    public final boolean isCached (String url) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(url);
        }
        return cached;
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getCachedPath (String url) {
        String cachedPath = "";
        if (cacheMap != null) {
            cachedPath = cacheMap.getCachedPath(url);
        }
        return cachedPath;
    }

    /**
     * With no active map this returns CacheItem.empty() instead of null; with a map it returns
     * whatever the map gives for the url.
     */
    public final CacheItem getCacheItem (String url) {
        CacheItem item = null;
        if (cacheMap != null) {
            item = cacheMap.getItem(url);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Returns true when a delete was started or the item was already cleared. It returns false
     * with no map, or when the key is not cached.
     */
    public final boolean deleteCached (String key) {
        boolean requested = false;

        if (cacheMap != null && key != null && key.length() > 0) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getCachedPath(key);
                if (path != null && path.length() > 0) {
                    // A missing file is treated as already deleted: the item is reset to not
                    // cached and READY at once, and no DELETED broadcast is sent.
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    // The callback reads the field cacheMap when it runs, so
                                    // if the active map has changed by then the update goes to
                                    // the new map, and to none once the service is destroyed.
                                    if (cacheMap != null) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    }

                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // FileDeleteTask performs the delete and passes its result to the callback
                        // above.
                        task.execute(path);

                        requested = true;
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);

                        requested = true;
                    }
                } else {
                    // A cached item without a path is reported as requested without any change.
                    requested = true;
                }
            }
        }
        return requested;
    }

    /**
     * Every call that is not already pending raises activeDownloads and enters the foreground. A
     * call that returns early, because the item is cached, the key is invalid or there is no
     * network, lowers the count again.
     */
    public final boolean download (String key, boolean forceRefresh, boolean autoplay, PendingIntent autoplayIntent) {
        // check if already pending and return true
        if (isPending(key)) {
            return true;
        }

        // The text is cleared because the shared builder still holds the file name from the last
        // progress update.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Raised before startForeground so that every exit path, through releaseDownload or an
        // ending broadcast, has one count to lower.
        activeDownloads++;

        // startForeground is called before any early return, so the foreground notification is up
        // for every branch below until releaseDownload takes it down.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && key != null && key.length() > 0) {
            if (!forceRefresh && cacheMap.isCached(key)) {
                final String path = cacheMap.getCachedPath(key);
                // A cached item whose file has gone falls through to a fresh download.
                if (new File(path).exists()) {
                    // The item is set READY and ALREADY_IN_CACHE is broadcast with the cached path
                    // instead of downloading.
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalrovik.rayvnny.extra.FROM_URI", key);
                    intent.putExtra("com.dalrovik.rayvnny.extra.TO_PATH", path);

                    // broadcast intent
                    broadcastManager.sendBroadcast(intent);

                    releaseDownload();
                    return true;
                }
            }
            // Without network the status is left unchanged and the count is released below.
            if (NetworkUtil.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

                // create the containing directory
                File dir = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not
                // needed.
                dir.mkdirs();

                // The destination is stored on the item before the intent is built, so TO_PATH
                // below reads the same path back through getCachedPath.
                String destinationFile = cacheMap.createPath(key);

                cacheMap.setPath(key, destinationFile);

                Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                serviceIntent.putExtra("com.dalrovik.rayvnny.extra.FROM_URI", key);
                serviceIntent.putExtra("com.dalrovik.rayvnny.extra.TO_PATH", cacheMap.getCachedPath(key));
                serviceIntent.putExtra("com.dalrovik.rayvnny.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.dalrovik.rayvnny.extra.AUTOPLAY", autoplay);
                // Naming currentFile lets FileDownloaderReceiver treat the results as belonging to
                // this cache, and sends them to AudioCacheUpdater for that file if the current
                // file has changed by then.
                serviceIntent.putExtra("com.dalrovik.rayvnny.extra.AUDIO_CACHE_FILENAME", currentFile);
                serviceIntent.putExtra("com.dalrovik.rayvnny.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.dalrovik.rayvnny.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; forceRefresh only decides whether
                // the cached-file shortcut above is skipped.
                serviceIntent.putExtra("com.dalrovik.rayvnny.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                serviceIntent.putStringArrayListExtra("com.dalrovik.rayvnny.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // start service
                AudioCacheService.this.startService(serviceIntent);

                // The later DOWNLOADING broadcast adds the same key again, which the set ignores.
                addPendingDownload(key);

                // The count stays raised until a DOWNLOADED, CANCELLED or ERROR broadcast, or an
                // updater result, releases the pending key.
                return true;
            }
        }
        releaseDownload();
        return false;
    }

    /** Lowers the count raised by a download() that starts nothing, as a finished download would. */
    private void releaseDownload () {
        activeDownloads--;

        // Example: with 3 open downloads this leaves 2 and the notification stays; with 1 it
        // reaches 0, saves a changed map and leaves the foreground.
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveCurrent();

            stopForeground(true);
        }
    }

    /**
     * A plain request with no forced refresh and no autoplay; returns the result of download().
     */
    public final boolean queueDownload (String key) {
        return download(key, false, false, null);
    }

    /**
     * Saves unconditionally, unlike saveCurrent; a null or empty file starts nothing.
     */
    final void saveFile (String file) {
        // save the current file
        startSaver(file, cacheMap);
    }

    private void startSaver (String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (map != null) {
                // Only one save per file at a time: a request for the file already in savingFile
                // is dropped, not queued. A request for another file starts at once and replaces
                // savingFile, so the saver receiver then ignores the earlier file's result.
                if (!file.equals(savingFile)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                    // cache the current cache for lookup by saver
                    putCacheMap(file, map);

                    // The saver gets only the file name and finds the map through the registry
                    // entry just written.
                    intent.putExtra("com.dalrovik.rayvnny.extra.FILENAME", file);

                    // Set before the start, so a second call made before the result arrives is
                    // dropped by the check above.
                    savingFile = file;

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    final void startLoader (String file) {
        if (file != null && file.length() > 0) {
            // Like startSaver, this drops a request for the file already in loadingFile; the
            // loader receiver clears loadingFile when the current load reports its result.
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                intent.putExtra("com.dalrovik.rayvnny.extra.FILENAME", file);

                loadingFile = file;

                // Plain startService, unlike the saver, which is started as a foreground service.
                AudioCacheService.this.startService(intent);

                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Built once on the application context with the channel created in onCreate; it is
            // ongoing and alerts only once, so progress updates replace it quietly.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // alert only on the first notification
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Clients get ERROR with an empty FILE when a load, a save or a download without a message
     * fails.
     */
    final void broadcastEmptyError () {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.rayvnny.extra.FILE", "");

        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action, with FILE set and no ERROR_MESSAGE.
     */
    final void broadcastError (String file) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.rayvnny.extra.FILE", file);

        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Per-item errors pass the item key as file.
     */
    final void broadcastError (String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.rayvnny.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalrovik.rayvnny.extra.FILE", file);

        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent by its enum name, so receivers compare against CacheState names; the key
     * travels in FILE, not FROM_URI.
     */
    final void broadcastStatusChange (String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.rayvnny.extra.STATUS", state.name());
        intent.putExtra("com.dalrovik.rayvnny.extra.FILE", key);

        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the FILENAME extra says which file.
     */
    final void broadcastCancelled (String file) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.rayvnny.extra.FILENAME", file);

        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded (String file) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.rayvnny.extra.FILENAME", file);

        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved (String file) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.rayvnny.extra.FILENAME", file);

        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED carries the key and path in the same extras as DOWNLOADED.
     */
    final void broadcastDeleted (String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.rayvnny.extra.FROM_URI", key);
        intent.putExtra("com.dalrovik.rayvnny.extra.TO_PATH", path);

        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for completed downloads of the current cache and, through the updater receiver, for
     * those of other cache files.
     */
    final void broadcastDownloaded (String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.rayvnny.extra.FROM_URI", key);
        intent.putExtra("com.dalrovik.rayvnny.extra.TO_PATH", path);

        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading (String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovik.rayvnny.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovik.rayvnny.extra.FROM_URI", key);
        intent.putExtra("com.dalrovik.rayvnny.extra.TO_PATH", path);

        // broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use, since it is nulled whenever it empties; adding a key already
     * present has no effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns false when nothing is pending or the key is null.
     */
    final boolean isPending(String key) {
        boolean isPending = false;
        if (pendingDownloads != null && key != null) {
            isPending = pendingDownloads.contains(key);
        }
        return isPending;
    }

}
