/*
 * Each test builds a fresh Screen, which starts Remote, binds the services through Host and
 * launches the playlist screen. It then checks the screen's text and views against the
 * AudioService that Host bound. Most tests drive the screen through taps, clicks and menu picks,
 * each followed by a settle. Several tests then destroy and relaunch the activity to check what
 * the service and playlist carry over. tearDown stops the HTTP server first and then destroys the
 * host's services, so nothing is left holding the port for the next test.
 */
package com.dalrovik.rayvnny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The playlist screen as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Screen screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        screen = new Screen();
        // The same service instance the screen talks to, so its state can be asserted directly.
        service = screen.host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        screen.close();
        screen.host.destroy();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads titles by index from the adapter's playlist, so the order is the row order.
        for (int i = 0; i < screen.playlist().size(); i++) titles.add(screen.playlist().getItem(i).title);
        return titles;
    }

    @Test
    public void opensWithTheExpandedTracksAndAnIdlePlayer() {
        // Two titles come from the playlist file Remote serves, expanded in place after Live
        // Radio, so index 3 is its first entry, "Night Song".
        assertEquals("[Chime, Tone, Live Radio, Night Song, Day Song]", titles().toString());
        assertEquals(Remote.BASE + "night.wav", screen.playlist().getUrl(3));
        // Before any tap there is no current track, so the player shows its empty state.
        assertEquals("No track", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_total));
        assertFalse(screen.pauseShows());
    }

    @Test
    public void tapPlaysAndTheControlsActOnTheService() throws Exception {
        // Row 1 is Tone, a remote URL, which is why the service reports streaming as well as
        // playing.
        screen.tap(1);
        assertEquals("Tone", screen.text(R.id.track_title));
        assertEquals("1:00", screen.text(R.id.time_total));
        assertTrue(screen.pauseShows());
        assertTrue(service.isPlaying() && service.isStreaming());

        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertFalse(screen.pauseShows());
        screen.click(R.id.play);
        assertTrue(service.isPlaying());

        // Next from row 1 goes to row 2, and prev comes back to row 1.
        screen.click(R.id.next);
        assertEquals("Live Radio", service.getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals("Tone", screen.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would: 30000 ms reaches the
        // service and shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        screen.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", screen.text(R.id.time_current));
    }

    @Test
    public void startedAgainWhileATrackPlaysTheScreenGoesOnFromIt() throws Exception {
        screen.tap(1);
        // Only the activity is torn down; the host keeps the service, so the relaunched screen
        // finds Tone at index 1 still current.
        screen.controller.pause().stop().destroy();
        screen.launch();
        assertEquals(1, screen.playlist().getCurrentIndex());
        screen.click(R.id.next);
        assertEquals("Live Radio", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndAreRemembered() throws Exception {
        screen.tap(0);
        screen.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // One click on the repeat indicator moves it to ONE_TRACK, and the icon is checked by the
        // drawable resource it was created from.
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageView repeat = (ImageView) screen.activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // After a relaunch both modes are read back into the playlist, which shows that they were
        // remembered beyond the activity.
        screen.controller.pause().stop().destroy();
        screen.launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.playlist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.playlist().shuffleMode);
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void menuSharesStopsAnswersAndRefreshes() throws Exception {
        screen.tap(1);
        screen.menu(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("Listening to Tone " + Remote.BASE + "tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(screen.pauseShows());

        screen.menu(R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());

        MenuItem refresh = ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Clicked without settle, so the expanded action view can be seen while the refresh runs;
        // it collapses once settle lets the work finish.
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        screen.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio539352_PlaylistManager.getStatus(screen.activity));
        // The refreshed list has the same five rows, with the playlist file expanded again.
        assertEquals(5, screen.playlist().size());
    }
}
