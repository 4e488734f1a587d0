package app.core;

import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Holds the app state monitor that the core init layer was built with, for the parts that run
 * after init.
 */
public class AppStateHolder {
    private static AppStateHolder instance;

    private AppStateMonitor appStateMonitor;

    /**
     * Synchronized, so concurrent first calls still create just one holder.
     */
    public static synchronized AppStateHolder getInstance() {
        if (instance == null) {
            instance = new AppStateHolder();
        }
        return instance;
    }

    public void setAppStateMonitor(AppStateMonitor appStateMonitor) {
        this.appStateMonitor = appStateMonitor;
    }

    public AppStateMonitor getAppStateMonitor() {
        // Null until set. ScreenController.init uses it without a null check, so it must be set
        // first.
        return appStateMonitor;
    }
}
