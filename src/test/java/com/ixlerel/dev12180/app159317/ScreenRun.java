package com.ixlerel.dev12180.app159317;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the player screen as Android does: the playback and cache services are real instances that
 * bindService connects to; the services the app starts with intents are taken from the
 * started-service queue and started, one instance a class; worker threads run for real while the
 * main looper is idled. Every track plays as a one-minute medium.
 */
final class ScreenRun {

    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    /** The intents the app started services with, in order. */
    final List<Intent> started = new ArrayList<>();
    ActivityController<Audioplayer_1580952571_2b1ac8b5aa> controller;
    // Robolectric queues the intents of bindService with the started ones: these are no starts.
    private final Intent BIND_CACHE = new Intent(app, AudioCacheService.class);
    private final Intent BIND_PLAYER = new Intent(AudioService.ACTION_START, null, app, AudioService.class);

    ScreenRun() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screen binds the cache service with a plain intent and the player with its actions.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND_CACHE, BIND_CACHE.getComponent(), bindable(AudioCacheService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), bindable(AudioService.class));
    }

    private IBinder bindable(Class<? extends Service> cls) {
        ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
        services.put(cls, service);
        return service.get().onBind(new Intent(app, cls));
    }

    <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(cls).get());
    }

    /** Opens the screen as the launcher does and lets it settle. */
    Audioplayer_1580952571_2b1ac8b5aa open() throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1580952571_2b1ac8b5aa.class).setup();
        settle();
        return controller.get();
    }

    /** Starts the services the app asked for, reusing a running instance of the same class. */
    void startRequestedServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.filterEquals(BIND_CACHE) || next.filterEquals(BIND_PLAYER)) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, next).create();
                services.put(cls, service);
            }
            started.add(next);
            int startId = startIds.getOrDefault(cls, 0) + 1;
            startIds.put(cls, startId);
            service.withIntent(next).startCommand(0, startId);
        }
    }

    /** Runs started services, worker threads and the main looper until the condition holds (10s at most). */
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Runs until nothing is left to start and the main looper stays idle for a while. */
    void settle() throws Exception {
        int[] quiet = {0};
        runUntil(() -> {
            boolean idle = shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 20;
        });
    }

    /** Closes the screen as the back key does and opens it anew in the same process. */
    Audioplayer_1580952571_2b1ac8b5aa reopen() throws Exception {
        controller.pause().stop().destroy();
        settle();
        return open();
    }

    void close() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }
}
