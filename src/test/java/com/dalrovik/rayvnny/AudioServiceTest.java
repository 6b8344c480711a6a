/*
 * Drives AudioService through started intents, with Host binding both AudioCacheService and
 * AudioService. Each local broadcast is recorded as its action suffix followed by its extras
 * sorted by key, so the broadcasts caused by one send compare as a single string.
 * ShadowMediaPlayer reports every track as TRACK_MILLIS long, so idling the main looper for that
 * long plays a track to its end. The tests cover playing, pausing, seeking, stepping, the choice
 * of the next track, and a playlist loaded on demand.
 */
package com.dalrovik.rayvnny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String X = "com.dalrovik.rayvnny.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(app, AudioCacheService.class, AudioService.class);
    private final AudioService service = host.service(AudioService.class);
    /**
     * The full track list, built with the SHUFFLE mode that the builder sets.
     */
    private final Playlist playlist = PlaylistManagerTest.playlist(app, true);
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" ")) filter.addAction("com.dalrovik.rayvnny.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String extras = "";
                // Sorting the keys fixes the order of the extras, so a state change reads, for
                // example, "STATE_CHANGED 0 Playing".
                for (String key : new TreeSet<>(i.getExtras() == null ? Set.of() : i.getExtras().keySet())) extras += " " + i.getExtras().get(key);
                // 31 is the length of "com.dalrovik.rayvnny.broadcast.", so only the short action
                // name is kept.
                events.add(i.getAction().substring(31) + extras);
            }
        }, filter);
    }

    private Intent intent(String action, int index) {
        // Every action carries TRACK_INDEX; PAUSE, STOP, NEXT and PREV are sent with 0.
        return new Intent("com.dalrovik.rayvnny.audio.action." + action, null, app, AudioService.class).putExtra(X + "TRACK_INDEX", index);
    }

    /** Sends the action and returns the broadcasts it caused. */
    private String send(String action, int index) {
        events.clear();
        app.startService(intent(action, index));
        host.pump();
        return events.toString();
    }

    /** Plays the track to its end and returns the index played next, or -1 when stopped. */
    private int playToEnd(int index) {
        send("PLAY", index);
        // Advancing the clock by one track length lets the player reach completion and pick the
        // next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
        return service.isPlaying() ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void playsPausesSeeksAndStepsThroughTracks() {
        // Sequential order makes NEXT and PREV step to the neighbouring tracks, index 1 (Tone) and
        // back to 0 (Chime).
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        service.setPlaylist(playlist);
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Chime, STATE_CHANGED 0 Preparing, STATE_CHANGED 0 Playing]", send("PLAY", 0));
        assertEquals(false, service.isStreaming());
        events.clear();
        service.seekTo(30000);
        host.pump();
        assertEquals("[POSITION_CHANGED 30000]", events.toString());
        assertEquals("[STATE_CHANGED 0 Paused]", send("PAUSE", 0));
        assertEquals("[STATE_CHANGED 0 Playing]", send("PLAY", 0));
        assertEquals(30000, service.getPosition());
        send("NEXT", 0);
        assertEquals("Tone", service.getTitle());
        assertTrue(service.isPlaying() && service.isStreaming());
        send("PREV", 0);
        assertEquals("Chime", service.getTitle());
        assertEquals("[STATE_CHANGED 0 Stopped]", send("STOP", 0));
        // A source that cannot be played yields Stopped followed by an ERROR broadcast that names
        // the track.
        playlist.items.get(0).url = "missing.wav";
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Chime, STATE_CHANGED 0 Stopped, ERROR Unable to play Chime.]", send("PLAY", 0));
    }

    @Test
    public void aFinishedTrackIsFollowedByRepeatModeAndShuffleOrder() {
        service.setPlaylist(playlist);
        // The shuffle order is 2, 0, 3, 1. Finishing 2 plays 0. Finishing 1, the last in the
        // order, stops under the default repeat mode. ONE_TRACK replays 1, and ALL_TRACKS wraps
        // around to 2. In sequential order with ALL_TRACKS still set, finishing 3 wraps to 0, and
        // finishing 0 plays 1.
        playlist.shuffleOrder = new ArrayList<>(List.of(2, 0, 3, 1));
        assertEquals(0, playToEnd(2));
        assertEquals(-1, playToEnd(1));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(1, playToEnd(1));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, playToEnd(1));
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(0, playToEnd(3));
        assertEquals(1, playToEnd(0));
    }

    @Test
    public void playsAPlaylistItDoesNotHoldOnceItIsLoaded() throws IOException {
        // Written with the current time, so the file is fresh enough to load.
        PlaylistManagerTest.write(app, playlist, System.currentTimeMillis());
        // The service does not hold the playlist with this id, so it runs the PendingIntent to
        // load the file and then plays index 1, Tone.
        app.startService(intent("PLAY", 1).putExtra(X + "PLAYLIST_ID", playlist.id).putExtra(X + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 0, Audio539352_PlaylistManager.buildLoadIntent(app, PlaylistManagerTest.FILE), 0)));
        host.await(service::isPlaying);
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Tone", service.getTitle());
    }
}
