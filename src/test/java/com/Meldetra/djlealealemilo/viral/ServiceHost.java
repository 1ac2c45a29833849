package com.Meldetra.djlealealemilo.viral;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part under Robolectric, which records started and bound services but runs
 * none: it runs every started service, one instance per class while it is not stopped, binds
 * AudioCacheService, and runs the loopers until a condition holds.
 */
final class ServiceHost {

    interface Condition {
        boolean holds();
    }

    final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /**
     * Forgets what earlier tests left in static fields of this process.
     */
    ServiceHost() {
        // Drops the receivers of services and activities of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audioplayer_1603750197_28e53eadd0_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1603750194_b37a56e052_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(Audioplayer_1603750197_28e53eadd0.AUDIO_CACHE_FILENAME, null);
        NetworkChecker.setContext(application);
    }

    /**
     * Creates AudioCacheService and hands its binder to the next bindService call.
     */
    AudioCacheService bindAudioCache() {
        AudioCacheService service = service(AudioCacheService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), service.onBind(new Intent()));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Starts a service as startService would.
     */
    void start(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        service(serviceClass);
        running.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
    }

    void runUntil(Condition condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                // Robolectric records the activity's bind as a start too: the intent without an action
                if (intent.getAction() != null
                        || !AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                    start(intent);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
