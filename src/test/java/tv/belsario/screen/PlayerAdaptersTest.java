/*
 * Drives each player adapter against a small in-process player or session and checks two things:
 * that play, pause, seek, skip and stop reach the player, and how getVideoStatus turns the
 * player's state into a PlaybackStatus with a position and a duration. Commands sent through a
 * MediaSessionCompat land on the main looper, so the tests run it with idle() before reading what
 * the player recorded. The recording players come from TestPlayers. The ad listener, the
 * key-catching activity and the command counter in this class record what the adapters pass on.
 */
package tv.belsario.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.example.host.ShadowRoutedMediaSession;
import tv.belsario.example.host.ShadowRoutedTransportControls;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.Media3MediaSessionPlayerAdapter;
import tv.belsario.screen.api.adapter.MediaControllerPlayerAdapter;
import tv.belsario.screen.api.adapter.MediaPlayerControlAdapter;
import tv.belsario.screen.api.adapter.MediaSessionCompatPlayerAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapterWithStop;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRoutedMediaSession.class, ShadowRoutedTransportControls.class})
public class PlayerAdaptersTest {
    // JUnit makes a new instance for each test method, so each test gets a freshly set-up
    // activity, which serves as the Context the sessions are created with.
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // Runs every task already due on the main looper, so that session callbacks posted there have
    // reached the player before its record is read.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Builds a compat state at position 4,000 ms with playback speed 0, so the position read from
    // it never moves on with the clock; null extras carry no duration.
    private static PlaybackStateCompat state(int state, Bundle extras) {
        return new PlaybackStateCompat.Builder().setState(state, 4_000, 0f).setExtras(extras).build();
    }

    @Test
    public void mediaControllerAdapterMapsStatesAndFindsTheDuration() {
        MediaSessionCompat session = new MediaSessionCompat(activity, "test");
        MediaControllerPlayerAdapter adapter = new MediaControllerPlayerAdapter();
        // with neither a controller nor an activity, commands do nothing
        adapter.play();
        // Before a controller is set, the status is UNKNOWN with duration -1, and the play() just
        // before it has to return without throwing.
        VideoStatus none = adapter.getVideoStatus();
        assertEquals(PlaybackStatus.UNKNOWN, none.mPlaybackStatus);
        assertEquals(-1, none.getDuration());
        adapter.setMediaController(session.getController());

        // Each row pairs a compat playback state with the ordinal of the PlaybackStatus it should
        // map to; ordinals let both fit in one int array, and values() turns them back. States not
        // listed, such as fast-forwarding, fall to UNKNOWN.
        int[][] states = {
                {PlaybackStateCompat.STATE_PLAYING, PlaybackStatus.PLAYING.ordinal()},
                {PlaybackStateCompat.STATE_PAUSED, PlaybackStatus.PAUSED_BY_USER.ordinal()},
                {PlaybackStateCompat.STATE_BUFFERING, PlaybackStatus.BUFFERING.ordinal()},
                {PlaybackStateCompat.STATE_ERROR, PlaybackStatus.FAILED.ordinal()},
                {PlaybackStateCompat.STATE_STOPPED, PlaybackStatus.INTERRUPTED.ordinal()},
                {PlaybackStateCompat.STATE_NONE, PlaybackStatus.UNKNOWN.ordinal()},
                {PlaybackStateCompat.STATE_FAST_FORWARDING, PlaybackStatus.UNKNOWN.ordinal()},
        };
        for (int[] pair : states) {
            // The adapter is read right after the state is set on its own session, with no looper
            // run in between.
            session.setPlaybackState(state(pair[0], null));
            assertEquals(PlaybackStatus.values()[pair[1]], adapter.getVideoStatus().mPlaybackStatus);
        }
        // The position is the 4,000 ms given by state(); with speed 0 it is the same whenever it
        // is read.
        assertEquals(4_000, adapter.getVideoStatus().getPosition());

        // The metadata reaches a controller through the TV's media session service: set on
        // Robolectric's framework controller.
        MediaController framework = (MediaController) session.getController().getMediaController();
        shadowOf(framework).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, "guid-9").putLong(MediaMetadata.METADATA_KEY_DURATION, 90_000).build());
        // A duration of 0 in the state extras counts as none, so the adapter falls back to the
        // 90,000 ms in the controller metadata, and the media id there fills both the GUID and the
        // LUID.
        Bundle zero = new Bundle();
        zero.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0);
        session.setPlaybackState(state(PlaybackStateCompat.STATE_PLAYING, zero));
        VideoStatus fromMetadata = adapter.getVideoStatus();
        assertEquals(90_000, fromMetadata.getDuration());
        assertEquals("guid-9", fromMetadata.mGUID);
        assertEquals("guid-9", fromMetadata.mLUID);

        // A nonzero duration in the extras wins over the metadata: 60,000 ms is reported although
        // the metadata still says 90,000.
        Bundle extras = new Bundle();
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 60_000);
        session.setPlaybackState(state(PlaybackStateCompat.STATE_PLAYING, extras));
        assertEquals(60_000, adapter.getVideoStatus().getDuration());

        // a session that gives no updated state: a playing position moves on by the time since
        android.media.session.MediaSession fw = new android.media.session.MediaSession(activity, "fw");
        // This compat controller is built from the token of a framework session that the test
        // never updates, so its only playback state is the one set on its shadow below.
        MediaControllerCompat controller = new MediaControllerCompat(activity, MediaSessionCompat.Token.fromToken(fw.getSessionToken()));
        // Playing at 4,000 ms with speed 1, so after the clock moves 2 seconds the adapter reports
        // 4,000 + 2,000 × 1 = 6,000 ms.
        shadowOf((MediaController) controller.getMediaController()).setPlaybackState(
                new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 4_000, 1f).build());
        adapter.setMediaController(controller);
        // idleFor moves Robolectric's clock on by two seconds as well as running due tasks, and
        // that is the time the position is carried forward by.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(6_000, adapter.getVideoStatus().getPosition());
        // Releases the framework session so it does not outlive the test.
        fw.release();
    }

    @Test
    public void mediaSessionCompatAdapterTakesTheLongSeekAndGivesNoStatus() {
        MediaSessionCompat session = new MediaSessionCompat(activity, "test");
        TestPlayers.SessionCallback player = new TestPlayers.SessionCallback();
        session.setCallback(player);
        // The adapter's commands end up in the recording callback set on the session above.
        MediaSessionCompatPlayerAdapter adapter = new MediaSessionCompatPlayerAdapter(session);
        adapter.play();
        adapter.pause();
        adapter.seek(3_000L);
        // Only the long overload of seek shows up in the recorded calls: the int seek to 5,000
        // leaves no entry, and stop(1) arrives as a plain stop.
        adapter.seek(5_000);
        adapter.stop(1);
        // The callbacks run only once the main looper is idled, after all five commands have been
        // issued.
        idle();
        assertEquals(List.of("play", "pause", "seek 3000", "stop"), player.calls);
        // This adapter reports no status at all, so a caller must handle a null VideoStatus.
        assertNull(adapter.getVideoStatus());
        // A null session is accepted; the test passes only if play() on it returns without
        // throwing.
        new MediaSessionCompatPlayerAdapter(null).play();
    }

    // Records only ad start and ad completion, the two events the Media3 test checks; every other
    // callback is ignored.
    static class AdEvents implements IAdStatusListener {
        final List<String> events = new ArrayList<>();

        @Override public void onAdPodStart() { }
        @Override public void onAdStart(String adId) { events.add("start"); }
        @Override public void onAdFirstQuartile() { }
        @Override public void onAdMidPoint() { }
        @Override public void onAdThirdQuartile() { }
        @Override public void onAdCompleted() { events.add("completed"); }
        @Override public void onAdPodEnd() { }
        @Override public void onLoadEvent() { }
        @Override public void onBufferingEvent() { }
        @Override public void onPausedEvent() { }
        @Override public void onFinishedEvent() { }
        @Override public void onFailedEvent() { }
    }

    @Test
    public void media3AdapterTellsLoadingFromPausedAndFindsAds() {
        TestPlayers.Media3Player player = new TestPlayers.Media3Player();
        // The session wraps the withAds() view of the player, so flipping playingAd changes what
        // the adapter sees at its next poll.
        MediaSession session = new MediaSession.Builder(activity, player.withAds()).build();
        Media3MediaSessionPlayerAdapter adapter = new Media3MediaSessionPlayerAdapter(session);
        AdEvents ads = new AdEvents();
        adapter.setAdStatusListener(ads);

        // Before any play or pause, the ready player with playWhenReady false reads as LOADING;
        // after pause() the same kind of state reads as PAUSED_BY_USER.
        assertEquals(PlaybackStatus.LOADING, adapter.getVideoStatus().mPlaybackStatus);
        adapter.play();
        assertEquals(PlaybackStatus.PLAYING, adapter.getVideoStatus().mPlaybackStatus);
        adapter.pause();
        VideoStatus paused = adapter.getVideoStatus();
        assertEquals(PlaybackStatus.PAUSED_BY_USER, paused.mPlaybackStatus);
        // The item's 600,000,000 µs comes out as 600,000 ms.
        assertEquals(600_000, paused.getDuration());

        player.playingAd = true;
        VideoStatus ad = adapter.getVideoStatus();
        // While an ad plays, the status is PAUSED_BY_AD and the position is hidden as -1.
        assertEquals(PlaybackStatus.PAUSED_BY_AD, ad.mPlaybackStatus);
        assertEquals(-1, ad.getPosition());
        // Each poll compares the ad flag with the poll before it. A second poll while still in the
        // ad adds no second start, the poll after the flag clears adds one completed, and the poll
        // after that adds nothing.
        adapter.getVideoStatus();
        player.playingAd = false;
        adapter.getVideoStatus();
        adapter.getVideoStatus();
        assertEquals(List.of("start", "completed"), ads.events);

        // an ad already playing at the first poll starts; the listener stays on an adapter alone
        Media3MediaSessionPlayerAdapter preRoll = new Media3MediaSessionPlayerAdapter(session);
        AdEvents preRollAds = new AdEvents();
        preRoll.setAdStatusListener(preRollAds);
        player.playingAd = true;
        preRoll.getVideoStatus();
        player.playingAd = false;
        preRoll.getVideoStatus();
        assertEquals(List.of("start", "completed"), preRollAds.events);

        // stop(0) reaches the player's handleStop, which moves it to STATE_IDLE.
        adapter.stop(0);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        session.release();
    }

    @Test
    public void mediaPlayerControlAdapterKeepsTheLastKnownPlace() {
        TestPlayers.PlayerControl player = new TestPlayers.PlayerControl();
        MediaPlayerControlAdapter adapter = new MediaPlayerControlAdapter(player);
        // Before any command, the adapter reports PAUSED_BY_UNKNOWN and no duration, even though
        // the player itself would return 90,000 ms.
        VideoStatus before = adapter.getVideoStatus();
        assertEquals(PlaybackStatus.PAUSED_BY_UNKNOWN, before.mPlaybackStatus);
        assertEquals(-1, before.getDuration());

        adapter.play();
        VideoStatus playing = adapter.getVideoStatus();
        assertEquals(PlaybackStatus.PLAYING, playing.mPlaybackStatus);
        adapter.pause();
        VideoStatus paused = adapter.getVideoStatus();
        // A pause reads as PAUSED_BY_UNKNOWN rather than PAUSED_BY_USER, with the player's fixed
        // 90,000 ms duration and 30,000 ms position.
        assertEquals(PlaybackStatus.PAUSED_BY_UNKNOWN, paused.mPlaybackStatus);
        assertEquals(90_000, paused.getDuration());
        assertEquals(30_000, paused.getPosition());
    }

    // Records each key event it receives as "down" or "up" plus the key code, and returns true so
    // the event is consumed.
    static class KeyActivity extends Activity {
        final List<String> keys = new ArrayList<>();

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
            return true;
        }
    }

    @Test
    public void physicalRemoteAdaptersPressKeysAndPassCommandsOn() {
        KeyActivity tv = Robolectric.buildActivity(KeyActivity.class).setup().get();
        PlaybackCounter next = new PlaybackCounter();
        PhysicalRemoteAdapter remote = new PhysicalRemoteAdapter(next);
        // Issued before setActivity, so no key is sent, yet the command still reaches the next
        // adapter.
        remote.play();
        remote.setActivity(tv);
        // With an activity set, pause presses play/pause, and skip next and skip previous press
        // their media keys, each recorded as a key-down only.
        remote.pause();
        remote.skipNext();
        remote.skipPrev();
        // The plain adapter's stop presses no key; the single back-key press in the list, down
        // then up, comes from the adapter with stop.
        remote.stop();
        PhysicalRemoteAdapterWithStop withStop = new PhysicalRemoteAdapterWithStop(next);
        // Also issued before any activity is set: no key is pressed, but the stop is passed on.
        withStop.stop();
        withStop.setActivity(tv);
        withStop.stop();
        withStop.stop(5);
        // Runs anything the adapters posted to the main looper before the key list is read.
        idle();
        assertEquals(List.of("down " + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "down " + KeyEvent.KEYCODE_MEDIA_NEXT,
                "down " + KeyEvent.KEYCODE_MEDIA_PREVIOUS, "down " + KeyEvent.KEYCODE_BACK, "up " + KeyEvent.KEYCODE_BACK), tv.keys);
        // every command went on down the chain, a stop without an activity too
        assertEquals(List.of("play", "pause", "next", "prev", "stop", "stop", "stop", "stop 5"), next.calls);
    }

    // Stands as the next adapter in the chain and records each command passed to it, with the code
    // for stop(int).
    static class PlaybackCounter extends VZBAdapter {
        final List<String> calls = new ArrayList<>();

        @Override public void play() { calls.add("play"); }
        @Override public void pause() { calls.add("pause"); }
        @Override public void skipNext() { calls.add("next"); }
        @Override public void skipPrev() { calls.add("prev"); }
        @Override public void stop() { calls.add("stop"); }
        @Override public void stop(int code) { calls.add("stop " + code); }
    }
}
