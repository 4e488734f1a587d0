package tv.belsario.screen.api;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import org.json.JSONObject;

import app.bootstrap.InitChainFactory;
import tv.belsario.metrics.BelsarioMetricsProvider;
import tv.belsario.screen.api.adapter.BasePhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.NoOpBelsarioAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapterWithStop;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.adapter.VZBBaseAdapter;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.event.BelsarioEventManager;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.base.InitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Public API for core Belsario SDK.
 */
public class Belsario {

    private static final String TAG = "VZBSDK_Belsario";

    private static Belsario instance = null;

    /**
     *
     * Use {@link Belsario#getInstance()} to obtain an instance.
     */
    private Belsario() {
        // The init chain is built once, when the singleton is created, and reused by every init
        // call.
        this.initDelegate = new InitChainFactory().buildInitChain();

        // Set up the base adapter
        this.defaultAdapter = new NoOpBelsarioAdapter();
        // The chain starts out as just the no-op adapter, which stays at the tail as the base of
        // every later insertion.
        this.chainHead = this.defaultAdapter;

        // A physical remote adapter with stop support is placed in front of the base, so the chain
        // is remote then no-op before any init.
        setPhysicalRemoteAdapter(true);
        Logger.d(TAG, "Initialized Belsario with adapters");
        logAdapterChain();
    }

    /**
     * Returns the singleton instance of the Belsario class.
     *
     * @return Instance of {@link Belsario}
     */
    public static Belsario getInstance() {
        // Lazy creation with no locking; calls from several threads could build more than one
        // instance.
        if (instance == null) {
            instance = new Belsario();
        }

        return instance;
    }

    /**
     * Drops every adapter that sits ahead of the default adapter, not only the player adapter, so
     * the physical remote and any video or ad adapters go too.
     */
    private void resetPlayer(boolean notifyAdapterChanged) {
        // Before the controller is ready this is a no-op and the chain is left untouched.
        if (!ScreenController.getInstance().isReady()) {
            Logger.v(TAG, "Ignoring resetPlayerAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }

        Logger.d(TAG, "removePlayerAdapters");
        removePlayerAdapters();
        Logger.v(TAG, "After removePlayerAdapters");
        logAdapterChain();
        if (notifyAdapterChanged) {
            ScreenController.getInstance().onAdaptersChanged();
        }
    }

    private void removePlayerAdapters() {
        // Walks from the head and stops at the default adapter, so the base always stays in the
        // chain.
        VZBAdapter current = chainHead;
        while (current != null && current != defaultAdapter) {
            VZBAdapter oldAdapter = current;
            // The next link is read before removal because removeAdapter clears the removed
            // adapter's next pointer.
            current = current.getNext();
            removeAdapter(oldAdapter);
        }
        // The video adapter sat in front of the default adapter, so it has left the chain too.
        videoAdapter = null;
    }

    private void clearVideoAdapter(boolean notifyAdapterChanged) {
        if (!ScreenController.getInstance().isReady()) {
            Logger.v(TAG, "Ignoring removeVideoAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }

        Logger.d(TAG, "removing video adapter.");
        if (videoAdapter != null) {
            removeAdapter(videoAdapter);
            videoAdapter = null;
        }
        Logger.v(TAG, "After removeVideoAdapter");
        logAdapterChain();
        // The activity is cleared on the physical remote adapter as well, so it keeps no reference
        // to an activity that has left.
        activity = null;
        if (physicalRemoteAdapter != null) {
            physicalRemoteAdapter.removeActivity();
        }

        if (notifyAdapterChanged) {
            ScreenController.getInstance().onAdaptersChanged();
        }
    }

    /**
     * Returns null both when the target is the head and when it is not in the chain at all;
     * callers treat either case as "make it the head".
     */
    private VZBAdapter findPreviousAdapter(VZBBaseAdapter current) {
        VZBAdapter previous = null;
        VZBAdapter iter = chainHead;
        while (iter != null) {
            if (iter == current) {
                return previous;
            }
            previous = iter;
            iter = iter.getNext();
        }
        return null;
    }

    private void logAdapterChain() {
        VZBAdapter current = chainHead;
        // Stops at the first null; the last line it logs is the link it stopped on, shown as NULL.
        while (true) {
            if (!(current instanceof VZBAdapter)) break;
            Logger.v(TAG, "[EXT-] " + current.getClass().getName());
            current = current.getNext();
        }
        Logger.v(TAG, "[BASE] " + (current != null ? current.getClass().getName() : "NULL"));
    }

    private boolean usingPlayerAdapter = true;

    /**
     * Disable logging for Belsario SDK.
     */
    public void disableLogging() {
        // Also sets loggingEnabled to true, because DISABLE is only sent on to options when that
        // flag is set.
        loggingEnabled = true;
        loggingPreference = BelsarioOptions.LoggingPreference.DISABLE;
    }

    /**
     * Enable logging for Belsario SDK.
     */
    public void enableLogging() {
        loggingEnabled = true;
        loggingPreference = BelsarioOptions.LoggingPreference.ENABLE_INFO_LEVEL;
    }

    /**
     * Enable verbose logging for Belsario SDK.
     */
    public void enableVerboseLogging() {
        loggingEnabled = true;
        loggingPreference = BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL;
    }

    /**
     * <b>Start the Belsario SDK.</b>
     *
     * @param application Application
     * @param appCode App ID assigned by Belsario
     * @param appAdapter Callbacks to communicate with the app
     */
    public void initialize(
            @NonNull Application application,
            @NonNull String appCode,
            @NonNull BelsarioAppAdapter appAdapter
    ) {
        // The defaults here are production and the IP sync channel turned on.
        initialize(
                application,
                appCode,
                appAdapter,
                new BelsarioOptions.Builder()
                        .enableProduction(true)
                        .setUseDeviceIPSyncChannel(true)
                        .build());
    }

    /**
     * <b>Start the Belsario SDK.</b>
     *
     * @param application Application
     * @param appCode App ID assigned by Belsario
     * @param appAdapter Callbacks to communicate with the app
     * @param options Contains SDK options
     */
    public void initialize(
            @NonNull Application application,
            @NonNull String appCode,
            @NonNull BelsarioAppAdapter appAdapter,
            @NonNull BelsarioOptions options
    ) {
        Logger.i(TAG, "Initializing Belsario SDK with appId=" + appCode);
        // The physical remote adapter added by the constructor is taken off here and is not added
        // back inside this path.
        removePhysicalRemoteAdapter();
        init(application, appCode, appAdapter, options);
    }

    /**
     * Gets if the last app launched was launched by Belsario.
     *
     * @return true if the last app launched was launched by Belsario.
     */
    public boolean wasAppLaunchedByBelsario() {
        return ScreenController.getInstance().wasAppLaunchedByBelsario();
    }

    /**
     * Sets the player adapter to be used for the current player context
     * @param video Video being played
     * @param adapter Player adapter
     */
    public void setPlayerAdapter(VideoInfo video, final BelsarioPlayerAdapter adapter) {
        if (!ScreenController.getInstance().isReady()) {
            Logger.v(TAG, "Ignoring setPlayerAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }

        if (adapter == null) {
            Logger.e(TAG, "setPlayerAdapter called with null adapter");
            return;
        }

        // From here on removeActiveAdapter removes the player adapters again.
        usingPlayerAdapter = true;

        Logger.d(TAG, "setPlayerAdapter with video: " + video);
        // Passing false means adapter listeners are told nothing about the reset, since a new
        // adapter is about to be added.
        resetPlayer(false);

        // Player adapters without an activity get the currently visible one
        Activity ongoingActivity = AppStateMonitor.getInstance().getVisibleActivity();
        Log.i(TAG, "setPlayerAdapter - visible activity = " + ongoingActivity);

        {
            // Walks along the adapter's own next links and stops at the first link that is not a
            // player adapter.
            VZBAdapter current = adapter;
            while (current != null) {
                if (!(current instanceof BelsarioPlayerAdapter)) break;
                BelsarioPlayerAdapter playerAdapter = (BelsarioPlayerAdapter) current;
                // Only adapters with no activity are filled in, using the visible activity, which
                // may itself be null.
                if (playerAdapter.getActivity() == null) {
                    playerAdapter.setActivity(ongoingActivity);
                    Logger.w(TAG, "Setting current activity automatically");
                }
                current = current.getNext();
            }
        }

        // The adapter goes in at the head; its own sub-chain is linked in front of the old head.
        addAdapter(adapter);

        Logger.d(TAG, "After setPlayerAdapters");
        logAdapterChain();

        Logger.d(TAG, "Invoking setSelectedVideo() video = " + video);
        ScreenController.getInstance().setSelectedVideo(video);
    }

    /**
     * Removes the current player adapter
     */
    @Deprecated
    public void removePlayerAdapter() {
        resetPlayerAdapter();
    }

    /**
     * Resets the current player adapter
     */
    public void resetPlayerAdapter() {
        resetPlayer(true);
    }

    /**
     * Sets a reference to the Application for the SDK to use in case the
     * initialize(String, BelsarioAppAdapter, BelsarioOptions) API is used.
     *
     * @param application Application
     */
    public void setApplication(@NonNull Application application) {
        // Throws when application is null, even though the parameter is marked NonNull.
        if (application != null) {
            this.application = application;
            // Must run from Application onCreate before the initialize overload that takes no
            // Application argument.
            this.initDelegate.prepare(application);
        } else {
            Log.e(TAG, "setApplication called with null application instance");
            throw new RuntimeException("Call setApplication with a non null application instance");
        }
    }

    /**
     * Start the Belsario SDK.
     *
     * @param appCode App ID assigned by Belsario
     * @param appAdapter Callbacks to communicate with the app
     * @param options Contains SDK options
     */
    public void initialize(@NonNull String appCode, @NonNull BelsarioAppAdapter appAdapter, @Nullable BelsarioOptions options) {
        // A null options value falls back to the defaults of the three-argument initialize.
        if (application != null) {
            if (options == null) {
                initialize(application, appCode, appAdapter);
            } else {
                initialize(application, appCode, appAdapter, options);
            }
        } else {
            Log.e(TAG, "Call setApplication API from Application onCreate before using initialize(String, BelsarioAppAdapter, BelsarioOptions) API");
            throw new RuntimeException("Call setApplication from Application onCreate before using this API");
        }
    }

    /**
     * @deprecated use {@link #init(Application, String, IAppAdapter, boolean)} instead
     *
     * <b>Start the Belsario SDK.</b>
     *
     * @param application Application
     * @param appCode App ID assigned by Belsario
     * @param appAdapter Callbacks to communicate with the app
     */
    @Deprecated
    public void init(
            @NonNull Application application,
            @NonNull String appCode,
            @NonNull IAppAdapter appAdapter
    ) {
        init(application, appCode, appAdapter, true, false);
    }

    /**
     * <b>Start the Belsario SDK.</b>
     *
     * @param application Application
     * @param appCode App ID assigned by Belsario
     * @param appAdapter Callbacks to communicate with the app
     * @param production Set to false if using a development build, true for a release build
     */
    public void init(
            @NonNull Application application,
            @NonNull String appCode,
            @NonNull IAppAdapter appAdapter,
            boolean production
    ) {
        init(application, appCode, appAdapter, production, false);
    }

    /**
     * @deprecated use {@link #init(Application, String, IAppAdapter, BelsarioOptions)} instead.
     *
     * <b>Start the Belsario SDK.</b>
     *
     * @param application Application
     * @param appCode App ID assigned by Belsario
     * @param appAdapter Callbacks to communicate with the app
     * @param production Set to false if using a development build, true for a release build.
     *                   See {@link BelsarioOptions#isProduction()}.
     * @param useDeviceIpSyncChannel Set to true to enable sync channel based on IP address
     *                               {@link BelsarioOptions#useDeviceIPSyncChannel()}
     */
    @Deprecated
    public void init(
            @NonNull Application application,
            @NonNull String appCode,
            @NonNull IAppAdapter appAdapter,
            boolean production,
            boolean useDeviceIpSyncChannel
    ) {
        init(application, appCode, appAdapter,
                new BelsarioOptions.Builder()
                        .enableProduction(production)
                        .setUseDeviceIPSyncChannel(useDeviceIpSyncChannel)
                        .build());
    }

    /**
     * <b>Start the Belsario SDK.</b>
     *
     * @param application Application
     * @param appId App ID assigned by Belsario
     * @param adapter Callbacks to communicate with the app
     * @param options Options to configure the SDK
     */
    public void init(
            @NonNull Application application,
            @NonNull String appId,
            @NonNull IAppAdapter adapter,
            @NonNull BelsarioOptions options
    ) {
        Log.i(TAG, "Init API invoked");

        // The preference set by the enable or disable logging calls overrides whatever options
        // already held, but only after one of those calls has been made.
        if (loggingEnabled && options != null) {
            options.setLoggingPreference(loggingPreference);
        }

        BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().init(false, application);

        initDelegate.init(application, appId, adapter, options);

        // A new event manager is created on every init call; it returns null until the first init.
        eventManager = new BelsarioEventManager();
        eventManager.setAppAdapter(adapter);
    }

    public void keepAlive() {
        // NO-OP
    }

    /**
     * Get the head of the adapter chain.
     *
     * @return the first adapter of the chain
     */
    public VZBBaseAdapter getBaseAdapter() {
        return this.chainHead;
    }

    /**
     * Get the registered application adapter.
     */
    @Nullable
    public IAppAdapter getAppAdapter() {
        return initDelegate.getAppAdapter();
    }

    /**
     * Get the current state of {@link InitDelegate} chain
     */
    @NonNull
    public InitState getInitState() {
        return initDelegate.getState();
    }

    /**
     * Get the event manager
     *
     * @return {@link BelsarioEventManager}
     */
    @Nullable
    public BelsarioEventManager getEventManager() {
        return eventManager;
    }

    /**
     * Adds attributes to be attached to the events from Belsario SDK.
     * @param attributes Custom attributes
     */
    public void addCustomEventAttributes(@NonNull JSONObject attributes) {
        if(attributes != null) {
            BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().addCustomAttributes(attributes);
        } else {
            Logger.w(TAG, "Custom attributes are null, cannot send them");
        }
    }


    private Application application;
    private Activity activity;
    private VZBAdapter defaultAdapter;
    private VZBAdapter chainHead;

    @NonNull
    private InitDelegate initDelegate;

    public void addAdapter(VZBAdapter newHead) {
        // newHead may be a linked run of adapters; its last link is joined to the old head so
        // nothing is lost, for example A→B added to a chain C→D gives A→B→C→D.
        VZBAdapter newTail = newHead.getLast();
        newTail.setNext(chainHead);
        this.chainHead = newHead;
        Logger.v(TAG, "After addAdapter");
        logAdapterChain();
    }

    public void removeAdapter(VZBAdapter current) {
        VZBAdapter previous = null;
        VZBAdapter iter = chainHead;
        // The instanceof check also ends the loop when the link is null.
        while (iter instanceof VZBAdapter) {
            Logger.v(TAG, " current = " + (iter != null ? iter.getClass().getSimpleName() : "NULL"));
            logAdapterChain();
            if (iter == current) {
                if (previous != null) {
                    previous.setNext(iter.getNext());
                    // The next pointer of the removed adapter is cleared so it holds no reference
                    // into the chain.
                    iter.setNext(null);
                } else {
                    chainHead = iter.getNext();
                    iter.setNext(null);
                }
                return;
            }
            Logger.v(TAG,
                    " current adapter's base = " + (iter != null && iter.getNext() != null ? iter.getNext().getClass().getSimpleName() : "NULL"));
            previous = iter;
            iter = iter.getNext();
        }
        // An adapter that is not found leaves the chain unchanged.
        return;
    }

    public void setPhysicalRemoteAdapter(boolean withStop) {
        // Any previous remote adapter is removed first, so there is never more than one in the
        // chain.
        removePhysicalRemoteAdapter();
        if (withStop) {
            physicalRemoteAdapter = new PhysicalRemoteAdapterWithStop();
        } else {
            physicalRemoteAdapter = new PhysicalRemoteAdapter();
        }

        // The activity from an earlier setVideoAdapter call is carried over to the new remote
        // adapter.
        if (activity != null) {
            physicalRemoteAdapter.setActivity(activity);
        }
        addAdapter(physicalRemoteAdapter);
        Logger.v(TAG, "After setPhysicalRemoteAdapter");
        logAdapterChain();
    }
    public void setPhysicalRemoteAdapter() {
        setPhysicalRemoteAdapter(false);
    }

    public void removePhysicalRemoteAdapter() {
        if (physicalRemoteAdapter != null) {
            removeAdapter(physicalRemoteAdapter);
            physicalRemoteAdapter.removeActivity();
            physicalRemoteAdapter = null;
        }
        Logger.v(TAG, "After removePhysicalRemoteAdapter");
        logAdapterChain();
    }

    private BasePhysicalRemoteAdapter physicalRemoteAdapter;

    /**
     * Sets the video adapter and the activity reference for it
     * @param activity Activity playing the video
     * @param video Video being played
     * @param videoAdapter Video adapter
     */
    public void setVideoAdapter(final Activity activity, VideoInfo video, VZBAdapter videoAdapter) {

        if (!ScreenController.getInstance().isReady()) {
            Logger.v(TAG, "Ignoring setVideoAdapter API call as the SDK not ready yet or it's disabled");
            return;
        }

        // From here on removeActiveAdapter removes the video adapter rather than the player
        // adapters.
        usingPlayerAdapter = false;

        Logger.d(TAG, "starting setVideoAdapter with video: " + video);
        clearVideoAdapter(false);
        this.videoAdapter = videoAdapter;
        // The video adapter is always linked directly in front of the default adapter, so any
        // adapters ahead of it stay in front.
        videoAdapter.setNext(defaultAdapter);

        // Found after the video adapter is linked; the video adapter is not yet reachable from the
        // head, so this finds the old predecessor of the default adapter.
        VZBAdapter previous = findPreviousAdapter(defaultAdapter);
        if (previous != null) {
            previous.setNext(this.videoAdapter);
        } else {
            this.chainHead = this.videoAdapter;
        }

        Logger.v(TAG, "After setVideoAdapter");
        logAdapterChain();

        this.activity = activity;

        if (physicalRemoteAdapter != null) {
            physicalRemoteAdapter.setActivity(activity);
        } else {
            Logger.w(TAG, "Trying to set activity on a null physicalRemoteAdapter!");
        }
        Logger.v(TAG, "Invoking setSelectedVideo() video = " + video);
        ScreenController.getInstance().setSelectedVideo(video);
    }

    @Deprecated
    public void removeVideoAdapter() {
        clearVideoAdapter(true);
    }

    private VZBAdapter videoAdapter;

    /**
     * Sets the ad adapter for the current video context.
     * It is inserted in front of the video adapter, or of the default adapter if there is none.
     * @param adAdapter Ad adapter
     */
    public void setAdAdapter(VZBAdapter adAdapter) {
        removeAdAdapter();
        VZBAdapter insertionPoint = this.videoAdapter;
        // Falls back to the default adapter when there is no video adapter, so the ad adapter
        // always ends up just in front of one of them.
        if (insertionPoint == null) insertionPoint = defaultAdapter;
        this.adAdapter = adAdapter;
        adAdapter.setNext(insertionPoint);

        // Looked up after the ad adapter is linked for the same reason as in setVideoAdapter: the
        // ad adapter is not yet reachable from the head.
        VZBAdapter previous = findPreviousAdapter(insertionPoint);
        if (previous != null) {
            previous.setNext(this.adAdapter);
        } else {
            this.chainHead = this.adAdapter;
        }
        Logger.v(TAG, "After setAdAdapter");
        logAdapterChain();
    }

    /**
     * Removes the currently registered ad adapter
     */
    public void removeAdAdapter() {
        if (adAdapter != null) {
            removeAdapter(adAdapter);
            adAdapter = null;
        }
        Logger.v(TAG, "After removeAdAdapter");
        logAdapterChain();
    }

    private VZBAdapter adAdapter;

    /**
     * Removes the player adapter, or the video adapter
     * if a video adapter has been set.
     */
    public void removeActiveAdapter() {
        // True until setVideoAdapter, and again after setPlayerAdapter.
        if (usingPlayerAdapter) {
            getInstance().removePlayerAdapter();
        } else {
            getInstance().removeVideoAdapter();
        }
    }

    private boolean loggingEnabled = false;
    private BelsarioOptions.LoggingPreference loggingPreference;

    private BelsarioEventManager eventManager = null;

    @VisibleForTesting
    public void setInitDelegate(@NonNull final InitDelegate initDelegate) {
        this.initDelegate = initDelegate;
    }
}
