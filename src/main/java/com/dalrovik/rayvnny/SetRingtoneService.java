/*
 * Each request is handled on the service's worker thread, one at a time, using the AUDIO_ITEM,
 * AUDIO_FOLDER and RINGTONE_TYPE extras. The type picks three things at once: the public folder,
 * the MediaStore flag and the default being replaced. The outcome is carried by the broadcast's
 * action alone, with no extras.
 */
package com.dalrovik.rayvnny;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset or a URL) to the matching folder of external storage, registers it in MediaStore with the
 * matching flag and sets it through RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * One prefix serves both the extra keys and the two broadcast actions.
     */
    private static final String PREFIX = "com.dalrovik.rayvnny.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means ringtone; any type other than alarm or notification also lands in
        // the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the MediaStore insert returns a URI, so every failing step broadcasts
        // ERROR.
        String action = ERROR;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // Named after the URL's last path segment, e.g. "sounds/bell.mp3" gives bell.mp3; a
            // file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            // Asset paths get the folder in front when it is not empty: folder "pack1" and url
            // "bell.mp3" open "pack1/bell.mp3".
            try (InputStream in = item.isLocalAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Only the flag that matches the type is true, so the entry shows up in the matching
            // system picker.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Receivers learn the outcome only from the action: RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
