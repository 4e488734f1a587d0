/*
 * Funnels every change to an InitState through its package-private setters, pairing each app state
 * read from the monitor with the device's wall-clock time in milliseconds.
 */
package tv.belsario.screen.init.state;

import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor.AppState;

/**
 * Updater for the Belsario SDK initialization state.
 */

public class InitStateUpdater {

    private final InitState state;

    public InitStateUpdater(InitState state) {
        this.state = state;
    }

    public void markInitialized() {
        state.markInitialized();
    }

    /**
     * Reads the monitor's current state, so the monitor must already be set up;
     * AppStateInitDelegate runs prepare before calling this.
     */
    public void recordInitTrigger(AppStateMonitor monitor) {

        AppState initTriggerAppState = monitor.getAppState();
        state.setInitTriggerAppState(initTriggerAppState);

        long initTriggerTimeStamp = System.currentTimeMillis();
        state.setInitTriggerTimeStamp(initTriggerTimeStamp);
    }


    public void recordInitExecution(AppStateMonitor monitor) {

        AppState initExecutionAppState = monitor.getAppState();
        state.setInitExecutionAppState(initExecutionAppState);

        long initExecutionTimeStamp = System.currentTimeMillis();
        state.setInitExecutionTimeStamp(initExecutionTimeStamp);

    }

    public void incrementDuplicateCount() {
        int duplicateCount = state.getDuplicateCount();
        // The pre-increment stores the value read plus one, so a count of 0 becomes 1.
        state.setDuplicateCount(++duplicateCount);
    }
}
