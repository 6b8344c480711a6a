/*
 * Drives a row's context entries on the launched screen and checks the effect of each on
 * AudioService, AudioCacheService, RingtoneManager, the started activities and the dialogs.
 * Entries are picked by group id through Screen. Track info lookups run as AsyncTasks, so some
 * tests swap the AsyncTask executor to hold a lookup back or drop it. Track info, set-as-sound and
 * download all need settling or an explicit wait before the result can be asserted. Several tests
 * relaunch or recreate the activity to check what survives. Each test gets its own Screen and
 * Remote, and tearDown releases both.
 */
package com.dalrovik.rayvnny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** A row's context entries on the playlist screen, as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {
    /**
     * The URL of row 1, Tone, which is the key in the cache.
     */
    private static final String TONE = Remote.BASE + "tone.wav";
    private Screen screen;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        screen = new Screen();
        service = screen.host.service(AudioService.class);
        // Bound by Host in Screen, so it is the same cache the screen's entries talk to.
        cache = screen.host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        screen.close();
        screen.host.destroy();
    }

    /** The user's answer on the system's "modify system settings" screen. */
    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) screen.activity.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // Sets the app op for this uid and package; MODE_ALLOWED stands for the user allowing it
        // and MODE_ERRORED for a refusal.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.activity.getPackageName(), mode);
    }

    /** Picks the row's track info entry and waits until the lookup's dialog replaces the progress one. */
    private void trackInfo(int position) throws InterruptedException {
        screen.context(position, 6);
        // The progress dialog shows first, so waiting until the latest dialog is another kind
        // means the lookup's result is showing.
        screen.host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    private static String info(int id) {
        // Reads from whichever dialog was created last, so it is only meaningful right after a
        // lookup has finished.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsStreamStatisticsAndTitlesAndComesBack() throws Exception {
        // Row 2 is the live stream, whose info adds the song from Remote's /7.html after the
        // station title.
        trackInfo(2);
        assertEquals("Live Radio\n\n" + Remote.SONG, info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        // Robolectric prepares a managed dialog only when it creates it and restores none, so
        // from here on the fields that onPrepareDialog shows are read.
        trackInfo(1);
        // For the wav track the title appears twice, joined by a blank line.
        assertEquals("Tone\n\nTone", screen.activity.trackInfoTitle);
        trackInfo(0);
        assertEquals("Chime", screen.activity.trackInfoTitle);

        // recreate replaces the activity, so the screen must point at the new instance before
        // reading the restored track info fields.
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.settle();
        assertTrue(screen.activity.showingTrackInfo);
        assertEquals("Chime", screen.activity.trackInfoTitle);
        assertEquals("A bundled sound", screen.activity.trackInfoDescription);
    }

    @Test
    public void anAssetsLookupRestoredBeforeThePlaylistIsBackShowsTheTracksOwnInfo() throws Exception {
        // An executor that discards tasks means the lookup never runs; resetting it to null right
        // after the pick lets later work run as usual.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        screen.activity.onContextItemSelected(screen.entry(0, 6));
        ShadowPausedAsyncTask.overrideExecutor(null);
        Bundle state = new Bundle();
        screen.controller.saveInstanceState(state);
        // Android restores the managed progress dialog during create, before the playlist is back.
        ActivityController<Audio539352> again = Robolectric.buildActivity(Audio539352.class).create(state);
        // Prepares dialog 3 by hand, as a restore would; after settle the title is expected to be
        // the track's own, "Chime".
        again.get().onPrepareDialog(3, again.get().onCreateDialog(3));
        screen.settle();
        assertEquals("Chime", again.get().trackInfoTitle);
        again.destroy();
    }

    @Test
    public void cancelledLookupIsDroppedAndASilentStreamIsNotAskedAgain() throws Exception {
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are held back in a list so they can be run only after their dialog has been
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        screen.activity.onContextItemSelected(screen.entry(1, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        screen.settle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The cancelled lookups run late; the latest dialog staying the same progress dialog shows
        // that their result opened no dialog.
        lookups.forEach(Runnable::run);
        screen.settle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);

        // With the server gone the statistics request fails, and the info shows an empty
        // statistics text.
        screen.remote.close();
        trackInfo(2);
        assertEquals("", info(R.id.shoutcast_text));
        // A new Remote takes the port again, yet the title is only "Live Radio" with no song,
        // because the stream that returned nothing is not asked again.
        try (Remote again = new Remote()) {
            trackInfo(2);
            assertEquals("Live Radio", info(R.id.title_text));
        }
    }

    @Test
    public void setAsSoundWithAndWithoutPermissions() throws Exception {
        shadowOf(screen.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With both permissions granted, group 3 on row 0 sets the alarm default straight away.
        screen.context(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_ALARM));

        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        screen.context(1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Nothing is set while the user is away on the settings screen.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_NOTIFICATION));
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result arrives after the mode has changed to allowed, so the pending notification
        // default gets set.
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        screen.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_NOTIFICATION));

        screen.context(2, 3);
        // Row 2 is a live stream, which is rejected with a toast instead of being set.
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        screen.context(1, 4);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("Listening to Tone " + TONE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadStaysInStepWithItsFileAndIsDeleted() throws Exception {
        // After settle the download has finished, and group 12 is no longer offered for a cached
        // track.
        screen.context(1, 12);
        assertTrue(cache.isCached(TONE));
        File file = new File(cache.getCachedPath(TONE));
        assertTrue(file.isFile());
        assertNull(screen.entry(1, 12));

        // The cache entry and its DOWNLOADED state outlive the activity, because the cache service
        // is held by Host.
        screen.controller.pause().stop().destroy();
        screen.launch();
        assertTrue(cache.isCached(TONE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(TONE).state);

        // Group 19 removes both the file and the cache entry, and the download entry comes back.
        screen.context(1, 19);
        assertFalse(file.exists());
        assertFalse(cache.isCached(TONE));
        assertNotNull(screen.entry(1, 12));
    }

    @Test
    public void cancelStopsARunningDownloadAndDownloadAndPlayPlaysTheCopy() throws Exception {
        // Picked without settle so that the download is still running when group 13 cancels it.
        screen.activity.onContextItemSelected(screen.entry(1, 12));
        screen.context(1, 13);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(TONE).state);
        assertFalse(cache.isCached(TONE));

        screen.context(1, 11);
        screen.host.await(() -> service.isPlaying());
        assertEquals("Tone", service.getTitle());
        assertTrue(cache.isCached(TONE));
        // Group 11 downloads first and then plays the cached copy, so the service is not
        // streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void rowEntriesPlayPauseRestartAndStop() throws Exception {
        // Before playback a row offers no pause entry; group 16 pauses, group 18 puts the position
        // back to 0 from 20000 ms, and after group 17 stops playback no stop entry remains.
        assertNull(screen.entry(1, 16));
        screen.context(1, 14);
        assertTrue(service.isPlaying());
        assertEquals("Tone", screen.text(R.id.track_title));
        screen.context(1, 16);
        assertTrue(service.isPaused());
        service.seekTo(20000);
        screen.context(1, 18);
        assertEquals(0, service.getPosition());
        screen.context(1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertNull(screen.entry(1, 17));
    }
}
