package tv.belsario.screen.api.adapter;

import android.app.Activity;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.utils.Logger;

/**
 * Default App Adapter.
 * Should be extended by the app to receive notifications related to
 * app.
 * <p/>
 * Note: Make any changes to the UI in an active activity
 */
public class BelsarioAppAdapter implements IAppAdapter{
    private static final String LOG_TAG = "VZBSDK_AppAdapter";

    // sender active and inactive events
    @Override
    public void onSendersActive() {
        // Default handlers only log; subclasses override the ones they need.
        Logger.i(LOG_TAG, "onSendersActive");
    }
    @Override
    public void onSendersInactive() {
        Logger.i(LOG_TAG, "onSendersInactive");
    }

    // app specific custom events received from the sender
    @Override
    public void onEvent(@NonNull CustomEvent event) {
        Logger.i(LOG_TAG, "Invoked onEvent with event = " + event.toString());
    }

    /***********************************
     * Playback control APIs
     ***********************************/

    /**
     * Handles a start request by forwarding it to both onStart variants.
     * @param activity
     * @param video
     * @param startMs  Starting position for video in ms.
     */
    @Override
    @Deprecated
    public void start(Activity activity, VideoInfo video, int startMs) {

        // Both onStart overloads run, int first and then long, so a subclass that overrides both
        // sees the request twice.
        Logger.i(LOG_TAG, "Received start message = " + video.toString());

        // Kept so subclasses that still override the int overload keep getting start requests.
        onStart(video, startMs);

        // The int start position widens to long without loss, so both overloads receive the same
        // value.
        onStart(video, (long) startMs);
    }

    @Deprecated
    public void onStart(VideoInfo video, int startMs) {
        // This method is now deprecated in favor of the codepath that
        // takes start position as a long. See onStart(VideoInfo, long)

        Logger.i(LOG_TAG, "Invoked onStart with video = " + video.toString());
    }

    /**
     * Start playing the specified video at the specified position
     * @param video
     * @param startMs  starting position in ms
     */
    public void onStart(VideoInfo video, long startMs) {
        // Be sure to check VideoInfo.isLive();
        Logger.i(LOG_TAG, "Invoked onStart with video = " + video.toString() + " and position = " + startMs + " milli seconds");
    }

}
