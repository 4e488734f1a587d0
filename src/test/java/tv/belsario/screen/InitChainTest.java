/*
 * Covers SDK startup in three parts. The first is the init chain from InitChainFactory, which
 * ignores calls with missing arguments, counts repeats and passes one call on to its delegate. The
 * second is Belsario's initialize entry points, where the shouldInitInBackground option decides
 * whether work runs at once or waits for an activity to reach the foreground. The third is how the
 * logging preference in the options is combined with an enable or disable call made before init.
 * Each test starts from TestTv.resetSdk(), and loggedAfterInit calls it again for each case.
 */
package tv.belsario.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import app.bootstrap.InitChainFactory;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.base.InitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor.AppState;

@RunWith(RobolectricTestRunner.class)
public class InitChainTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The same adapter is later expected back from getAppAdapter, compared by identity.
     */
    private final BelsarioAppAdapter app = new BelsarioAppAdapter();

    @Before
    public void setUp() {
        TestTv.resetSdk();
    }

    /**
     * End of the chain that only counts init calls, so the test can see which calls got past the
     * checks placed in front of it.
     */
    static class RecordingCore extends InitDelegate {
        int inits;

        RecordingCore() {
            super(new InitState());
        }

        @Override
        public void init(Application application, String appId, IAppAdapter appAdapter, BelsarioOptions options) {
            inits++;
        }

        @Override
        public void prepare(Application application) {
        }

        @Override
        public IAppAdapter getAppAdapter() {
            return null;
        }
    }

    /**
     * Every test's options share one loopback config service proxy host; callers add their own
     * settings before build.
     */
    private static BelsarioOptions.Builder options() {
        return new BelsarioOptions.Builder().setConfigServiceProxyHost("127.0.0.1:9");
    }

    @Test
    public void invalidArgumentsAreIgnoredAndDuplicatesCounted() {
        RecordingCore core = new RecordingCore();
        InitChainFactory factory = new InitChainFactory();
        factory.setInitDelegate(core);
        InitDelegate chain = factory.buildInitChain();
        // Background init is on, so a valid call runs right away instead of waiting for the
        // foreground.
        BelsarioOptions options = options().setShouldInitInBackground(true).build();

        // Each of these calls lacks one required argument: no application, an empty app id, no
        // adapter, no options.
        chain.init(null, "id", app, options);
        chain.init(application, "", app, options);
        chain.init(application, "id", null, options);
        chain.init(application, "id", app, null);
        assertFalse(chain.getState().isInitialized());
        // None of the invalid calls reached the core.
        assertEquals(0, core.inits);

        chain.init(application, "id", app, options);
        // The identical second call is counted as a duplicate and not passed on, so inits stays at
        // one.
        chain.init(application, "id", app, options);
        assertTrue(chain.getState().isInitialized());
        assertEquals(1, core.inits);
        assertEquals(1, chain.getState().getDuplicateCount());
    }

    @Test
    public void initIsHeldBackInTheBackgroundAndRunsOnForeground() {
        Belsario.getInstance().initialize(application, "test-app", app, options().build());
        InitState state = Belsario.getInstance().getInitState();
        assertTrue(state.isInitialized());
        assertFalse(ScreenController.getInstance().isReady());
        assertNull(Belsario.getInstance().getAppAdapter());
        assertEquals(AppState.BACKGROUND, state.getInitTriggerAppState());

        // Bringing an activity to resumed puts the app in the foreground, which runs the held-back
        // init.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ScreenController.getInstance().isReady());
        assertSame(app, Belsario.getInstance().getAppAdapter());
        assertEquals(AppState.FOREGROUND, state.getInitExecutionAppState());
        // Execution can only follow the trigger, so its timestamp is never earlier.
        assertTrue(state.getInitExecutionTimeStamp() >= state.getInitTriggerTimeStamp());
    }

    @Test
    public void initInBackgroundRunsAtOnceWithTheApplicationSetBefore() {
        // The overload without an Application throws until setApplication has supplied one.
        assertThrows(RuntimeException.class, () -> Belsario.getInstance().initialize("test-app", app, null));
        Belsario.getInstance().setApplication(application);
        Belsario.getInstance().initialize("test-app", app, options().setShouldInitInBackground(true).build());
        assertTrue(ScreenController.getInstance().isReady());
        assertEquals(AppState.BACKGROUND, Belsario.getInstance().getInitState().getInitExecutionAppState());
        // Init ran while the app was in the background, and nothing brought it to the foreground.
        assertFalse(AppStateMonitor.getInstance().isAppInForeground());
    }

    /**
     * Applies an enable or disable call, inits with the given options, then clears the log buffer
     * so only the five probe lines are read back. The result lists the levels that got through.
     */
    private static List<String> loggedAfterInit(Runnable preference, BelsarioOptions options) {
        TestTv.resetSdk();
        preference.run();
        Belsario.getInstance().init(RuntimeEnvironment.getApplication(), "test-app", new BelsarioAppAdapter(), options);
        ShadowLog.reset();
        Logger.v("Probe", "v");
        Logger.d("Probe", "d");
        Logger.i("Probe", "i");
        Logger.w("Probe", "w");
        Logger.e("Probe", "e");
        return ShadowLog.getLogsForTag("Probe").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void theLoggingPreferenceSetsTheLogLevelAtInit() {
        BelsarioOptions quiet = options().setShouldInitInBackground(true).build();
        // With no preference in the options, enableVerboseLogging lets every level through.
        assertEquals(List.of("v", "d", "i", "w", "e"), loggedAfterInit(() -> Belsario.getInstance().enableVerboseLogging(), quiet));
        // enableLogging lets info, warn and error through but not verbose or debug.
        assertEquals(List.of("i", "w", "e"), loggedAfterInit(() -> Belsario.getInstance().enableLogging(), options().setShouldInitInBackground(true).build()));
        BelsarioOptions verbose = options().setShouldInitInBackground(true)
                .setLoggingPreference(BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL).build();
        // A disable call made before init overrides the verbose preference in the options.
        assertEquals(List.of(), loggedAfterInit(() -> Belsario.getInstance().disableLogging(), verbose));
        // without an enable or disable call the options' preference stands
        assertEquals(List.of("v", "d", "i", "w", "e"), loggedAfterInit(() -> { }, options().setShouldInitInBackground(true)
                .setLoggingPreference(BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL).build()));
    }
}
