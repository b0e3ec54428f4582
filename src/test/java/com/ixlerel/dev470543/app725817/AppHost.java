package com.ixlerel.dev470543.app725817;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric, as the screens' tests and the start use it: it opens screens,
 * runs the services they start and bind as Android would, and plays media as a device would.
 */
class AppHost {
    /**
     * services is keyed by class name: one controller per service class, created on first use.
     * started holds the actions of started intents in order, binds left out.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final List<String> started = new ArrayList<>();
    final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * The media info provider gives 60000 ms for sources ending in "/live" and 1000 ms for all
     * others. The services are created before their binders are registered, so a bind reaches the
     * same instance service() returns.
     */
    void device() {
        // As a device would play them: files last a second, the live stream a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.toString().endsWith("/live") ? 60000 : 1000, 0));
        // A fresh process: no cache map is known yet (the map registry is static).
        AudioCacheService.registerCacheMap("audio_cache.dat", new AudioCacheMap());
        // The screens bind both services (the player binds the cache too), and reach them by their binders.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
    }

    /** Closes the screens and services, so their receivers leave the shared LocalBroadcastManager. */
    void close() {
        for (ActivityController<?> screen : screens) {
            // Each screen goes through pause, stop and destroy in the order Android uses.
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    <A extends Activity> A open(Class<A> type) {
        return open(type, null);
    }

    <A extends Activity> A open(Class<A> type, Intent intent) {
        // setup() takes the screen through create, start and resume to visible.
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // Returns the same instance on every call, so started intents and binds reach one service
        // per class.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (S) controller.get();
    }

    AudioService player() {
        return service(AudioService.class);
    }

    /** Runs the main looper and hands every started service its intent, until the condition holds. */
    void runUntil(BooleanSupplier condition) throws Exception {
        // At most 500 rounds with 20 ms sleeps (about 10 s plus looper work), then the
        // AssertionError.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists binds among the started services; the screens bind with these.
                if (intent.getAction() == null ? intent.getComponent().getClassName().endsWith(".AudioCacheService")
                        : intent.getAction().endsWith(".audio.action.START")) {
                    continue;
                }
                started.add(intent.getAction());
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                // All intents handled in one round share the round number as their start id.
                services.get(type.getName()).withIntent(intent).startCommand(0, i);
                // Idling after each intent lets the service's posted replies run before the next
                // intent.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // Gives work on other threads time to finish before the next round.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The screen's track list, laid out as on a phone's screen. */
    static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Exact 480 by 1600 px specs, then a layout, so the list places its children before the
        // test reads them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }
}
