/*
 * Drives each kind of player adapter through a TestTv with one connected sender. Commands the
 * sender sends as JSON must arrive at the player as method calls, and the player's state must come
 * back to the sender as status, adstatus and volume messages. The @Config shadows route the media
 * session and its transport controls so that controller calls reach the test players. Some status
 * updates depend on the main looper, so tests move its clock with advance before waiting for them.
 * A start command with no adapter set goes to the recording app adapter instead.
 */
package tv.belsario.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media3.session.MediaSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.adapter.Media3MediaSessionPlayerAdapter;
import tv.belsario.screen.api.adapter.MediaControllerPlayerAdapter;
import tv.belsario.screen.api.adapter.MediaPlayerControlAdapter;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.example.host.ShadowRoutedMediaSession;
import tv.belsario.example.host.ShadowRoutedTransportControls;

/**
 * A sender drives the player that the app set, and sees its status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRoutedMediaSession.class, ShadowRoutedTransportControls.class})
public class PlaybackTest {
    private TestTv tv;
    private Activity activity;
    private TestTv.Sender phone;
    // Records app-level calls such as start, with their GUID and start position.
    private final SyncTest.RecordingApp app = new SyncTest.RecordingApp();
    private final VideoInfo video = new VideoInfo("guid-1", "Match of the day", "http://tv.test/v1.m3u8", false);

    @Before
    public void setUp() throws Exception {
        tv = new TestTv();
        // Starts the TV with the recording app adapter, then connects one sender to it.
        activity = tv.start(app);
        phone = tv.sender("phone-1");
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
        tv.close();
    }

    private static void advance(long ms) {
        // Runs main-looper tasks due within the next ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void commandsReachAMediaSessionAndItsStatusReachesTheSender() throws Exception {
        MediaSessionCompat session = new MediaSessionCompat(activity, "test");
        TestPlayers.SessionCallback player = new TestPlayers.SessionCallback();
        session.setCallback(player);
        session.setActive(true);
        MediaControllerPlayerAdapter adapter = new MediaControllerPlayerAdapter();
        adapter.setMediaController(session.getController());
        // Setting the adapter makes the TV send a status with vinfo and vinfoext at once.
        Belsario.getInstance().setPlayerAdapter(video, adapter);
        JSONObject status = phone.await("status");
        assertEquals("guid-1", status.getJSONObject("vinfo").getString("id"));
        assertEquals("Match of the day", status.getJSONObject("vinfoext").getString("title"));

        for (String cmd : new String[]{"play", "pause", "skipnext", "skipprev"}) {
            phone.send(new JSONObject().put("cmd", cmd));
        }
        phone.send("{\"cmd\":\"seek\",\"vstatus\":{\"po\":5000}}");
        phone.send("{\"cmd\":\"stop\",\"reason\":\"stop_by_user\"}");
        // skipnext and skipprev arrive as next and prev, and the seek carries the position from
        // vstatus.po.
        TestTv.await(() -> player.calls.size() == 6);
        assertEquals(List.of("play", "pause", "next", "prev", "seek 5000", "stop"), player.calls);

        Bundle extras = new Bundle();
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 600_000);
        // Playing at 12 s with speed 1, with the duration passed in the state's extras.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 12_000, 1f).setExtras(extras).build());
        advance(1000);
        JSONObject playing = phone.await(m -> m.optJSONObject("vstatus") != null
                && "PLAYING".equals(m.optJSONObject("vstatus").optString("st"))).getJSONObject("vstatus");
        // du comes from the duration extra.
        assertEquals(600_000, playing.getInt("du"));
        // the session moves a playing position on by the second that passed
        assertEquals(13_000, playing.getInt("po"));

        // the app resets its player adapter once the player goes: no video is selected any more
        Belsario.getInstance().resetPlayerAdapter();
        // With no video selected, the next status lacks a vinfo section.
        phone.await(m -> "status".equals(m.optString("cmd")) && !m.has("vinfo"));
    }

    @Test
    public void commandsReachAMedia3PlayerAndItsAdsShowInTheStatus() throws Exception {
        TestPlayers.Media3Player player = new TestPlayers.Media3Player();
        MediaSession session = new MediaSession.Builder(activity, player.withAds()).build();
        Belsario.getInstance().setPlayerAdapter(video, new Media3MediaSessionPlayerAdapter(session));
        phone.send("{\"cmd\":\"play\"}");
        // The first call must land before the clock moves, so the next status reports PLAYING.
        TestTv.await(() -> player.calls.size() == 1);
        advance(1000);
        phone.await(m -> m.has("vstatus") && "PLAYING".equals(m.optJSONObject("vstatus").optString("st")));
        // send returns the sender, so commands can be chained in order.
        phone.send("{\"cmd\":\"seek\",\"vstatus\":{\"po\":7000}}").send("{\"cmd\":\"pause\"}");
        TestTv.await(() -> player.calls.size() == 3);
        assertEquals(List.of("play", "seek 7000", "pause"), player.calls);
        advance(1000);
        phone.await(m -> m.has("vstatus") && "PAUSED_BY_USER".equals(m.optJSONObject("vstatus").optString("st")));
        // Flipping the flag makes the next update carry an adstatus section.
        player.playingAd = true;
        advance(1000);
        JSONObject ad = phone.await(m -> m.has("adstatus")).getJSONObject("adstatus");
        assertEquals("PLAYING", ad.getString("st"));
        player.playingAd = false;
        advance(1000);
        // Once the ad ends, the adstatus section disappears from the status.
        phone.await(m -> "status".equals(m.optString("cmd")) && !m.has("adstatus"));
        session.release();
    }

    @Test
    public void commandsReachAMediaPlayerControlSetAsVideoAdapter() throws Exception {
        TestPlayers.PlayerControl player = new TestPlayers.PlayerControl();
        // setVideoAdapter takes a MediaPlayerControl wrapped in its adapter, and it also receives
        // the seek position.
        Belsario.getInstance().setVideoAdapter(activity, video, new MediaPlayerControlAdapter(player));
        phone.send("{\"cmd\":\"play\"}").send("{\"cmd\":\"seek\",\"vstatus\":{\"po\":3000}}").send("{\"cmd\":\"pause\"}");
        TestTv.await(() -> player.calls.size() == 3);
        assertEquals(List.of("play", "seek 3000", "pause"), player.calls);
    }

    /** An app's own adapter for the commands that no player adapter of the SDK takes. */
    static class RecordingAdapter extends VZBAdapter {
        final List<String> calls = new ArrayList<>();

        @Override public void stop() { calls.add("stop"); }
        @Override public void stop(int code) { calls.add("stop " + code); }
        @Override public void ccOn() { calls.add("ccon"); }
        @Override public void ccOff() { calls.add("ccoff"); }
        @Override public void onSelectActiveTrackInfo(VideoTrackInfo track) { calls.add("track " + track.getName()); }
        @Override public void setVolume(float volume) { calls.add("volume " + volume); }
        @Override public void setMute() { calls.add("mute"); }
    }

    @Test
    public void stopReasonsCaptionsTracksAndVolumeReachTheChain() throws Exception {
        RecordingAdapter adapter = new RecordingAdapter();
        video.setTracks(List.of(new VideoTrackInfo.Builder(7, VideoTrackInfo.TYPE_TEXT).setName("French").build()));
        Belsario.getInstance().setVideoAdapter(activity, video, adapter);
        // Seven commands give nine calls, because each stop command calls the coded overload and
        // then the plain one.
        phone.send("{\"cmd\":\"stop\",\"reason\":\"stop_implicit\"}").send("{\"cmd\":\"stop\"}")
                .send("{\"cmd\":\"ccon\"}").send("{\"cmd\":\"ccoff\"}").send("{\"cmd\":\"track\",\"trackid\":7}")
                .send("{\"cmd\":\"setvolume\",\"level\":0.5}").send("{\"cmd\":\"mute\",\"on\":true}");
        TestTv.await(() -> adapter.calls.size() == 9);
        // stop_implicit maps to SWITCHING_VIDEO, and a stop without a reason maps to UNKNOWN.
        assertEquals(List.of("stop " + BelsarioStatusCodes.SWITCHING_VIDEO, "stop", "stop " + BelsarioStatusCodes.UNKNOWN, "stop",
                "ccon", "ccoff", "track French", "volume 0.5", "mute"), adapter.calls);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The mute command also mutes the music stream, besides calling setMute.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        phone.send("{\"cmd\":\"volume\",\"change\":4}");
        // 3 of 15 is 4 of 20; four steps up make 8 of 20, 6 of 15.
        assertEquals(8, phone.await("volume").getInt("level"));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playerEventsAndVolumeChangesReachTheSenders() throws Exception {
        RecordingAdapter adapter = new RecordingAdapter();
        Belsario.getInstance().setVideoAdapter(activity, video, adapter);
        // A buffering event on the adapter's listener reaches the sender. The filter skips the
        // UNKNOWN status sent when the adapter was set.
        adapter.getVideoStatusListener().onBufferingEvent();
        assertEquals("BUFFERING", phone.await(m -> m.has("vstatus")
                && !"UNKNOWN".equals(m.optJSONObject("vstatus").optString("st"))).getJSONObject("vstatus").getString("st"));
        adapter.getVolumeStatusListener().onVolumeChanged(0.25f);
        // A volume change reported by the adapter is forwarded as the level in a volume message.
        assertEquals(0.25, phone.await("volume").getDouble("level"), 0.001);
    }

    @Test
    public void startReachesTheAppAdapterAndSwitchesAPlayingVideo() throws Exception {
        // With no player adapter set, start goes to the app adapter with the position from
        // vstatus.po.
        phone.send("{\"cmd\":\"start\",\"vinfo\":{\"id\":\"guid-1\",\"url\":\"http://tv.test/v1.m3u8\"},"
                + "\"vinfoext\":{\"title\":\"Match\"},\"vstatus\":{\"po\":42000}}");
        TestTv.await(() -> app.calls.contains("start guid-1 @42000"));

        RecordingAdapter adapter = new RecordingAdapter();
        Belsario.getInstance().setVideoAdapter(activity, video, adapter);
        phone.send("{\"cmd\":\"start\",\"vinfo\":{\"id\":\"guid-2\"}}");
        TestTv.await(() -> app.calls.contains("start guid-2 @0"));
        // Starting another video while one is set stops the current one with SWITCHING_VIDEO
        // first.
        assertEquals(List.of("stop " + BelsarioStatusCodes.SWITCHING_VIDEO, "stop"), adapter.calls);
        // The new start has no position, so it begins at 0, not at the earlier 42000.
        assertFalse(app.calls.contains("start guid-2 @42000"));
    }
}
