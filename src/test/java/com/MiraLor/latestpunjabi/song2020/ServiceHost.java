/*
 * Stands in for Android's service lifecycle under Robolectric. Intents are routed by component
 * class name to a controller created on first use, and each delivery gets a rising start id and
 * then drains the main looper. Services started along the way are taken from the shadow
 * application's started-service queue. Broadcasts are recorded in arrival order so tests can wait
 * on them, and stop destroys every controller and unregisters the receiver.
 */
package com.MiraLor.latestpunjabi.song2020;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the example: creates a service the first time an intent
 * is sent to it, runs the services that the code starts, and hears AudioCacheService's local
 * broadcasts.
 */
final class ServiceHost {

    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by fully qualified class name, so a second intent for a class reaches the same
     * instance; insertion order is the order stop destroys them in.
     */
    private final Map<String,ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Shared by all services and incremented before each delivery, so the first start gets 1 and
     * ids never repeat within one host.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Appended in delivery order, which heard relies on to find the newest match.
            broadcasts.add(intent);
        }
    };

    ServiceHost() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_CANCELLED,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED})
            filter.addAction(action);
        // An intent's categories must all appear in the filter, so this lets broadcasts carrying
        // the default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
    }

    Intent intent(String action) {
        return new Intent(action).setClass(application, AudioCacheService.class);
    }

    AudioCacheService start() {
        return (AudioCacheService) run(intent(AudioCacheService.ACTION_START));
    }

    /**
     * Hands the intent to its service, created on the first intent, as Android does.
     */
    Service run(Intent intent) {
        // The intent must name its component explicitly, as those built by intent do.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        try {
            if (controller == null) {
                // create runs onCreate once, with the first intent, before any onStartCommand.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
        // Draining the looper delivers work the start posted, such as local broadcasts, before the
        // caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    void runStartedServices() {
        Intent intent;
        // A service run here may start another, so the loop keeps going until the queue is empty.
        while ((intent = shadowOf(application).getNextStartedService()) != null)
            run(intent);
    }

    /**
     * Runs the main looper and the started services until the condition holds.
     */
    void await(BooleanSupplier condition) {
        // Wall-clock deadline of 10 seconds because the awaited work may run on other threads;
        // with 10 ms sleeps that is roughly a thousand polls.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out; heard " + broadcasts);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The last broadcast heard with this action, or null.
     */
    Intent heard(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        }
        return null;
    }

    Intent awaitBroadcast(String action) {
        await(() -> heard(action) != null);
        return heard(action);
    }

    void destroy(Class<? extends Service> service) {
        // The class must already have been run, otherwise remove returns null.
        running.remove(service.getName()).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void stop() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        // Clearing means any later run creates fresh services.
        running.clear();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
    }
}
