package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: runs each service the app starts in its real class (one
 * instance a class, IntentService work included), serves AudioCacheService's real binder to bindService, plays
 * any media source, and idles the main looper until nothing is left.
 */
final class ServiceHost
{
    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private static int startId;

    /** A new process: no services, no registered cache maps, no local broadcast receivers. */
    static void reset()
    {
        running.clear();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app()).clearStartedServices();
        // AsyncTask work runs when it is executed and its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** What BIND_AUTO_CREATE does: the service is created and its binder handed to bindService. */
    static void bindAudioCache()
    {
        AudioCacheService service = controller(AudioCacheService.class).get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
            new ComponentName(app(), AudioCacheService.class), service.onBind(new Intent()));
    }

    static void runAll()
    {
        for (boolean busy = true; busy; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            busy = intent != null;
            if (busy)
                deliver(intent);
            for (ServiceController<?> controller : new ArrayList<>(running.values()))
            {
                Looper worker = workerLooper(controller.get());
                if (worker != null && !shadowOf(worker).isIdle())
                {
                    shadowOf(worker).idle();
                    busy = true;
                }
                if (shadowOf(controller.get()).isStoppedBySelf())
                {
                    destroy(controller.get().getClass());
                    busy = true;
                }
            }
        }
    }

    /** onStartCommand on the running instance, created first if there is none; its worker is not run. */
    static void deliver(Intent intent)
    {
        try
        {
            controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                .withIntent(intent).startCommand(0, ++startId);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    static <T extends Service> T get(Class<T> type)
    {
        ServiceController<?> controller = running.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    static void destroy(Class<?> type)
    {
        ServiceController<?> controller = running.remove(type);
        if (controller != null)
            controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> ServiceController<T> controller(Class<T> type)
    {
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        if (controller == null)
        {
            controller = Robolectric.buildService(type).create();
            // An IntentService's work waits in its queue until runAll, so a CANCEL can reach it first.
            Looper worker = workerLooper(controller.get());
            if (worker != null)
                shadowOf(worker).pause();
            running.put(type, controller);
        }
        return controller;
    }

    private static Looper workerLooper(Service service)
    {
        return service instanceof IntentService ? ReflectionHelpers.<Looper>getField(service, "mServiceLooper") : null;
    }

    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }
}
