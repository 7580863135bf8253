/*
 * Counts the application's started activities and tells listeners when that count goes from zero
 * to one (foreground) and from one to zero (background). initialize registers one shared instance
 * with the application and getInstance hands it out afterwards, so initialize must run before
 * anyone asks for the instance. Listeners may be added and removed at any time, and they are told
 * on the thread that delivers activity lifecycle callbacks.
 */
package com.obnono.cubeacon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the application's activities and tells its listeners when the application comes to the
 * foreground (its first activity starts) and goes to the background (its last activity stops).
 */
class Foreground implements Application.ActivityLifecycleCallbacks {

    interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * Volatile, so getInstance, which reads without the lock, sees the instance set inside
     * initialize's synchronized block.
     */
    private static volatile Foreground instance;

    /**
     * A set, so an activity started twice without a stop in between counts once; add then returns
     * false and no second foreground event fires.
     */
    private final Set<Activity> startedActivities = new HashSet<>();
    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being told; the loops
     * below go over the list as it stood when they began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Only the first call registers with the application; later calls keep that instance.
     */
    static void initialize(@NonNull Application application) {
        // The class lock makes check-and-create one step, so two concurrent first calls can't both
        // register with the application.
        synchronized (Foreground.class) {
            if (instance == null) {
                instance = new Foreground();
                application.registerActivityLifecycleCallbacks(instance);
            }
        }
    }

    static Foreground getInstance() {
        return Preconditions.checkState(instance, "Invoke Foreground#initialize(Application) first!");
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first activity into an empty set fires: A starts (size 1, foreground), B starts
        // (size 2, nothing), A stops (size 1, nothing), B stops (empty, background).
        if (startedActivities.add(activity) && startedActivities.size() == 1) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // remove is false for an activity the set never held, such as one started before
        // registration, so stopping it sends no background event.
        if (startedActivities.remove(activity) && startedActivities.isEmpty()) {
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    /**
     * The other lifecycle events don't change the started count, so they do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
