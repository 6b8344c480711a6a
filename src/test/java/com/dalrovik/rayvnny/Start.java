package com.dalrovik.rayvnny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the host that launches Audio539352, Host does Android's part for the
 * services, and Remote serves the remote tracks. It prints what the screen shows, then runs the
 * actions given in -Dactions (separated by ';'): "tap N" taps row N; "click ID" clicks the view
 * with that id; "menu ID" picks an options item; "context N GROUP" picks a row's context entry;
 * "wait" lets running work finish.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    Audio539352 screen;
    Host host;

    @Test
    public void run() throws Exception {
        try (Remote remote = new Remote()) {
            Application app = RuntimeEnvironment.getApplication();
            host = new Host(app, AudioService.class, AudioCacheService.class);
            Host.tag(Remote.BASE + "tone.wav", "Tone");
            screen = Robolectric.buildActivity(Audio539352.class).setup().get();
            host.await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 0
                    && !Audio539352_PlaylistManager.isLoadingOrExpanding(screen));
            settle();
            print("start");
            for (String action : System.getProperty("actions", "").split(";")) {
                if (!action.trim().isEmpty()) {
                    act(action.trim().split(" +"));
                    settle();
                    print(action.trim());
                }
            }
        }
    }

    RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    int id(String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    View row(int position) {
        rows().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows().layout(0, 0, 480, 800);
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    void act(String[] a) {
        switch (a[0]) {
            case "tap":
                row(Integer.parseInt(a[1])).performClick();
                break;
            case "click":
                screen.findViewById(id(a[1])).performClick();
                break;
            case "menu":
                shadowOf(screen).clickMenuItem(id(a[1]));
                break;
            case "context":
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                row(Integer.parseInt(a[1])).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    System.out.println("  context entry " + item.getGroupId() + ": " + item.getTitle());
                    if (item.getGroupId() == Integer.parseInt(a[2])) {
                        screen.onContextItemSelected(item);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Lets started services and background work finish. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            host.pump();
            Thread.sleep(40);
        }
    }

    String text(int id) {
        View view = screen.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    void print(String step) {
        System.out.println("== " + step);
        System.out.println("title: " + screen.getTitle());
        RecyclerView.Adapter<?> adapter = rows().getAdapter();
        Playlist playlist = adapter == null ? null : ((TrackAdapter) adapter).playlist;
        for (int i = 0; playlist != null && i < playlist.size(); i++) {
            System.out.println((playlist.isCurrentIndex(i) ? " > " : "   ") + i + " " + playlist.getItem(i).title
                    + " - " + playlist.getItem(i).description);
        }
        boolean playing = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        System.out.println("player: " + text(R.id.track_title) + " [" + text(R.id.time_current) + " / "
                + text(R.id.time_total) + "] " + (playing ? "pause" : "play") + " shows");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + text(dialog, R.id.title_text) + " | " + text(dialog, R.id.shoutcast_text).replace('\n', ' ')
                    + " | " + text(dialog, R.id.description_text));
        }
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }
}
