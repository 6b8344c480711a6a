package com.dalrovik.rayvnny;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Launches Audio539352 as Android would, with Host doing Android's part for the services and
 * Remote serving the remote tracks, and works its controls the way a user does.
 */
final class Screen implements AutoCloseable {
    final Remote remote;
    final Host host;
    ActivityController<Audio539352> controller;
    Audio539352 activity;

    Screen() throws Exception {
        remote = new Remote();
        // Storage is mounted so that code checking the storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        host.bind(AudioService.class, "com.dalrovik.rayvnny.audio.action.START");
        Host.tag(Remote.BASE + "tone.wav", "Tone");
        launch();
    }

    /** Starts the screen and waits until it shows its tracks. */
    void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(Audio539352.class).setup();
        activity = controller.get();
        // Rows appear before expansion ends, so this waits both for rows and for the manager to go
        // idle.
        host.await(() -> playlist() != null && playlist().size() > 0 && !Audio539352_PlaylistManager.isLoadingOrExpanding(activity));
        settle();
    }

    RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    Playlist playlist() {
        return rows().getAdapter() == null ? null : ((TrackAdapter) rows().getAdapter()).playlist;
    }

    int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    View row(int position) {
        // A RecyclerView creates view holders only after layout. A row that does not fit in 1600
        // px has no holder, and its itemView throws.
        rows().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows().layout(0, 0, 480, 1600);
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        View view = activity.findViewById(id);
        // A missing id or a view that is not a TextView reads as "".
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    boolean pauseShows() {
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
    }

    void tap(int position) throws InterruptedException {
        row(position).performClick();
        settle();
    }

    void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    void menu(int id) throws InterruptedException {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** The row's context menu, as a long press builds it. */
    ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The row's context entry of that group, or null when the row has none. */
    MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first entry of the group is returned.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the row's context entry of that group, as the framework does when it is tapped. */
    void context(int position, int group) throws InterruptedException {
        activity.onContextItemSelected(entry(position, group));
        settle();
    }

    /** Lets started services and background work finish. */
    void settle() throws InterruptedException {
        // This is a fixed wait of 15 rounds of 30 ms, about 450 ms, not a wait on a condition.
        for (int i = 0; i < 15; i++) {
            host.pump();
            Thread.sleep(30);
        }
    }

    @Override
    public void close() {
        // Only the remote is stopped here; the caller destroys the host.
        remote.close();
    }
}
