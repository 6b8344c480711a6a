/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. onHandleIntent dispatches on the intent action:
 * load goes through loadPlaylist and a Playlist.Loader, expand rebuilds the current playlist with
 * a PlaylistBuilder from four string-array resources, and save goes through savePlaylist. Every
 * step records a PlaylistStatus both in the volatile field and in private shared preferences, so
 * the static status queries work from any ContextWrapper. The current playlist lives in a static
 * field that later expand and save requests read, while cancel requests set flags from the main
 * thread in onStartCommand.
 */
package com.dalrovik.rayvnny;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts. The last
 * status is also kept in shared preferences.
 */
public class Audio539352_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate; every broadcast below depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives each service instance; an EXPAND or SAVE request reads what an
     * earlier LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
     * and cancel them on the main thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled = false;

	public Audio539352_PlaylistManager() {
		super("Audio539352_PlaylistManager");
	}
 
    /**
     * Actions use ACTION_PREFIX and extras use the shorter EXTRA_PREFIX, so extra keys never equal
     * an action string.
     */
    private static final String ACTION_PREFIX = "com.dalrovik.rayvnny.Audio539352.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalrovik.rayvnny.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILENAME = 
	    EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = 
	    EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = 
	    EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
	    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
	    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = 
	    EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
	    EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
	    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
	    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Broadcast actions sit under ACTION_PREFIX, so the value from getActionPrefix also prefixes
     * every broadcast action.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX 
	    + "broadcast.";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX 
	    + "ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
	    BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
	    BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
	    BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
	    BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Name of the private preferences file; the status is stored there under
     * PREFERENCES_STATUS_KEY as an enum name.
     */
    private static final String PREFERENCES_NAME = "com.dalrovik.rayvnny.Audio539352.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";
    
    public static String getActionPrefix() {
	return ACTION_PREFIX;
    }
   
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
     * maxAge > 0; without this extra the load branch uses one day.
     */
    static Intent buildLoadIntent(Context context, 
	  String filename) {
	Intent result = new Intent(ACTION_LOAD, null, context, 
		Audio539352_PlaylistManager.class);
	result.putExtra(EXTRA_FILENAME, filename);
	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return result;
    }
 
    /**
     * Reads the persisted status, so the answer reflects the last setStatus call and stays true
     * until a later step stores another value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first so later broadcasts on this thread report the new value; commit
     * writes synchronously, so a getStatus call right after sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
	status = newStatus;
	SharedPreferences prefs = getSharedPreferences(
		PREFERENCES_NAME, MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString(PREFERENCES_STATUS_KEY, newStatus.name());
		editor.commit();
	    }
	}
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(
	    PREFERENCES_NAME, MODE_PRIVATE);
	if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY)) {
	  result = PlaylistStatus.valueOf(prefs.getString(
	      PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	}
	return result;
    }

    /**
     * The status name lets a receiver tell apart an error from a cancellation such as
     * CANCELLED_LOADING; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) 
	  broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
	if (playlistId != null) 
	  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, so a save is
        // left to finish; a pending or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.status == 
        	Playlist.Loader.Status.PENDING ||
	    loader.status == Playlist.Loader.Status.RUNNING)) {
	  loader.status = Playlist.Loader.Status.CANCELLED;
	}
	if (builder != null && (builder.status == Playlist.PlaylistBuilder.Status.PENDING ||
	  builder.status == Playlist.PlaylistBuilder.Status.RUNNING)) {
	  builder.cancel();
	}
	super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
     * load or expand that is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	  String action = intent.getAction();
	  if (ACTION_CANCEL.equals(action)) {
	  	cancelled = true;
	  	if (loader != null) {
	  		loader.status = Playlist.Loader.Status.CANCELLED;
	  	}
	  	if (builder != null) {
	  		builder.cancel();
	  	}
	  	stopSelf();
	  }
	}
        // The superclass queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
      	      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	      // Falls back to one day when the extra is missing; buildLoadIntent passes 0 instead.
      	      long maxAge = intent.getLongExtra(
      		    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      	      // A null or empty filename ends with ERROR_LOADING and an error broadcast that has
      	      // no filename extra if it was null.
      	      if (filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
		return;
	      }
	      Playlist playlist = loadPlaylist(filename, maxAge);
              // Checked after loading, so a cancel that arrives during the load wins even when a
              // playlist came back, replacing FRESH with CANCELLED_LOADING.
              if (cancelled || (loader != null && loader.isCancelled()) || 
                   (builder != null && builder.isCancelled())) {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
		return;
	      }
              if (playlist != null) {
        	  if (playlist != null) {
        	      Intent broadcastIntent = new Intent();
        	      broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        	      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	      // Stored before sending, so a receiver calling getCurrentPlaylist sees the new
        	      // playlist.
        	      setCurrentPlaylist(playlist);
        	      broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
        	      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	      broadcastManager.sendBroadcast(broadcastIntent);
        	  }
              }
              else {
        	  // Here status holds what loadPlaylist set, such as NOT_FOUND, STALE or
        	  // ERROR_LOADING, or LOADING when the loader returned null on cancellation.
        	  Intent broadcastIntent = new Intent();
        	  broadcastIntent.setAction(
        		  BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        	  broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
        	  broadcastManager.sendBroadcast(broadcastIntent);
              }
            } 
            else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
              Playlist playlist = getCurrentPlaylist();
              if (playlist == null) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	      }
              String playlistId = playlist.id;
              // All four array ids must be supplied; the default 0 is no valid resource id, and
              // getStringArray would throw Resources.NotFoundException.
              int filesResId = intent.getIntExtra(
        	      EXTRA_FILES_RES_ID, 0);
              int titlesResId = intent.getIntExtra(
        	      EXTRA_TITLES_RES_ID, 0);
              int descriptionsResId = intent.getIntExtra(
        	      EXTRA_DESCRIPTIONS_RES_ID, 0);
              int trackTypesResId = intent.getIntExtra(
        	      EXTRA_TRACK_TYPES_RES_ID, 0);
              String filename = intent.getStringExtra(EXTRA_FILENAME);  

              // A null filename passes this test, but savePlaylist then rejects it and reports
              // ERROR_SAVING.
              boolean save = !("".equals(filename)) &&
        	  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
              Playlist expandedPlaylist = null;
              if (cancelled) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlist.id);
		return;
	      }
              else if (playlist != null) {
  		Resources resources = getResources();
  		if (resources != null) {
          	      // The new builder copies id, name, metadata, extras, attributes and properties
          	      // from the current playlist, then adds tracks from the four resource arrays.
          	      builder = new Playlist.PlaylistBuilder(playlist.id,
          		      playlist.name);
          	      if (builder != null) {
          		  String[] files = resources.getStringArray(filesResId);
          		  String[] titles = resources.getStringArray(titlesResId); 
          		  String[] descriptions = resources.getStringArray(descriptionsResId);
          		  String[] trackTypes = resources.getStringArray(trackTypesResId);
          		  builder.metadata = playlist.metadata; 
          		  builder.extras = playlist.extras;
          		  builder.attributes = playlist.attributes;
          		  builder.properties = playlist.properties;
          		  expandedPlaylist = builder.addTracks(files, titles, 
          			  descriptions, trackTypes).build();
          		}
  		}
              }
              // A build cancelled through onStartCommand or onDestroy reports CANCELLED_EXPANDING
              // instead of its result.
              if (builder != null && builder.isCancelled()) {
            	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	  broadcastError(null, playlistId);
            	  return;
              }
              if (expandedPlaylist != null) {
            	  setStatus(PlaylistStatus.EXPANDED);
            	  AudioService.onPlaylistExpanded(playlist);
                  if (expandedPlaylist != null) {
                      Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      // The expanded playlist replaces the current one before the broadcast; a
                      // save, if requested, follows and moves the status on to SAVING and then
                      // SAVED or ERROR_SAVING.
                      setCurrentPlaylist(expandedPlaylist);
                      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                      broadcastManager.sendBroadcast(broadcastIntent);  
                  }
                  if (save) {
                	  savePlaylist(expandedPlaylist, filename);
                  }
              }
              else {
            	  setStatus(PlaylistStatus.ERROR_EXPANDING);
            	  broadcastError(null, playlistId);
              }
            } 
            else if (ACTION_SAVE.equals(action)) { 
		// Saves whatever the static current playlist holds; a null playlist or missing filename
		// ends with ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
        	Playlist playlist = getCurrentPlaylist();
        	String filename = 
        	  intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Writes through Loader.write into an app-private file opened with MODE_PRIVATE, which
     * replaces any existing file; the loader status goes RUNNING, then FINISHED or FAILED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if (playlist != null && filename != null && !"".equals(filename)) {
	  setStatus(PlaylistStatus.SAVING);
    	  loader = new Playlist.Loader(playlist);
    	  if (loader == null) return;
    	  try {
    	    loader.status = Playlist.Loader.Status.RUNNING;
    	    DataOutputStream dos = null;
    	    try {
               dos = new DataOutputStream(
        	            new BufferedOutputStream(openFileOutput(filename, 
        	              MODE_PRIVATE)));
               loader.write(dos);
               loader.status = Playlist.Loader.Status.FINISHED;
    	    }
    	    catch (IOException ioe) {
                  loader.status = Playlist.Loader.Status.FAILED;
                  // Rethrown so the outer catch skips the SAVED broadcast and falls through to
                  // ERROR_SAVING.
                  throw ioe;
    	    }
            finally {
                // Flush runs even after a failed write, and the nested finally still closes the
                // stream if flush throws.
                if (dos != null) {
          	    try {
          	      dos.flush();
          	    } finally {
          	      dos.close();
          	    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
      	    broadcastIntent.setAction(
      		BROADCAST_ACTION_PLAYLIST_SAVED);
      	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      	    broadcastManager.sendBroadcast(broadcastIntent);
      	    return;
    	  }
    	  catch (IOException ioe) {
    	    ioe.printStackTrace();
    	  }
	}
	// Reached on invalid arguments or after an IOException; a successful save returns earlier.
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }

    /**
     * Returns null with status NOT_FOUND, ERROR_LOADING or STALE, or on cancellation; on success
     * it sets FRESH and notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAge) { 
	loader = new Playlist.Loader();
	if (loader == null) return null;
	try {
	  // Taken before the load so age is measured from the request; e.g. maxAge 86,400,000 and a
	  // timestamp 90,000,000 ms before now gives STALE.
	  long now = System.currentTimeMillis();
		loader.load(this, filename);

		if (loader.status == Playlist.Loader.Status.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
		// A cancelled load returns null and leaves the status at LOADING, which the caller then
		// replaces with CANCELLED_LOADING.
		if (loader.isCancelled() || loader.status == Playlist.Loader.Status.FAILED) return null;
		if (maxAge > 0) {
			long ageMillis = now - loader.timestampMillis; 
			// A negative age, meaning a timestamp later than now, is also treated as stale.
			if (ageMillis < 0 || ageMillis > maxAge) {
			  setStatus(PlaylistStatus.STALE);
			  return null;
			}
		}
		Playlist result = new Playlist(loader, this);
		setStatus(PlaylistStatus.FRESH);
		AudioService.onPlaylistLoaded(result);
		return result;
	} 
	catch (FileNotFoundException fnfe) {
		setStatus(PlaylistStatus.NOT_FOUND);
	} 
	catch (IOException ioe) {
		ioe.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	} 
	return null;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

}
