/*
 * Runs the whole SDK against the sync relay and DIAL device that TestTv starts in-process, and
 * checks what reaches the app: senders joining and leaving, custom events in both directions,
 * sign-in, the channel chosen without the device IP, and the launch metric. Each test gets a new
 * TestTv in setUp, which first clears the SDK singletons, and tearDown closes its servers, so no
 * connection or SDK state carries into the next test. Most tests go through tv.start, which
 * initializes the SDK and waits until the TV has joined the channel before any sender connects.
 */
package tv.belsario.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import clasp.prefs.ScreenSdkIdStore;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * Start-up, discovery, the sync channel and events, from Belsario.initialize with both stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private TestTv tv;
    private final RecordingApp app = new RecordingApp();

    /**
     * An app adapter that records sender callbacks and video starts as strings, and keeps custom
     * events whole so their data can be checked.
     */
    static class RecordingApp extends BelsarioAppAdapter {
        final List<String> calls = new ArrayList<>();
        final List<CustomEvent> events = new ArrayList<>();

        @Override
        public void onSendersActive() {
            calls.add("active");
        }

        @Override
        public void onSendersInactive() {
            calls.add("inactive");
        }

        @Override
        public void onEvent(CustomEvent event) {
            events.add(event);
        }

        @Override
        public void onStart(VideoInfo video, long startMs) {
            calls.add("start " + video.getGUID() + " @" + startMs);
        }
    }

    @Before
    public void setUp() throws Exception {
        tv = new TestTv();
    }

    @After
    public void tearDown() throws Exception {
        tv.close();
    }

    @Test
    public void sendersJoiningAndLeavingReachTheAppAdapter() throws Exception {
        tv.start(app);
        assertTrue(Belsario.getInstance().getInitState().isInitialized());

        TestTv.Sender first = tv.sender("phone-1");
        // The first sender makes the senders active; await keeps the main looper running while it
        // polls for the callback.
        TestTv.await(() -> app.calls.contains("active"));
        TestTv.Sender second = tv.sender("phone-2");
        // A getstatus round trip shows the TV answers the second sender, and that sender adds no
        // second "active".
        second.send("{\"cmd\":\"getstatus\"}").await("status");
        first.close();
        // Waiting for the relay to drop the first sender makes sure its leave has happened before
        // the next check.
        TestTv.await(() -> tv.relay.senderCount(TestTv.CHANNEL) == 1);
        second.send("{\"cmd\":\"getstatus\"}").await("status");
        // One sender is still connected, so there is no "inactive" yet; it comes only when the
        // last sender leaves.
        assertEquals(List.of("active"), app.calls);

        second.close();
        TestTv.await(() -> app.calls.contains("inactive"));
        assertEquals(List.of("active", "inactive"), app.calls);
    }

    @Test
    public void withoutTheIpChannelTheSdkIdFromTheDialDeviceIsTheChannel() {
        // With the device-IP channel turned off, the TV joins the relay under the sdk id it gets
        // from the DIAL device instead of under 127.0.0.1.
        Belsario.getInstance().initialize(tv.application, "test-app", app, tv.options().setUseDeviceIPSyncChannel(false).build());
        // Bringing an activity to the front lets the SDK's held-back init go on.
        Robolectric.buildActivity(Activity.class).setup();
        // getUuid keeps the USN from its 30th character on
        String sdkId = "uuid:a5b4c3d2e1f0::urn:dial-multiscreen-org:service:dial:1";
        TestTv.await(() -> tv.relay.receiverCount(sdkId) == 1);
        // The same id is also kept in ScreenSdkIdStore.
        assertEquals(sdkId, ScreenSdkIdStore.INSTANCE.getSdkId());
    }

    @Test
    public void eventsReachHandlersOrTheAppAdapterAndGoOutToSenders() throws Exception {
        tv.start(app);
        TestTv.Sender phone = tv.sender("phone-1");
        List<CustomEvent> scores = new ArrayList<>();
        // Events of type score go to this handler, while a type with no handler goes to the app
        // adapter's onEvent.
        Belsario.getInstance().getEventManager().registerForEvent("score", scores::add);

        // The remoteinfo device id becomes the event's sender info.
        phone.send("{\"cmd\":\"event\",\"einfo\":{\"type\":\"score\",\"data\":{\"home\":2}},"
                + "\"remoteinfo\":{\"REMOTE_DEVICE_ID\":\"phone-1\"}}");
        phone.send("{\"cmd\":\"event\",\"einfo\":{\"type\":\"chat\",\"data\":{\"text\":\"hi\"}}}");
        TestTv.await(() -> scores.size() == 1 && app.events.size() == 1);
        assertEquals(2, scores.get(0).getEventData().getInt("home"));
        assertEquals("phone-1", scores.get(0).getSenderInfo().getDeviceId());
        assertEquals("chat", app.events.get(0).getEventType());

        // An event sent by name goes out to the connected sender as an "event" command, with its
        // name and data under einfo as type and data.
        Belsario.getInstance().getEventManager().sendEventWithName("ready", new JSONObject().put("level", 3));
        JSONObject event = phone.await("event").getJSONObject("einfo");
        assertEquals("ready", event.getString("type"));
        assertEquals(3, event.getJSONObject("data").getInt("level"));
    }

    @Test
    public void signInFromASenderShowsTheWelcomeToast() throws Exception {
        tv.start(app);
        // The welcome toast is built from userFullName, not from userLogin.
        tv.sender("phone-1").send("{\"cmd\":\"signin\",\"authInfo\":{\"userLogin\":\"ada\",\"userFullName\":\"Ada Lovelace\"}}");
        TestTv.await(() -> "Welcome Ada Lovelace".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void dialLaunchIsReportedWithTheCustomMetricAttributes() throws Exception {
        // Attributes added before initialize and those given in the options both end up in the
        // launch metric.
        Belsario.getInstance().addCustomEventAttributes(new JSONObject().put("app_build", "42"));
        BelsarioOptions options = tv.options().setCustomMetricsAttributes(new JSONObject().put("region", "eu")).build();
        Belsario.getInstance().initialize(tv.application, "test-app", app, options);
        // The launch intent carries a DIAL parameter, and with it the SDK reports the launch as
        // coming from Belsario.
        Intent launch = new Intent().putExtra("com.amazon.extra.DIAL_PARAM", "a%3D1%26vzb%3Dpromo-7");
        Robolectric.buildActivity(Activity.class, launch).setup();

        assertTrue(Belsario.getInstance().wasAppLaunchedByBelsario());
        // Earlier tests' launches may report too; this one carries its DIAL parameter.
        TestTv.await(() -> ShadowLog.getLogsForTag("VZBSDK_Metrics").stream().anyMatch(l -> l.msg.contains("promo-7")));
        String event = ShadowLog.getLogsForTag("VZBSDK_Metrics").stream()
                .filter(l -> l.msg.contains("promo-7")).findFirst().get().msg;
        // The log message holds the event name ahead of a JSON object of properties, so the JSON
        // is parsed from the first brace on.
        JSONObject properties = new JSONObject(event.substring(event.indexOf('{')));
        assertTrue(properties.getBoolean("LAUNCHED_FROM_BELSARIO"));
        assertTrue(event.contains("SCREEN_LAUNCHED"));
        assertEquals("42", properties.getString("app_build"));
        assertEquals("eu", properties.getString("region"));
    }
}
