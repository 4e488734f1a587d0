package tv.belsario.utils.appstatemonitor.base;

/**
 * Whether the app is in the foreground, as a monitor sees it.
 */
public abstract class BaseAppStateMonitor {

    public enum AppState {
        FOREGROUND,
        BACKGROUND
    }

    /**
     * FOREGROUND or BACKGROUND, as this monitor judges it.
     */
    public abstract AppState getAppState();
}
