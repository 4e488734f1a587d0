/*
 * Exercises four controller pieces under Robolectric: the DIAL launch tracker, the volume
 * controller's twenty-step scale and its mute handling, the sign-in welcome popover in each
 * display mode, and the custom event manager's registration and fallback. Toasts and some event
 * delivery pass through the main looper, so the tests idle it before counting or checking. Each
 * test calls TestTv.resetSdk first.
 */
package tv.belsario.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.screen.api.event.BelsarioEventManager;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.controller.DialLaunchTracker;
import tv.belsario.screen.controller.VolumeController;
import tv.belsario.screen.signin.SignInWelcomePopover;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

@RunWith(RobolectricTestRunner.class)
public class ControllerPartsTest {
    private static final String DIAL_PARAM = "com.amazon.extra.DIAL_PARAM";

    @Before
    public void setUp() {
        TestTv.resetSdk();
    }

    @Test
    public void dialLaunchTrackerReadsTheExtraOnce() {
        DialLaunchTracker tracker = new DialLaunchTracker();
        // Reading the extra marks the launch as coming from Belsario and removes the extra from
        // the intent, so a second call on the same activity finds nothing.
        Activity launched = Robolectric.buildActivity(Activity.class, new Intent().putExtra(DIAL_PARAM, "vzb%3Dx")).get();
        tracker.trackDialLaunch(launched);
        assertTrue(tracker.getLaunchedFromBelsario());
        assertFalse(launched.getIntent().hasExtra(DIAL_PARAM));
        tracker.trackDialLaunch(launched);
        assertFalse(tracker.getLaunchedFromBelsario());

        // Any DIAL extra counts, even one without a vzb value, and a null activity clears the
        // flag.
        tracker.trackDialLaunch(Robolectric.buildActivity(Activity.class, new Intent().putExtra(DIAL_PARAM, "novalue")).get());
        assertTrue(tracker.getLaunchedFromBelsario());
        tracker.trackDialLaunch(null);
        assertFalse(tracker.getLaunchedFromBelsario());
    }

    @Test
    public void volumeControllerScalesToTwentyStepsAndMutesOnChange() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        VolumeController volume = new VolumeController(context);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Seven of fifteen device steps reads as 9 of 20: 7 × 20 / 15 is about 9.3, reported as 9.
        assertEquals(9, volume.getVolume());
        // 10 of 20 is 7.5 of 15, rounded down to where it was
        volume.adjustVolume(1);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Steps past either end are clamped to the stream's range of 0 to 15.
        volume.adjustVolume(30);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.adjustVolume(-50);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // setMuted acts only when its value differs from the last call. Once the stream is unmuted
        // directly, a repeated true does nothing, and only a false followed by true mutes it
        // again.
        volume.setMuted(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
        volume.setMuted(true);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        volume.setMuted(false);
        volume.setMuted(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    /**
     * Delivers a sign-in event with the given name and login, idles the main looper so any posted
     * toast shows, and returns the number of new toasts.
     */
    private static int toastsFor(SignInWelcomePopover popover, String fullName, String login) throws Exception {
        int before = ShadowToast.shownToastCount();
        SigninEvent event = new SigninEvent();
        event.fromJSON(new JSONObject().put("authInfo", new JSONObject().put("userFullName", fullName).put("userLogin", login)));
        popover.onSignInEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.shownToastCount() - before;
    }

    @Test
    public void welcomePopoverShowsPerDisplayMode() throws Exception {
        // Registers the monitor before the activity is built, so that activity's start is counted
        // and the app is in the foreground.
        AppStateMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> tv = Robolectric.buildActivity(Activity.class).setup();

        SignInWelcomePopover always = SignInWelcomePopover.getInstance();
        always.mode = SignInWelcomePopover.DisplayMode.SHOW_ALWAYS;
        assertEquals(1, toastsFor(always, "Ada", "ada"));
        assertEquals(1, toastsFor(always, "Ada", "ada"));
        // With both name and login empty, no toast shows, even in SHOW_ALWAYS.
        assertEquals(0, toastsFor(always, "", ""));

        SignInWelcomePopover.sInstance = null;
        // A fresh instance keeps its default mode, which here greets each new user once.
        SignInWelcomePopover perUser = SignInWelcomePopover.getInstance();
        assertEquals(1, toastsFor(perUser, "", "ada"));
        // With no full name, the greeting uses the login.
        assertEquals("Welcome ada", ShadowToast.getTextOfLatestToast());
        assertEquals(0, toastsFor(perUser, "", "ada"));
        assertEquals(1, toastsFor(perUser, "Bob", "bob"));

        SignInWelcomePopover.sInstance = null;
        SignInWelcomePopover once = SignInWelcomePopover.getInstance();
        once.mode = SignInWelcomePopover.DisplayMode.SHOW_ONCE;
        assertEquals(1, toastsFor(once, "Ada", "ada"));
        // SHOW_ONCE shows one toast for the foreground session, whoever signs in next.
        assertEquals(0, toastsFor(once, "Bob", "bob"));
        // Stopping the only activity sends the app to the background, and restarting it starts a
        // new foreground session.
        tv.pause().stop();
        TestTv.sleep(5);
        tv.restart().resume();
        // back in the foreground, it shows once more
        assertEquals(1, toastsFor(once, "Bob", "bob"));
    }

    @Test
    public void eventManagerKeepsOneRegistrationAndFallsBackToTheAppAdapter() {
        BelsarioEventManager manager = new BelsarioEventManager();
        SyncTest.RecordingApp app = new SyncTest.RecordingApp();
        manager.setAppAdapter(app);
        List<CustomEvent> handled = new ArrayList<>();
        tv.belsario.screen.api.event.BelsarioEventHandler handler = handled::add;
        manager.registerForEvent("score", handler);
        // Registering the same handler twice keeps a single registration, so score is handled only
        // once below.
        manager.registerForEvent("score", handler);

        CustomEvent score = new CustomEvent();
        score.fromJSON(new JSONObject(java.util.Map.of("type", "score")));
        CustomEvent chat = new CustomEvent();
        chat.fromJSON(new JSONObject(java.util.Map.of("type", "chat")));
        manager.dispatchEvent(score);
        manager.dispatchEvent(chat);
        // Idling runs anything that dispatch posted to the main looper before the lists are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(score), handled);
        // An event type with no registered handler goes to the app adapter instead.
        assertEquals(List.of(chat), app.events);

        // an emptied registration lets the name go to the app adapter again
        manager.unregisterForEvent("score", handler);
        manager.dispatchEvent(score);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, handled.size());
        assertEquals(List.of(chat, score), app.events);

        // handlers may unregister themselves as they hear an event
        for (int i = 0; i < 2; i++) {
            manager.registerForEvent("score", new tv.belsario.screen.api.event.BelsarioEventHandler() {
                @Override
                public void onEvent(CustomEvent event) {
                    handled.add(event);
                    manager.unregisterForEvent("score", this);
                }
            });
        }
        manager.dispatchEvent(score);
        // Both one-shot handlers heard the event while unregistering themselves, taking handled
        // from 1 to 3.
        assertEquals(3, handled.size());
    }
}
