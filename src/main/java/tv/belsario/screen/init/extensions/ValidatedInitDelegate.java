/*
 * Guards the init call. Arguments are checked first, then the shared InitState decides whether
 * this is the first accepted call, which is marked and forwarded, or a repeat, which is only
 * counted.
 */
package tv.belsario.screen.init.extensions;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.base.InitDelegate;
import tv.belsario.screen.init.state.InitState;

/**
 * Validates init API arguments and ignores duplicate initialization attempts.
 */

@SuppressLint("LongLogTag")
public class ValidatedInitDelegate extends InitDelegateExtension {

    public ValidatedInitDelegate(
            @NonNull InitDelegate core,
            @NonNull InitState state) {

        super(core, state);
    }

    ///////////////////////////////////////////
    ///        Validation Internals         ///
    ///////////////////////////////////////////

    private boolean validateArguments(
            Application application,
            String appId,
            IAppAdapter appAdapter,
            BelsarioOptions belsarioOptions) {

        // Checks run in this order and stop at the first failure, so each rejected call logs
        // exactly one error.
        if (null == application) {
            Log.e(LOG_TAG, "API USAGE ERROR - Init API must not be called with a null Application reference.");
            return false;
        }

        // TextUtils.isEmpty is true for both null and zero-length strings, so either is rejected.
        if (TextUtils.isEmpty(appId)) {
            Log.e(LOG_TAG, "API USAGE ERROR - Init API must not be called with an empty app Id.");
            return false;
        }

        if (null == appAdapter) {
            Log.e(LOG_TAG, "API USAGE ERROR - Init API must not be called with a null IAppAdapter reference.");
            return false;
        }

        if (null == belsarioOptions) {
            Log.e(LOG_TAG, "API USAGE ERROR - Init API must not be called with a null BelsarioOptions reference.");
            return false;
        }

        return true;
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

        // Sanity check!
        if (!validateArguments(application, appId, appAdapter, belsarioOptions)) {
            // Rejected calls leave the state untouched: they are neither marked initialized nor
            // counted as duplicates.
            return;
        }

        if (state.isInitialized()) {

            Log.w(LOG_TAG, "Ignoring duplicate Belsario SDK initialization API call");
            // For example, a third valid call after the first was accepted leaves the count at 2.
            state.getUpdater().incrementDuplicateCount();

        } else {

            // The flag is set before forwarding, so a later valid call counts as a duplicate even
            // if the delegates below deferred the first one or did not finish it.
            state.getUpdater().markInitialized();

            super.init(application, appId, appAdapter, belsarioOptions);
        }
    }
}
