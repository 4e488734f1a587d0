package tv.belsario.screen.init.base;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.state.InitState;

/**
 * The base abstract class used for Belsario SDK initialization workflows.
 * It also provides some basic common functionality between the various
 * concrete Belsario SDK initialization workflow implementations.
 */

public abstract class InitDelegate {

    protected static final String LOG_TAG = "VZBSDK_BelsarioInitDelegate";

    /**
     * The state information related to the initialization workflow for
     * a Belsario SDK client app.
     */
    @NonNull
    protected InitState state;

    /**
     * The state object is shared by every decorator in a chain, so all layers read and update the
     * same flags and counters.
     */
    public InitDelegate(@NonNull InitState state) {
        this.state = state;
    }

    /*
     *  API interface implementation.
     */
    public abstract void init(
            @NonNull Application application,
            @NonNull String appId,
            @NonNull IAppAdapter appAdapter,
            @NonNull BelsarioOptions belsarioOptions
    );

    /**
     * Sets up resources that must exist before init can run; decorators may call it themselves
     * ahead of init.
     */
    public abstract void prepare(Application application);

    /**
     * May be null, for instance before any init has reached the core implementation.
     */
    @Nullable
    public abstract IAppAdapter getAppAdapter();

    /**
     * Get the state information related to this initialization workflow.
     * @return A reference to the InitState object.
     */
    @NonNull
    public InitState getState() {
        return this.state;
    }

}
