package com.welsano.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the platform's part for the tests and the example: one running instance of each service
 * class, started with the intents that the app gives, and a record of the app's local broadcasts.
 */
class Platform {
    /**
     * Each row is a prefix followed by suffixes; the filter gets prefix plus suffix for every
     * suffix.
     */
    private static final String[][] BROADCASTS = {
        {"com.example.free.AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED"},
        {"com.example.free.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
        {"com.example.free.AudioCacheSaver.broadcast.", "SAVED", "CANCELLED", "ERROR"},
        {"com.example.free.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
        {"com.example.free.AudioCacheUpdater.broadcast.", "SAVED", "CANCELLED", "ERROR"},
        {"com.welsano.free.Audioplayer_1582380587_41a638ca5b.PlaylistManager.broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"},
    };

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Each start gets a new, rising id, as the system would give it.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main looper, so the record grows only while
            // that looper runs.
            broadcasts.add(intent);
        }
    };

    Platform() {
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if all of its categories are in the filter, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String[] actions : BROADCASTS) {
            for (int i = 1; i < actions.length; i++) {
                filter.addAction(actions[0] + actions[i]);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // ends the services and the record, as the process ends: LocalBroadcastManager outlives a test
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    // the running instance of the class, created on first use
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        if (!services.containsKey(cls)) {
            // onCreate runs once; the same instance then takes every later start and bind until
            // destroy().
            services.put(cls, Robolectric.buildService(cls).create());
        }
        return (T) services.get(cls).get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> cls) {
        // The binder must be an AudioCacheBinder, or the cast throws.
        return ((AudioCacheBinder<T>) service(cls).onBind(new Intent(app, cls))).getService();
    }

    void start(Intent intent) throws ClassNotFoundException {
        // The service class is read from the intent's component, so an intent without one cannot
        // be started here.
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
    }

    void destroy(Class<? extends Service> cls) {
        // The next use of the class creates and starts a new instance.
        services.remove(cls).destroy();
    }

    // the first local broadcast of the action, or null
    Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    // starts each service that the app asks for and runs the main looper, until done holds
    void runUntil(BooleanSupplier done) throws Exception {
        // The deadline is 30 seconds; the loop polls every 10 ms.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(10)) {
            // Services the app starts meanwhile are queued in the shadow application and delivered
            // here, including ones started by earlier deliveries.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test at the deadline, reporting how many broadcasts came.
            assertTrue("timed out after " + broadcasts.size() + " broadcasts", System.currentTimeMillis() < end);
        }
    }

    // runs until nothing has been started or broadcast for a second
    void runUntilQuiet() throws Exception {
        // seen[0] is the last broadcast count and seen[1] the time it changed; -1 makes the first
        // check count as a change.
        final long[] seen = {-1, 0};
        runUntil(() -> {
            // peek leaves the pending start for runUntil to deliver on its next pass.
            if (broadcasts.size() != seen[0] || shadowOf(app).peekNextStartedService() != null) {
                seen[0] = broadcasts.size();
                seen[1] = System.currentTimeMillis();
            }
            // Each call therefore takes at least a second.
            return System.currentTimeMillis() - seen[1] > 1000;
        });
    }

    // the span count of a RecyclerView of that width with ColumnGridLayoutManager(context, 3) on a screen
    static int spanCount(int width) {
        // A new activity per call, so the qualifiers set at that moment apply.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        // Runs the first layout, where the width first reaches the manager.
        shadowOf(Looper.getMainLooper()).idle();
        // shown again, as when the list comes back: the count stays
        frame.removeView(recyclerView);
        frame.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }
}
