/*
 * Keeps the host Application and follows its activity lifecycle to remember the activity that was
 * last created or resumed. getContext hands out that activity while it is alive and falls back to
 * the application otherwise. The activity is held through a weak reference, so this tracker alone
 * does not keep it in memory.
 */
package com.zoho.livechat.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/** The host application the chat runs in, and the activity it shows now (tracked through the lifecycle callbacks). */
public class AppManager {

    private final Application application;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public AppManager(Application application) {
        this.application = application;
        // The callbacks are registered in the constructor, so activities already running at that
        // point are only seen once they next resume.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clears the reference only if the destroyed activity is the tracked one: when B
                // has resumed and A is then destroyed, B stays current.
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<>(null);
                }
            }
        });
    }

    public Application getApplication() {
        return application;
    }

    public Context getApplicationContext() {
        return application.getApplicationContext();
    }

    /** The activity on screen, or the application when none is. */
    public Context getContext() {
        Activity activity = currentActivity.get();
        // Reads the reference once into a local, so the check and the return see the same object.
        return activity != null ? activity : application;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
