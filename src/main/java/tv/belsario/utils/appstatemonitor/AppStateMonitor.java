/*
 * Derives the visible activity and the foreground state from the app's activity lifecycle
 * callbacks. A count of started activities drives the state. The start that lifts the count from
 * zero records the time and tells listeners the app is in the foreground, and the stop that brings
 * the count back to zero tells them it is in the background. The visible activity is held weakly,
 * set on start and resume, and cleared when that same activity stops. init must register the
 * callbacks with the application; until then the count stays at zero and the monitor reports
 * background.
 */
package tv.belsario.utils.appstatemonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

/**
 * Follows the app's activities: which one is visible, and whether the app is in the foreground
 * (at least one activity started) and since when.
 */
public class AppStateMonitor extends BaseAppStateMonitor implements Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "VZBSDK_AppStateMonitor";

    private static AppStateMonitor instance;

    private Application application;
    /**
     * Held weakly so a finished activity can still be collected; an empty reference means no
     * activity is visible.
     */
    private WeakReference<Activity> visibleActivity = new WeakReference<>(null);
    /**
     * Activities started minus activities stopped since init; the app counts as in the foreground
     * while this is above zero.
     */
    private int startedActivities = 0;
    // Wall-clock time of the last move to the foreground; 0 until the first one.
    private long foregroundedTime = 0;
    /**
     * Copy-on-write, so listeners can be added while a notification loop runs without breaking it;
     * being a set, it ignores a listener added twice.
     */
    private final CopyOnWriteArraySet<AppStateListener> listeners = new CopyOnWriteArraySet<>();

    public static synchronized AppStateMonitor getInstance() {
        if (instance == null) {
            instance = new AppStateMonitor();
        }
        return instance;
    }

    /**
     * Registers for the application's activity callbacks; later calls do nothing.
     */
    public void init(@NonNull Application application) {
        if (this.application != null) {
            return;
        }
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Nullable
    public Activity getVisibleActivity() {
        return visibleActivity.get();
    }

    public boolean isAppInForeground() {
        return startedActivities > 0;
    }

    public long appForegroundedTime() {
        return foregroundedTime;
    }

    public long timeSinceAppForegrounded() {
        // Before the first move to the foreground, foregroundedTime is 0, so this returns the
        // whole current epoch time in milliseconds.
        return System.currentTimeMillis() - foregroundedTime;
    }

    public void addListener(AppStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public AppState getAppState() {
        return isAppInForeground() ? AppState.FOREGROUND : AppState.BACKGROUND;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Set before the listeners hear of the foreground, so they find the activity.
        visibleActivity = new WeakReference<>(activity);
        // The post-increment compares the old count, so only the step from 0 to 1 notifies
        // listeners; a second activity starting takes the count from 1 to 2 without notifying.
        if (startedActivities++ == 0) {
            foregroundedTime = System.currentTimeMillis();
            Logger.d(LOG_TAG, "App in foreground with " + activity);
            for (AppStateListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        visibleActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Cleared only when the held activity is the one stopping, because Android starts the next
        // activity before it stops the one being replaced.
        if (visibleActivity.get() == activity) {
            visibleActivity = new WeakReference<>(null);
        }
        // The guard keeps the count from going negative on a stop with no matching start, such as
        // for an activity that was already started before init registered the callbacks.
        if (startedActivities > 0 && --startedActivities == 0) {
            Logger.d(LOG_TAG, "App in background");
            for (AppStateListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
