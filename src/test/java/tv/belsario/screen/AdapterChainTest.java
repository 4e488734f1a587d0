/*
 * Checks how the Belsario SDK arranges its adapter chain as adapters are set and removed, by
 * walking the chain from getBaseAdapter through getNext and comparing it with an expected list.
 * Set and remove calls made before initialize must leave the chain alone. After initialize, the
 * tests cover the physical remote adapter, player sub-chains and the activity they receive, the
 * order of video and ad adapters, removal of the active adapter, and how listeners reach the next
 * adapter in a plain chain.
 */
package tv.belsario.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.adapter.NoOpBelsarioAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapterWithStop;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.adapter.VZBBaseAdapter;
import tv.belsario.screen.api.messages.VideoInfo;

@RunWith(RobolectricTestRunner.class)
public class AdapterChainTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final VideoInfo video = new VideoInfo("guid-1");
    private Activity activity;

    @Before
    public void setUp() {
        TestTv.resetSdk();
    }

    private Belsario ready() {
        Belsario.getInstance().initialize(application, "test-app", new BelsarioAppAdapter(),
                new BelsarioOptions.Builder().setShouldInitInBackground(true).setConfigServiceProxyHost("127.0.0.1:9").build());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return Belsario.getInstance();
    }

    /**
     * Built-in adapters the test never holds appear in the list as their classes, while adapters
     * the test made appear as the objects themselves, so one expected list can check both.
     */
    private static List<Object> chain() {
        List<Object> chain = new ArrayList<>();
        // The cast assumes every link is a VZBAdapter; the walk ends at the adapter whose getNext
        // returns null.
        for (VZBBaseAdapter a = Belsario.getInstance().getBaseAdapter(); a != null; a = ((VZBAdapter) a).getNext()) {
            chain.add(a instanceof NoOpBelsarioAdapter || a instanceof PhysicalRemoteAdapterWithStop
                    || a instanceof PhysicalRemoteAdapter ? a.getClass() : a);
        }
        return chain;
    }

    @Test
    public void callsBeforeTheSdkIsReadyLeaveTheChain() {
        Belsario belsario = Belsario.getInstance();
        // Before initialize, the chain is the physical remote adapter with stop, followed by the
        // no-op default.
        List<Object> before = List.of(PhysicalRemoteAdapterWithStop.class, NoOpBelsarioAdapter.class);
        assertEquals(before, chain());
        belsario.setPlayerAdapter(video, new BelsarioPlayerAdapter());
        belsario.setVideoAdapter(null, video, new VZBAdapter());
        belsario.resetPlayerAdapter();
        belsario.removeVideoAdapter();
        // None of the calls above may change the chain while the SDK is not ready.
        assertEquals(before, chain());
    }

    @Test
    public void initializeTakesThePhysicalRemoteOffAndOnlyOneCanBeSet() {
        Belsario belsario = ready();
        // After initialize, only the no-op default is left.
        assertEquals(List.of(NoOpBelsarioAdapter.class), chain());
        belsario.setPhysicalRemoteAdapter();
        // A second call replaces the remote adapter instead of adding another; true selects the
        // variant with stop.
        belsario.setPhysicalRemoteAdapter(true);
        assertEquals(List.of(PhysicalRemoteAdapterWithStop.class, NoOpBelsarioAdapter.class), chain());
        belsario.setPhysicalRemoteAdapter(false);
        assertEquals(List.of(PhysicalRemoteAdapter.class, NoOpBelsarioAdapter.class), chain());
    }

    @Test
    public void setPlayerAdapterKeepsItsSubChainAndFillsInTheVisibleActivity() {
        Belsario belsario = ready();
        Activity own = Robolectric.buildActivity(Activity.class).get();
        BelsarioPlayerAdapter first = new BelsarioPlayerAdapter();
        BelsarioPlayerAdapter second = new BelsarioPlayerAdapter();
        second.setActivity(own);
        VZBAdapter plain = new VZBAdapter();
        BelsarioPlayerAdapter afterPlain = new BelsarioPlayerAdapter();
        first.setNext(second);
        second.setNext(plain);
        plain.setNext(afterPlain);

        belsario.setPlayerAdapter(video, first);
        // The links of the given player adapter stay in place, in front of the no-op default.
        assertEquals(List.of(first, second, plain, afterPlain, NoOpBelsarioAdapter.class), chain());
        // first had no activity and receives the one set up in ready, while second keeps the
        // activity it was given.
        assertSame(activity, first.getActivity());
        assertSame(own, second.getActivity());
        // the walk stops at the first adapter that is not a player adapter
        assertNull(afterPlain.getActivity());

        belsario.setPhysicalRemoteAdapter();
        BelsarioPlayerAdapter next = new BelsarioPlayerAdapter();
        belsario.setPlayerAdapter(video, next);
        // The new player adapter replaces the earlier sub-chain and also the physical remote
        // adapter set just before.
        assertEquals(List.of(next, NoOpBelsarioAdapter.class), chain());
        belsario.resetPlayerAdapter();
        assertEquals(List.of(NoOpBelsarioAdapter.class), chain());
    }

    @Test
    public void videoAndAdAdaptersGoInFrontOfTheDefaultOrTheVideoAdapter() {
        Belsario belsario = ready();
        belsario.setPhysicalRemoteAdapter();
        VZBAdapter ad = new VZBAdapter();
        belsario.setAdAdapter(ad);
        // The ad adapter goes after the physical remote adapter and in front of the default.
        assertEquals(List.of(PhysicalRemoteAdapter.class, ad, NoOpBelsarioAdapter.class), chain());

        VZBAdapter videoAdapter = new VZBAdapter();
        belsario.setVideoAdapter(activity, video, videoAdapter);
        assertEquals(List.of(PhysicalRemoteAdapter.class, ad, videoAdapter, NoOpBelsarioAdapter.class), chain());
        VZBAdapter ad2 = new VZBAdapter();
        belsario.setAdAdapter(ad2);
        VZBAdapter videoAdapter2 = new VZBAdapter();
        belsario.setVideoAdapter(activity, video, videoAdapter2);
        // A second ad adapter or video adapter replaces the first instead of being added to the
        // chain.
        assertEquals(List.of(PhysicalRemoteAdapter.class, ad2, videoAdapter2, NoOpBelsarioAdapter.class), chain());
        // setVideoAdapter hands its activity to the physical remote adapter at the head of the
        // chain.
        assertSame(activity, ((PhysicalRemoteAdapter) belsario.getBaseAdapter()).getActivity());

        belsario.removeAdAdapter();
        assertEquals(List.of(PhysicalRemoteAdapter.class, videoAdapter2, NoOpBelsarioAdapter.class), chain());
    }

    @Test
    public void removeActiveAdapterRemovesPlayersUntilAVideoAdapterIsSet() {
        Belsario belsario = ready();
        belsario.setPlayerAdapter(video, new BelsarioPlayerAdapter());
        // With only a player adapter active, removing the active adapter leaves just the default.
        belsario.removeActiveAdapter();
        assertEquals(List.of(NoOpBelsarioAdapter.class), chain());

        belsario.setPhysicalRemoteAdapter();
        belsario.setVideoAdapter(activity, video, new VZBAdapter());
        belsario.removeActiveAdapter();
        assertEquals(List.of(PhysicalRemoteAdapter.class, NoOpBelsarioAdapter.class), chain());
        // Removing the video adapter also clears the remote adapter's activity.
        assertNull(((PhysicalRemoteAdapter) belsario.getBaseAdapter()).getActivity());
    }

    @Test
    public void aPlayerAdapterSetAfterAVideoAdapterIsTheActiveOne() {
        Belsario belsario = ready();
        belsario.setVideoAdapter(activity, video, new VZBAdapter());
        BelsarioPlayerAdapter player = new BelsarioPlayerAdapter();
        belsario.setPlayerAdapter(video, player);
        VZBAdapter ad = new VZBAdapter();
        belsario.setAdAdapter(ad);
        // The player adapter displaced the video adapter, and the ad adapter sits after the
        // player.
        assertEquals(List.of(player, ad, NoOpBelsarioAdapter.class), chain());
        belsario.removeActiveAdapter();
        // Removing the active player adapter also takes the ad adapter out, back to the default
        // alone.
        assertEquals(List.of(NoOpBelsarioAdapter.class), chain());
    }

    @Test
    public void theTailOfAPlainChainKeepsTheListeners() {
        VZBAdapter head = new VZBAdapter();
        head.setNext(new VZBAdapter());
        PlayerAdaptersTest.AdEvents listener = new PlayerAdaptersTest.AdEvents();
        IVolumeStatusListener volume = level -> { };
        head.setVideoStatusListener(listener);
        head.setAdStatusListener(listener);
        head.setVolumeStatusListener(volume);
        // Listeners set on the head appear in the next adapter's field, and the head's own getters
        // still return them.
        assertSame(listener, head.getNext().mVideoStatusListener);
        assertSame(listener, head.getVideoStatusListener());
        assertSame(listener, head.getAdStatusListener());
        assertSame(volume, head.getVolumeStatusListener());
    }
}
