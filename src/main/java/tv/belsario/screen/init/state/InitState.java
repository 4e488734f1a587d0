package tv.belsario.screen.init.state;

import androidx.annotation.NonNull;

import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor.AppState;

/**
 * Packages together a chunk of related state information about the
 * initialization workflow for a Belsario SDK client app.
 *
 * NOTE: The setter methods have package visibility so that the state
 * information is only updated via the InitStateUpdater.
 */

public class InitState {

    /**
     *  Flag to indicate whether the Belsario SDK is considered to be initialized.
     *  It is set once an init API call has passed validation, before the
     *  initialization steps run.
     */
    private boolean initialized = false;

    /**
     * This is the device's clock time stamp when the init API was called
     * to trigger initialization of the Belsario SDK.
     */
    private long initTriggerTimeStamp = 0;

    /**
     * The observed app state when trigger init was attempted.
     */
    private AppState initTriggerAppState = null;

    /**
     * This is the device's clock time stamp when this initialization delegate
     * was actually called to execute the init trigger.
     */
    private long initExecutionTimeStamp = 0;

    /**
     * The observed app state when actual init execution attempt(s) began.
     */
    private AppState initExecutionAppState = null;

    /**
     * Number of duplicate initialization attempt(s) that were ignored.
     */
    private int duplicateCount = 0;

    /**
     * Updater object through which this state's attributes are changed.
     */
    private final InitStateUpdater updater;

    // Constructor

    public InitState() {
        // Each state owns exactly one updater, which is bound back to this instance.
        this.updater = new InitStateUpdater(this);
    }

    // Public accessors

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Zero means no init call has been recorded yet.
     */
    public long getInitTriggerTimeStamp() {
        return initTriggerTimeStamp;
    }

    /**
     * Null until the first init trigger is recorded, and AppStateInitDelegate records only when it
     * is still null.
     */
    public AppState getInitTriggerAppState() {
        return initTriggerAppState;
    }

    /**
     * Zero until an execution is recorded.
     */
    public long getInitExecutionTimeStamp() {
        return initExecutionTimeStamp;
    }

    public AppState getInitExecutionAppState() {
        return initExecutionAppState;
    }

    public int getDuplicateCount() {
        return duplicateCount;
    }

    public InitStateUpdater getUpdater() {
        return updater;
    }

    @NonNull
    @Override
    public String toString() {
        return "BelsarioInitDelegateState{" +
                "isBelsarioInitialized=" + initialized +
                ", initTriggerTimeStamp=" + initTriggerTimeStamp +
                ", initTriggerAppState=" + initTriggerAppState +
                ", initExecutionTimeStamp=" + initExecutionTimeStamp +
                ", initExecutionAppState=" + initExecutionAppState +
                ", initDuplicateCount=" + duplicateCount +
                '}';
    }

    // Package-private setter methods - see javadoc comment above.

    void markInitialized() {
        this.initialized = true;
    }

    void setInitTriggerTimeStamp(long timeStamp) {
        this.initTriggerTimeStamp = timeStamp;
    }

    /**
     * Only a first trigger is recorded, so afterwards this keeps the state seen at the very first
     * init call.
     */
    void setInitTriggerAppState(@NonNull AppState initTriggerAppState) {
        this.initTriggerAppState = initTriggerAppState;
    }

    void setInitExecutionTimeStamp(long timeStamp) {
        this.initExecutionTimeStamp = timeStamp;
    }

    void setInitExecutionAppState(@NonNull AppState appState) {
        this.initExecutionAppState = appState;
    }

    /**
     * No bounds check is done here; the value is written exactly as given.
     */
    void setDuplicateCount(int duplicateCount) {
        this.duplicateCount = duplicateCount;
    }

}
