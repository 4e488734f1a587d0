package tv.belsario.screen.init.extensions;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.base.InitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.Logger;

/**
 * This class represents a decoration extension to the core InitDelegate.
 * It forwards every call to the wrapped delegate, so implementing classes
 * only need to override the methods of interest to them.
 */

@SuppressLint("LongLogTag")
public class InitDelegateExtension extends InitDelegate {

    /**
     * This can be either the core Belsario initialization delegate implementation, or
     * another extension that it decorates.
     */
    @VisibleForTesting
    @NonNull
    public final InitDelegate core;

    /**
     * Passing the same InitState instance as the wrapped delegate keeps the whole chain working on
     * one shared state.
     */
    public InitDelegateExtension(
            @NonNull InitDelegate core,
            @NonNull InitState state) {

        super(state);
        this.core = core;
    }

    /////////////////////////////////////////////
    ///        InitDelegate Impl              ///
    /////////////////////////////////////////////

    @Override
    public void init(
            @NonNull Application application,
            @NonNull String appId,
            @NonNull IAppAdapter appAdapter,
            @NonNull BelsarioOptions belsarioOptions) {
        // Every layer must forward here or the layers beneath it, including the core, never run.
        core.init(application, appId, appAdapter, belsarioOptions);
    }

    @Override
    public void prepare(@NonNull Application application) {
        core.prepare(application);
    }

    @Nullable
    @Override
    public IAppAdapter getAppAdapter() {
        // Decorators hold no adapter of their own; the value always comes from the innermost core.
        return core.getAppAdapter();
    }

    /**
     * Logs the chain of decorating extensions down to the core implementation.
     */
    public void logDelegateChain() {

        // Recurses once per decorator, so a chain of three extensions logs three extension lines
        // and then one core line.
        Logger.v(LOG_TAG,
                String.format("[Init Delegate Extension] %s", this.getClass().getSimpleName()));
        // The chain ends at the first delegate that is not an extension, which is logged as the
        // core.
        if (core instanceof InitDelegateExtension) {
            ((InitDelegateExtension) core).logDelegateChain();
        } else {
            Logger.v(LOG_TAG,
                    String.format("[Init Delegate Core Impl] %s", core.getClass().getSimpleName()));
        }
    }

}
