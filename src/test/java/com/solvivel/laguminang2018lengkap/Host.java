/*
 * Stands in for the system under Robolectric. service() makes one instance per service class for
 * the current application, bindServices registers their binders for bindService, and
 * runStartedServices feeds recorded startService intents to onStartCommand. Every entry point goes
 * through app(), so a new test's application drops the previous test's services before any lookup.
 * await ties these together for tests.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, which records started services and
 * bindings without running them: it creates each service once, hands bound clients its binder,
 * and delivers started intents to it.
 */
final class Host {
    /**
     * One instance per service class, valid only for the application stored in owner.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Grows across all services and tests, so each onStartCommand call gets a new start id.
     */
    private static int startId;
    private static Application owner;

    private Host() {
    }

    /**
     * The test's application. Each test has its own: services and the local broadcast manager
     * (a process-wide singleton) of an earlier test are not reused.
     */
    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            services.clear();
            try {
                // Clearing the static instance makes the next getInstance build a manager on the
                // new application, so an earlier test's receivers are never called.
                java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return app;
    }

    /** Creates the bound services, so a screen's bindService connects to them. */
    static void bindServices() {
        ComponentName audio = new ComponentName(app(), AudioService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(audio, service(AudioService.class).onBind(null));
        ComponentName cache = new ComponentName(app(), AudioCacheService.class);
        // The cache service is matched by an intent carrying only its component, the same form
        // isBindIntent treats as a bind.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache,
                service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        app();
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers the intents that were started so far, and those that they start, to their services. */
    static void runStartedServices() {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        // Idling first runs main-looper work that may itself start services, so those intents are
        // queued before the queue is read.
        idle();
        while ((intent = shadow.getNextStartedService()) != null) {
            try {
                // Every started intent must name its component, because an implicit one has no
                // class name to load.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (!isBindIntent(intent)) {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each delivery runs what the service posted, and any intents it starts
            // are taken in the same loop.
            idle();
        }
    }

    /**
     * Robolectric lists bindService intents among the started ones. The screens bind with these
     * two intents and never start a service with them.
     */
    private static boolean isBindIntent(Intent intent) {
        String name = intent.getComponent().getClassName();
        return (name.equals(AudioCacheService.class.getName()) && intent.getAction() == null)
                || AudioService.ACTION_START.equals(intent.getAction());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs services and the main looper until the condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is checked before any work, so one that already holds returns at once.
            // Each round runs services, then sleeps 20 ms so background threads such as downloads
            // can progress.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out");
                }
                runStartedServices();
                Thread.sleep(20);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
