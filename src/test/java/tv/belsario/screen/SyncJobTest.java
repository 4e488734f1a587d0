package tv.belsario.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * Start-up, discovery, the sync channel and events, from Belsario.initialize with both stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private TestTv tv;
    private final RecordingApp app = new RecordingApp();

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
        TestTv.await(() -> app.calls.contains("active"));
        TestTv.Sender second = tv.sender("phone-2");
        first.close();
        second.send("{\"cmd\":\"getstatus\"}").await("status");
        assertEquals(List.of("active"), app.calls);

        second.close();
        TestTv.await(() -> app.calls.contains("inactive"));
        assertEquals(List.of("active", "inactive"), app.calls);
    }
}
