/*
 * Owns one MediaPlayer and plays the tracks of the current playlist, taking each from a cached
 * download, its network address or a bundled asset. A PLAY for a playlist it does not hold stores
 * the wanted id and index and fires the load intent. It then waits until handOver, posted to the
 * main thread, delivers a matching playlist. Every state change is copied to the playlist and sent
 * as a local STATE_CHANGED broadcast. Track changes, errors and seeks are broadcast too. The
 * static instance lets the playlist manager reach the running service.
 */
package com.dalrovik.rayvnny;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Clients bind to it and send it the
 * PLAY/PAUSE/STOP/PREV/NEXT actions; it reports through local broadcasts. A PLAY for a playlist
 * it does not hold sends the intent's PLAYLIST_LOAD_INTENT and plays once the playlist manager
 * hands the playlist over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.dalrovik.rayvnny.audio.action.";
    private static final String EXTRA_PREFIX = "com.dalrovik.rayvnny.extra.";
    private static final String BROADCAST_PREFIX = "com.dalrovik.rayvnny.broadcast.";

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /** The track a PLAY without a track index plays. */
    public int resumeIndex;

    /**
     * Tied to the main looper, so handOver's work runs on the same thread as onStartCommand even
     * when the playlist manager calls from its own thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Set while a PLAY waits for its playlist and cleared when it arrives, so a later hand-over of
     * the same playlist does not restart playback.
     */
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private AudioCacheService cacheService;

    /** The download cache, asked for a track's cached copy before the track is streamed. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The binding below is asynchronous: until onServiceConnected runs, cacheService is null,
        // cached is "" and every non-asset track streams from its address.
        instance = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first so hand-overs arriving from now on are dropped.
        instance = null;
        unbindService(cacheConnection);
        // release() ends the player for good, so no player call may follow.
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent has no action and falls through every branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", resumeIndex);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // The playlist is requested only when its id differs from the held one. Nothing plays
            // now; handOver plays the stored index later.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                try {
                    // A null PendingIntent sends nothing and a cancelled one is logged, and in
                    // both cases the request stays waiting.
                    if (loadIntent != null) loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                // Resuming the same paused track continues from the player's position instead of
                // preparing it again.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Any other PLAY, including a new index in the held playlist, restarts from that
                // track; play ignores a bad index or a missing playlist.
                play(index);
            }
        } else if (getPauseAction().equals(action) && state == PlaybackState.Playing) {
            // PAUSE is honoured only while Playing, so during Preparing it is ignored.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action) && playlist != null) {
            play(playlist.previous());
        } else if (getNextAction().equals(action) && playlist != null) {
            // MANUAL tells advance the skip came from the user, unlike COMPLETED in onCompletion.
            play(playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        // With NOT_STICKY, a killed process is not restarted to replay commands.
        return START_NOT_STICKY;
    }

    /** Called by the playlist manager, on its thread, with a playlist it has loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager, on its thread, with a playlist it has expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Plays the awaited track when the playlist a PLAY named arrives. */
    private static void handOver(Playlist playlist) {
        AudioService service = instance;
        if (service == null) return;
        service.handler.post(() -> {
            // A playlist with another id, or one arriving when nothing waits, is ignored, because
            // a null awaited id never matches.
            if (playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                service.awaitedPlaylistId = null;
                // With autoPlay on, setPlaylist already plays resumeIndex. The awaited index is
                // played right after and wins.
                service.setPlaylist(playlist);
                service.play(service.awaitedIndex);
            }
        });
    }

    private void play(int index) {
        // When there is no playlist or the index is out of range, nothing happens and nothing is
        // broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // reset() returns the player to idle, which a new data source requires.
        player.reset();
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", currentItem.title));
        try {
            setDataSource(currentItem);
            // prepareAsync returns at once. State stays Preparing until onPrepared starts
            // playback.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            // A source that fails to open is handled like a player error: playback stops and an
            // ERROR broadcast names the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** Where a track is played from: the playlist's bundled asset, or its address, streamed. */
    private void setDataSource(AudioItem item) throws IOException {
        // A track counts as cached only when the cache pins it; its path is then checked on disk.
        String cached = cacheService != null && cacheService.isCached(item.url) ? cacheService.getCachedPath(item.url) : "";
        // Example: a pinned remote track whose file was deleted gives isFile() false, so streaming
        // is true and the address plays. An empty path does the same.
        streaming = !item.isLocalAsset() && !new File(cached).isFile();
        if (!item.isLocalAsset() && !streaming) {
            player.setDataSource(cached);
        } else if (streaming) {
            player.setDataSource(item.url);
        } else {
            // Asset URLs are relative to the playlist's asset folder; folder "music" and url
            // "a.mp3" open "music/a.mp3".
            String path = playlist.folder == null || playlist.folder.isEmpty() ? item.url : playlist.folder + "/" + item.url;
            // The descriptor is closed right after the data source is set; the player does not
            // need it kept open.
            try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        }
    }

    private void stop() {
        player.reset();
        setState(PlaybackState.Stopped);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is copied into the playlist so code holding only the playlist can read it.
        if (playlist != null) playlist.playbackState = newState;
        // Each state broadcast also carries the player type preference as its ordinal.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal()));
    }

    private void broadcast(Intent intent) {
        // Each broadcast carries the DEFAULT category, so receivers' filters must list it to
        // match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end, plays the next by the repeat mode and shuffle order, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A -1 from advance ends playback; any other index starts that track.
        int next = playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (next == -1) stop();
        else play(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, currentItem.title)));
        return true;
    }

    public void seekTo(int position) {
        // Seeking works only once a track is prepared; while Preparing or Stopped the call does
        // nothing and sends nothing.
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        // -1 here and from getDuration means no prepared track, not a real position.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a playlist; with auto play on, it plays from the resume index. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With autoPlay off, the playlist is only held and nothing starts.
        if (autoPlay) play(resumeIndex);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing or about to. */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    /** Whether the current track plays from its address rather than from the device. */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF and shuffle reads SEQUENTIAL, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
