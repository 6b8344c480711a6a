package com.dalrovik.rayvnny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the tests and the start command: Robolectric records started and
 * bound services but creates none. Host builds the services the intents name, hands their
 * binders to the connections and delivers started intents to onStartCommand. MediaPlayer is
 * given media info, as a device's media stack would.
 */
public final class Host {
    /**
     * Every track reports 60000 ms, so a test plays a track to its end by advancing the looper
     * that long.
     */
    public static final int TRACK_MILLIS = 60000;

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    @SafeVarargs
    public Host(Application app, Class<? extends Service>... boundServices) {
        this.app = app;
        // Registered under the authority "media", so inserts reach Media rather than Robolectric's
        // own store.
        Robolectric.setupContentProvider(Media.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        for (Class<? extends Service> c : boundServices) {
            bind(c);
        }
    }

    /**
     * Builds the service and hands its binder to connections made with an intent for it, with no
     * action or with one of the actions given. Robolectric also records such a bind as a start;
     * pump leaves those out.
     */
    public void bind(Class<? extends Service> c, String... actions) {
        // The binder is taken once, so every bind for this service receives the same one.
        IBinder binder = service(c).onBind(new Intent(app, c));
        ComponentName name = new ComponentName(app, c);
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(app, c));
        for (String action : actions) {
            intents.add(new Intent(action, null, app, c));
        }
        for (Intent intent : intents) {
            // pump skips any started intent that equals one of these under filterEquals, which
            // ignores extras.
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
    }

    /** Gives MediaMetadataRetriever the title tag of a data source, as a device would read it. */
    public static void tag(String url, String title) {
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> c) {
        ServiceController<? extends Service> controller = services.get(c.getName());
        if (controller == null) {
            // create() runs onCreate once, and later calls reuse this instance.
            controller = Robolectric.buildService((Class<? extends Service>) c).create();
            services.put(c.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Destroys the services built, so none of them hears a later test's local broadcasts. */
    public void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
    }

    /** Delivers every intent started since the last call, and runs the main looper. */
    public void pump() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            // A bind also shows up as a start. bind already handled it, so it is dropped here.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // startId grows across all services, so each start gets a fresh id.
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Idling comes last, so it also runs whatever the delivered intents posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    public void await(BooleanSupplier condition) {
        // This uses wall-clock time because downloads run on real threads, which the paused looper
        // does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The short sleep gives background threads time to progress between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The device's media store as an app that targets SDK 28 meets it: it takes the file's path.
     * (Robolectric's own refuses a path, as Android 10 does for apps that target it.)
     */
    public static class Media extends ContentProvider {
        private int rows;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert gets a new row id, so the returned URIs differ.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
