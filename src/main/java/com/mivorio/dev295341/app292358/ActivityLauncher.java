/*
 * Starts screens for the app, either from a ready Intent or from a class name resolved inside the
 * app's package. Both start paths call LifecycleTracker.onBeforeStartActivity just before
 * startActivity. A named class that is not an Activity is instead built with its no-argument
 * constructor, and each of its declared methods named runIntent is called with the caller
 * activity.
 */
package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher
{
    public static void start(final Activity activity, final Intent intent)
    {
        // Runs before startActivity so the tracker is told of the launch first.
        LifecycleTracker.onBeforeStartActivity();
        activity.startActivity(intent);
    }

    public static void startByName(final Activity activity, final String className, final String panelName)
    {
        // Names are relative to the package name: with package a.b and className Foo, the class
        // looked up is a.b.Foo.
        final String cls = activity.getPackageName() + "." + className;
        try
        {
            final Class<Activity> activityClazz = Activity.class;
            final Class<?> clazz;
            clazz = Class.forName(cls);
            if(activityClazz.isAssignableFrom(clazz))
            {
                final Intent intent = new Intent(activity, clazz);
                // CLEAR_TOP removes the screens above an existing instance of the target in the
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LifecycleTracker.onBeforeStartActivity();
                activity.startActivity(intent);
            }
            else
            {
                // Not an activity: instantiate it and call its runIntent method
                final Object instance = clazz.newInstance();
                final Method[] methods = clazz.getDeclaredMethods();
                for(final Method m : methods)
                {
                    if(m.getName().equals("runIntent"))
                    {
                        try
                        {
                            m.invoke(instance, activity);
                            // The custom dimension is set only after runIntent returns normally; a
                            // throwing runIntent only gets its cause logged.
                            Analytics.setCustomDimension(panelName);
                        }
                        catch(final InvocationTargetException exc)
                        {
                            Log.e("ActivityLauncher", "runIntent failed in '" + cls + "' for '" + panelName + "'.", exc.getCause());
                        }
                    }
                }
            }
        }
        catch(final ClassNotFoundException exc)
        {
            final String s = "Unknown class '" + cls + "' for '" + panelName + "' activity.";
            Log.e("ActivityLauncher", s, exc);
        }
        catch (final InstantiationException e) { Log.e("ActivityLauncher", "Cannot instantiate '" + cls + "' for '" + panelName + "'.", e); }
        catch(final IllegalAccessException e) { Log.e("ActivityLauncher", "Cannot access '" + cls + "' for '" + panelName + "'.", e); }
    }
}
