package com.dalrovik.rayvnny;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the host that launches Audio539352 (see Screen). It prints what the
 * screen shows, then runs the actions given in -Dactions, separated by ';': "tap N" taps row N,
 * "click ID" clicks the view with that id, "menu ID" picks an options item, "context N GROUP"
 * lists row N's context entries and picks the one of that group, "grant" gives the app the storage
 * and system-settings permissions as the user would, "restart" stops the screen and starts it
 * again; after each it prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        try (Screen screen = new Screen()) {
            print(screen, "start");
            // With no actions the split yields one empty action, which the default case skips, so
            // only the start is printed.
            for (String action : System.getProperty("actions", "").split(";")) {
                // Trimming comes first, so a leading space does not give an empty command word; "
                // +" treats runs of spaces as one.
                String[] a = action.trim().split(" +");
                switch (a[0]) {
                    case "tap": screen.tap(Integer.parseInt(a[1])); break;
                    case "click": screen.click(screen.id(a[1])); break;
                    case "menu": screen.menu(screen.id(a[1])); break;
                    case "context":
                        ContextMenuBuilder menu = screen.contextMenu(Integer.parseInt(a[1]));
                        for (int i = 0; i < menu.size(); i++) {
                            MenuItem item = menu.getItem(i);
                            System.out.println("  context entry " + item.getGroupId() + ": " + item.getTitle());
                        }
                        // The group is the third word; the entries are listed first so the
                        // printout shows what could be picked.
                        screen.context(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                        break;
                    case "grant":
                        shadowOf(screen.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        AppOpsManager appOps = (AppOpsManager) screen.activity.getSystemService(Context.APP_OPS_SERVICE);
                        // Changing the default sounds needs the system-settings app op as well as
                        // the storage permission.
                        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
                        break;
                    case "restart":
                        screen.controller.pause().stop().destroy();
                        screen.launch();
                        break;
                    // An unknown command word prints nothing and goes on to the next action.
                    default: continue;
                }
                print(screen, action.trim());
            }
        }
    }

    static void print(Screen screen, String step) {
        System.out.println("== " + step);
        System.out.println("title: " + screen.activity.getTitle());
        Playlist playlist = screen.playlist();
        for (int i = 0; playlist != null && i < playlist.size(); i++) {
            System.out.println((playlist.isCurrentIndex(i) ? " > " : "   ") + i + " " + playlist.getItem(i).title
                    + " - " + playlist.getItem(i).description);
        }
        System.out.println("player: " + screen.text(R.id.track_title) + " [" + screen.text(R.id.time_current) + " / "
                + screen.text(R.id.time_total) + "] " + (screen.pauseShows() ? "pause" : "play") + " shows");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // The toast is reset so the next print shows only a newer one.
            ShadowToast.reset();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof ProgressDialog && dialog.isShowing()) {
            System.out.println("progress dialog shows");
        } else if (step.matches("context \\d+ 6")) {
            // Robolectric prepares a managed dialog only when it creates it: these are the fields
            // that onPrepareDialog puts in the track info dialog.
            System.out.println("track info: " + (screen.activity.trackInfoTitle + " | " + screen.activity.trackInfoShoutcast
                    + " | " + screen.activity.trackInfoDescription).replace('\n', ' '));
        }
        // A default sound is printed only for types that have one set.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen.activity, type);
            if (sound != null) {
                System.out.println("default sound of type " + type + ": " + sound);
            }
        }
        Intent started;
        // Draining the started activities prints each one once, not again on the next step.
        while ((started = shadowOf(screen.activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
