/*
 * Notified by AppStateMonitor when the app's first activity starts and when its last started
 * activity stops.
 */
package tv.belsario.utils.appstatemonitor;

public interface AppStateListener {
    void onForeground();

    void onBackground();
}
