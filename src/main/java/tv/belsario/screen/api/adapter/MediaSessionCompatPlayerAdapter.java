package tv.belsario.screen.api.adapter;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * A MediaPlayerAdapter that is backed by a MediaSessionCompat.
 *
 * App should override getVideoStatus() method. Here's an example:
 *
 * <pre>
 * {@code
 *
 * public class CastMediaSessionCompatPlayerAdapter extends MediaSessionCompatPlayerAdapter {
 *
 *     public CastMediaSessionCompatPlayerAdapter(@NonNull MediaSessionCompat mediaSession) {
 *        super(mediaSession);
 *     }
 *
 *     public VideoStatus getVideoStatus() {
 *         VideoStatus videoStatus = new VideoStatus();
 *
 *         // code to get video status. You can use mMediaSessionCompat.getController() to get MediaControllerCompat
 *         // or use a private field of *RemoteMediaClient* member variable to get video status
 *         return videoStatus;
 *     }
 * }
 * }
 * </pre>
 *
 *
 */
//
//=============================================================================

public class MediaSessionCompatPlayerAdapter extends BelsarioPlayerAdapter {

	private static final String LOG_TAG = "VZBSDK_MediaSessionCompatPlayerAdapter";
	
	/**
	 * Stays null if the session was null, which turns every command into a no-op.
	 */
	private MediaControllerCompat mediaController = null;

	public MediaSessionCompatPlayerAdapter(@NonNull MediaSessionCompat mediaSession) {
		super();

		// Checked despite @NonNull because callers in Java can still pass null.
		if (mediaSession != null) {
			this.mediaController = mediaSession.getController();
		} else {
			Logger.w(LOG_TAG, "MediaSessionCompat is null");
		}
	}
	
	/**
	 * Method to check if transport controls are available
	 */
	private boolean isTransportControlsAvailable() {
		// Checked before every command so a missing controller is logged rather than thrown.
		return (mediaController != null && mediaController.getTransportControls() != null);
	}
	
	@Override
	public void play() {
		Logger.v(LOG_TAG, "Play - transport controls available = " + isTransportControlsAvailable());
		if (isTransportControlsAvailable()) {
			mediaController.getTransportControls().play();
		}
	}

	@Override
	public void pause() {
		Logger.v(LOG_TAG, "Pause - transport controls available = " + isTransportControlsAvailable());
		if (isTransportControlsAvailable()) {
			mediaController.getTransportControls().pause();
		}
	}

	/**
	 * Only the long overload is overridden; seek(int) goes through VZBAdapter, which forwards to
	 * next, and next is always null here.
	 */
	@Override
	public void seek(long aPosition) {
		Logger.v(LOG_TAG, "Seek to " + aPosition + " milliseconds - transport controls available = " + isTransportControlsAvailable());
		if (isTransportControlsAvailable()) {
			mediaController.getTransportControls().seekTo(aPosition);
		}
	}
	
	@Override
	public void stop(int aStatusCode) {
		Logger.v(LOG_TAG, "Stop with status code " + aStatusCode + " - transport controls available = " + isTransportControlsAvailable());
		if (isTransportControlsAvailable()) {
			mediaController.getTransportControls().stop();
		}
	}

	/**
	 * Returns null by design; subclasses must supply status, as the class comment shows.
	 */
	@Override
	public VideoStatus getVideoStatus() {
		Logger.w(LOG_TAG, "App should override this method and send the video status");
		return null;

	}

}
