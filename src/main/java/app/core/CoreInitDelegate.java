/*
 * Forms the innermost init layer. On init it records the run in the shared InitState and hands the
 * AppStateMonitor to AppStateHolder. It then initializes the SDK ID store, keeps the app adapter,
 * and passes the application, app ID and options to the ScreenController. The controller is the
 * ScreenController singleton unless one was set first through setController. prepare does nothing
 * in this layer.
 */
package app.core;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import clasp.prefs.ScreenSdkIdStore;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.base.InitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class CoreInitDelegate extends InitDelegate {
    private ScreenController controller;
    private final AppStateMonitor stateMonitor;

    private IAppAdapter appAdapter;

    public CoreInitDelegate(
            @NonNull InitState state,
            @NonNull AppStateMonitor stateMonitor
    ) {
        super(state);
        this.stateMonitor = stateMonitor;
    }

    @Override
    public void init(
            @NonNull Application application,
            @NonNull String appId,
            @NonNull IAppAdapter appAdapter,
            @NonNull BelsarioOptions options
    ) {
        Logger.d("VZBSDK_BelsarioInitDelegate", "Init core impl invoked with application = " +
                application + ", appId = " + appId + ", appAdapter = " + appAdapter +
                ", options = " + options);

        // Recorded before the setup steps below, so the execution is noted even if one of them
        // throws.
        state.getUpdater().recordInitExecution(stateMonitor);

        // Set up the AppStateMonitor for AppStateHolder
        AppStateHolder.getInstance().setAppStateMonitor(stateMonitor);

        // Initialize the SDK ID store
        ScreenSdkIdStore.INSTANCE.init(application);

        // Stored before the controller runs, so getAppAdapter returns this adapter even if
        // controller.init fails.
        this.appAdapter = appAdapter;
        // A controller set through setController is kept; a second init call reuses whichever
        // controller is already held.
        if (this.controller == null) {
            this.controller = ScreenController.getInstance();
        }

        this.controller.init(application, appId, options);
    }

    @Override
    public void prepare(Application application) { }

    @Nullable
    @Override
    public IAppAdapter getAppAdapter() {
        // Null until init has run.
        return this.appAdapter;
    }

    @VisibleForTesting
    @Nullable
    public ScreenController getController() {
        return this.controller;
    }

    /**
     * Passing null makes the next init fall back to the ScreenController singleton.
     */
    @VisibleForTesting
    public void setController(@Nullable ScreenController controller) {
        this.controller = controller;
    }
}
