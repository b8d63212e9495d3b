package com.mivorio.dev295341.app292358;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric: each service is created once,
 * the screens' binds reach AudioService and AudioCacheService, and started intents are handed to
 * onStartCommand while the main looper is run.
 */
final class AppServices
{
    private static final String PACKAGE = "com.mivorio.dev295341.app292358.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    /** The actions of the intents started so far, in order. */
    final List<String> started = new ArrayList<String>();
    private int startId;

    AppServices()
    {
        bind(AudioCacheService.class, null, PACKAGE + "AudioCache.action.START");
        bind(AudioService.class, PACKAGE + "audio.action.START", PACKAGE + "audio.action.PLAY");
    }

    private void bind(final Class<? extends Service> type, final String... actions)
    {
        final IBinder binder = service(type.getName()).onBind(new Intent(app, type));
        for(final String action : actions)
        {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, type), new ComponentName(app, type), binder);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final String className)
    {
        Service service = services.get(className);
        if(service == null)
        {
            try
            {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            }
            catch(final ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** Runs the main looper and the started services until the condition holds; false after the timeout. */
    boolean runUntil(final BooleanSupplier condition, final long timeoutMillis) throws InterruptedException
    {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while(true)
        {
            run();
            if(condition.getAsBoolean())
            {
                return true;
            }
            if(System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(10);
        }
    }

    void run()
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // Robolectric lists binds among the started services: the screens bind with START, and
            // AudioService binds AudioCacheService with no action.
            final boolean bind = intent.getAction() == null
                    ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    : intent.getAction().endsWith(".action.START");
            if(!bind)
            {
                started.add(intent.getAction());
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void stop()
    {
        for(final Service service : services.values())
        {
            service.onDestroy();
        }
        services.clear();
    }
}
