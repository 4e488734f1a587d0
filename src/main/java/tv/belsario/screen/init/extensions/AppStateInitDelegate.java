/*
 * Holds SDK initialization back until the app is in the foreground, unless the options allow a
 * background start, and then hands it to the wrapped delegate. init first runs prepare so the
 * monitor is set up before its foreground check is read. It then records the first trigger in the
 * shared InitState, and either forwards the call or keeps the arguments and registers for
 * app-state callbacks. onForeground replays the kept arguments through init, which checks the
 * foreground state again before forwarding.
 */
package tv.belsario.screen.init.extensions;

import android.app.Application;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.base.InitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Monitors app state in order to correctly set the initialization state.
 * Initialization is held back while the app is in the background, unless
 * the options allow background initialization, and resumes on foreground.
 */
public class AppStateInitDelegate extends InitDelegateExtension implements AppStateListener {

    private final AppStateMonitor monitor;
    /**
     * Guards monitor.init so that repeated prepare calls, including the one made by each replayed
     * init, set up the monitor only once.
     */
    private boolean monitorInitialized;
    /**
     * Arguments of the most recent deferred init; null when nothing is pending, which is what
     * onForeground tests.
     */
    private InitParams savedInitParams;


    public AppStateInitDelegate(@NonNull InitDelegate core,
                                @NonNull InitState state,
                                @NonNull AppStateMonitor monitor) {
        super(core, state);
        this.monitor = monitor;
    }

    @Override
    public void init(@NonNull Application application,
                     @NonNull String appId,
                     @NonNull IAppAdapter appAdapter,
                     @NonNull BelsarioOptions belsarioOptions) {
        // NOTE: Monitor needs to be initialized before app state can be inferred!
        prepare(application);

        // Only the first trigger is recorded; a deferred init that runs
        // again later keeps the originally observed app state.
        if (state.getInitTriggerAppState() == null) {
            state.getUpdater().recordInitTrigger(monitor);
        }

        // Both conditions must hold to defer: when shouldInitInBackground is true the call is
        // forwarded whatever the app state.
        if (!belsarioOptions.shouldInitInBackground() && !monitor.isAppInForeground()) {
            Logger.w(LOG_TAG, "App is NOT in foreground, saving init params.");

            this.savedInitParams = new InitParams(application, appId, appAdapter, belsarioOptions);

            monitor.addListener(this);

        } else {
            // Clearing the saved arguments turns a later onForeground callback into a no-op, so a
            // call that has since been forwarded is not replayed.
            this.savedInitParams = null;

            super.init(application, appId, appAdapter, belsarioOptions);
        }
    }

    @Override
    public void prepare(@NonNull Application application) {
        if (!monitorInitialized) {
            monitorInitialized = true;
            Logger.i(LOG_TAG, "Initializing AppStateMonitor");
            monitor.init(application);
        }
        // Forwarded on every call, unlike the one-time monitor setup above.
        super.prepare(application);
    }

    /////////////////////////////////////////////
    ///          AppStateListener impl        ///
    /////////////////////////////////////////////
    @Override
    public void onForeground() {
        Logger.d(LOG_TAG, "onForeground: savedInitParams = " + savedInitParams);
        if (savedInitParams != null) {
            // Goes back through init rather than straight to super.init, so the foreground check
            // runs again against the current app state.
            init(savedInitParams.application, savedInitParams.appId, savedInitParams.appAdapter, savedInitParams.belsarioOptions);
        }
    }

    /**
     * Deferral needs no action here; the saved arguments stay in place until the next foreground
     * callback.
     */
    @Override
    public void onBackground() {
        // let init remain on hold
        Logger.d(LOG_TAG, "onBackground: do nothing");
    }
    /////////////////////////////////////////////

    private static class InitParams {
        Application application;
        String appId;
        IAppAdapter appAdapter;
        BelsarioOptions belsarioOptions;

        public InitParams(Application application,
                          String appId,
                          IAppAdapter appAdapter,
                          BelsarioOptions belsarioOptions) {
            this.application = application;
            this.appId = appId;
            this.appAdapter = appAdapter;
            this.belsarioOptions = belsarioOptions;
        }

        @NonNull
        @Override
        public String toString() {
            return "InitParams{" +
                    "application=" + application +
                    ", appId='" + appId + '\'' +
                    ", appAdapter=" + appAdapter +
                    ", belsarioOptions=" + belsarioOptions +
                    '}';
        }
    }

}
