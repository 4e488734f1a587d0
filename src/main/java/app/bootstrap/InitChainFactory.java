/*
 * Builds a layered InitDelegate. A core delegate is wrapped in turn by app-state, log-level and
 * validation layers, and the outermost layer is returned as the entry point. The wrappers made in
 * one call share one new InitState. The AppStateMonitor, once set or fetched, is kept and reused
 * by later builds.
 */
package app.bootstrap;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import app.core.CoreInitDelegate;
import tv.belsario.screen.init.base.InitDelegate;
import tv.belsario.screen.init.extensions.AppStateInitDelegate;
import tv.belsario.screen.init.extensions.InitDelegateExtension;
import tv.belsario.screen.init.extensions.LogLevelInitDelegate;
import tv.belsario.screen.init.extensions.ValidatedInitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class InitChainFactory {
    private InitDelegate initDelegate;
    private AppStateMonitor appStateMonitor;

    @NonNull
    public InitDelegate buildInitChain() {
        // Each build gets new state, so two chains from the same factory never share init state.
        final InitState state = new InitState();

        // A monitor set through setAppStateMonitor before the build is kept; otherwise the
        // singleton is fetched once and cached for later builds.
        if (appStateMonitor == null) {
            appStateMonitor = AppStateMonitor.getInstance();
        }

        // A delegate injected through setInitDelegate takes the place of the core layer; the
        // wrappers are still built around it. Otherwise each build makes its own core, on this
        // build's state.
        InitDelegate core = initDelegate;
        if (core == null) {
            core = new CoreInitDelegate(state, appStateMonitor); // Core initializing layer
        }

        final AppStateInitDelegate appState =
                new AppStateInitDelegate(core, state, appStateMonitor);

        final LogLevelInitDelegate logLevel = new LogLevelInitDelegate(appState, state);

        // Each wrapper takes the layer before it as its inner delegate, so the returned object is
        // outermost and the core is innermost.
        final InitDelegateExtension validated = new ValidatedInitDelegate(logLevel, state);
        validated.logDelegateChain();
        return validated;
    }

    /**
     * Affects only later buildInitChain calls; a chain already built keeps its core.
     */
    @VisibleForTesting
    public void setInitDelegate(InitDelegate initDelegate) {
        this.initDelegate = initDelegate;
    }

    @VisibleForTesting
    public void setAppStateMonitor(AppStateMonitor appStateMonitor) {
        this.appStateMonitor = appStateMonitor;
    }
}
