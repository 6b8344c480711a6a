/*
 * Runs SetRingtoneService on its own, without the screen. Both outcomes it broadcasts locally,
 * RINGTONE_SET and ERROR, are recorded in arrival order in heard. set starts the service with a
 * track and a sound type, waits for the first broadcast and takes it off the list, so each call
 * returns its own result. The tests then check the inserts that the shadow content resolver
 * recorded, the file written under the public directory of each type, and the default sound that
 * RingtoneManager reports.
 */
package com.dalrovik.rayvnny;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(app);
    private final List<String> heard = new ArrayList<>();
    private final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    private Remote remote;
    private byte[] chime;

    @Before
    public void setUp() throws IOException {
        // Listening for both actions lets the wait in set end on failure as well as success.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        // This is the expected content for both the asset track and the URL track, because Remote
        // serves these same bytes for any .wav path.
        chime = read(app.getAssets().open("Audio539352/chime.wav"));
        remote = new Remote();
    }

    @After
    public void stop() {
        remote.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        // The passed stream is closed here in every case, including when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** Starts the service as the screen does and returns the action it broadcasts. */
    private String set(AudioItem item, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio539352")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        // remove(0) takes the oldest broadcast, so results from consecutive calls are not mixed
        // up.
        host.await(() -> !heard.isEmpty());
        return heard.remove(0);
    }

    @Test
    public void trackBecomesTheDefaultOfEachType() throws IOException {
        AudioItem asset = new AudioItem("chime.wav", "Chime", "", AudioItem.Stream.ASSET);
        AudioItem url = new AudioItem(Remote.BASE + "tone.wav",
                "Tone", "", AudioItem.Stream.FILE);
        // types and dirs are parallel arrays indexed by i; only the notification pass, i == 1,
        // uses the remote track.
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, set(i == 1 ? url : asset, types[i]));
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            // Inserts accumulate over the loop, so pass i has seen i + 1 of them and its own is
            // the last one.
            assertEquals(i + 1, inserts.size());
            ContentValues values = inserts.get(i).getContentValues();
            String path = values.getAsString(MediaStore.MediaColumns.DATA);
            // The path is the failure message, and the trailing "/" makes sure the file is inside
            // the directory rather than a sibling with a longer name.
            assertTrue(path, path.startsWith(Environment.getExternalStoragePublicDirectory(dirs[i]).getPath() + "/"));
            assertArrayEquals(chime, read(new FileInputStream(path)));
            // Exactly one flag is true per pass; for i == 2 the expected list is false, false,
            // true, so only the alarm flag is set.
            assertEquals(Arrays.asList(i == 0, i == 1, i == 2), Arrays.asList(
                    values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
                    values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION),
                    values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)));
            // The default is expected to point at the row just inserted, for example ".../2" on
            // the notification pass.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1),
                    String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])));
        }
    }

    @Test
    public void trackThatCannotBeReadGivesError() {
        // A missing asset ends in ERROR with nothing inserted and no default alarm set.
        assertEquals(SetRingtoneService.ERROR, set(new AudioItem("missing.wav", "Gone", "", AudioItem.Stream.ASSET), TYPE_ALARM));
        assertEquals(0, resolver.getInsertStatements().size());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }
}
