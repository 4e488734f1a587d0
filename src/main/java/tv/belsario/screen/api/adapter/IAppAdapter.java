package tv.belsario.screen.api.adapter;

import android.app.Activity;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;

// ==========================================================================
/**
 * We recommend implementing this interface if the receiver activity is in charge of starting playback.
 * 
 * By default playing a video triggers an auto-launch event listener in the receiver activity.
 * 
 * @see tv.belsario.screen.api.messages.VideoInfo
 * 
 * <pre>
 * @BelsarioVideoLaunchHandler
 * public void onPlayVideo(VideoInfo videoInfo, int startPosition) { 
 *     // Your code here to start playing the video
 * }
 * </pre>
 * 
 * 
 *
 */
//
//=============================================================================

public interface IAppAdapter {

	/**
	 * Callback invoked when the first sender joins the session
	 */
	public void onSendersActive();

	/**
	 * Callback invoked when all the senders leave the session
	 */
	public void onSendersInactive();

	/**
	 * Callback invoked when a sender requests to start a video with given videoInfo at a certain position.
	 * This is a signal for the app to perform any actions required
	 * to play the requested video at the given position
	 * @param context
	 * @param videoInfo
	 * @param position
	 */
	public void start(Activity context, VideoInfo videoInfo, int position);

	/**
	 * Callback invoked when a custom event gets sent by the sender. Handle your custom events here.
	 *
	 * @param customEvent
	 */
	public void onEvent(@NonNull CustomEvent customEvent);
}
