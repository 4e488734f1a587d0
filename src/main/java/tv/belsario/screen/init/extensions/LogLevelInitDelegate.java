/*
 * Applies the logging level chosen in the options before handing init to the wrapped delegate, so
 * every later step of the chain runs at that level.
 */
package tv.belsario.screen.init.extensions;

import android.app.Application;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.base.InitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.Logger;

/**
 * Sets the logging level to use during the Belsario SDK initialization process.
 */

public class LogLevelInitDelegate extends InitDelegateExtension {

    public LogLevelInitDelegate(
            @NonNull InitDelegate core,
            @NonNull InitState state) {

        super(core, state);
    }

    private void applyLoggingPreference(BelsarioOptions.LoggingPreference preference) {
        // Any preference other than the two enabled levels, DISABLE included, ends with logging
        // switched off; a null preference would make this switch throw NullPointerException.
        switch (preference) {
            case ENABLE_VERBOSE_LEVEL:
                Logger.setLogLevel(Logger.TYPE.VERBOSE);
                break;
            case ENABLE_INFO_LEVEL:
                Logger.setLogLevel(Logger.TYPE.INFO);
                break;
            case DISABLE:
            default:
                Logger.setLogLevel(Logger.TYPE.NONE);
                break;
        }
    }

    /////////////////////////////////////////////
    ///        InitDelegate Impl              ///
    /////////////////////////////////////////////

    @Override
    public void init(@NonNull Application application,
                     @NonNull String appId,
                     @NonNull IAppAdapter appAdapter,
                     @NonNull BelsarioOptions belsarioOptions) {

        // Set before forwarding so that log calls made by the delegates further down the chain
        // already use the chosen level.
        applyLoggingPreference(belsarioOptions.getLoggingPreference());
        super.init(application, appId, appAdapter, belsarioOptions);
    }

}
