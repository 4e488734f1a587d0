/*
 * Sends playback commands to a MediaControllerCompat's transport controls and reads status back
 * from its playback state and metadata. Each command resolves the controller again through
 * getMediaController. That method prefers a controller passed to setMediaController and otherwise
 * asks the adapter's activity for its controller. When neither exists, the command does nothing.
 * getVideoStatus starts from UNKNOWN with duration -1 and maps the session state. While playing,
 * it moves the position forward to the present. It takes the duration from the state extras first
 * and from the metadata only when the extras give none.
 */
package tv.belsario.screen.api.adapter;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * A MediaPlayerAdapter that is backed by a MediaControllerCompat.
 *
 * If present, in your receiver activity you can use the following:
 *
 * <pre>
 * {@code
 *
 * &#064;Override
 * protected void onStart() {
 *     super.onStart();
 *
 *     // The following 2 lines of code are only needed if you are using
 *     // Android's MediaSessionCompat.
 *     MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this); // get media controller for this activity
 *     mediaPlayerAdapter.setMediaController(mediaController);
 * }
 *
 *
 * }
 * </pre>
 *
 *
 */
//
//=============================================================================

public class MediaControllerPlayerAdapter extends BelsarioPlayerAdapter {

	private static final String LOG_TAG = "VZBSDK_MediaControllerPlayerAdapter";
	
	/**
	 * An explicitly set controller; null means each call falls back to the activity's controller,
	 * so passing null to setMediaController restores that fallback.
	 */
	private MediaControllerCompat mediaController;

    /**
     * Constructor
     */
    public MediaControllerPlayerAdapter() {
		super();

    }

    /**
     * Set the media controller.
     * You can use this when you want to override the default
     * {@link MediaControllerCompat} that get media controller for this activity
     * @param mediaController
     */
    public void setMediaController(MediaControllerCompat mediaController) {
        this.mediaController = mediaController;
    }

    /**
     * Get media controller for this activity.
     *
     * @return a media controller for this activity.
     */
    protected MediaControllerCompat getMediaController() {
        // A set controller wins, so the activity is not consulted at all once one is given.
        if (mediaController != null) {
            return mediaController;
        }
        // With no activity either, the warning is logged and null is returned, which every command
        // and getVideoStatus treat as a no-op.
        if (getActivity() != null) {
            return MediaControllerCompat.getMediaController(getActivity());
        }
        Logger.w(LOG_TAG, "MediaControllerCompat is null!");
        return null;
    }

	@Override
	public void play() {
		// Logs under the same tag VZBAdapter uses for its pass-down logs rather than LOG_TAG, so
		// these commands appear alongside the chain's entries.
		Logger.v("VZBSDKPlayerAdapter", "PLAY         | " + this.getClass().getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
			mediaController.getTransportControls().play();
		}
	}

	@Override
	public void pause() {
		Logger.v("VZBSDKPlayerAdapter", "PAUSE        | " + this.getClass().getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
			mediaController.getTransportControls().pause();
		}
	}

	@Override
	public void seek(int aPosition) {
		Logger.v("VZBSDKPlayerAdapter", "SEEK         | " + this.getClass().getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
			// seekTo takes a long, so the int position widens without change.
			mediaController.getTransportControls().seekTo(aPosition);
		}
	}

	@Override
	public void skipNext() {
		Logger.v("VZBSDKPlayerAdapter", "SKIPNEXT     | " + this.getClass().getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
			mediaController.getTransportControls().skipToNext();
		}
	}

	@Override
	public void skipPrev() {
		Logger.v("VZBSDKPlayerAdapter", "SKIPPREV     | " + this.getClass().getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
			mediaController.getTransportControls().skipToPrevious();
		}
	}

	@Override
	public void stop(int aStatusCode) {
		Logger.v("VZBSDKPlayerAdapter", "STOP         | " + this.getClass().getName());
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
			mediaController.getTransportControls().stop();
		}
	}

	@Override
	public VideoStatus getVideoStatus() {
		Logger.v("VZBSDKPlayerAdapter", "VIDEO_STATUS | " + this.getClass().getName());
		// Defaults when there is no controller or playback state: UNKNOWN status and duration -1;
		// the position is set only when a playback state exists.
		VideoStatus videoStatus = new VideoStatus();
		videoStatus.mPlaybackStatus = PlaybackStatus.UNKNOWN;
		videoStatus.setDuration(-1);
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
			PlaybackStateCompat playbackState = mediaController.getPlaybackState();
			if (playbackState != null) {
				// Session states other than these six, such as connecting or skipping, leave the
				// status at UNKNOWN.
				if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING){
					videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
				} else if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED){
					videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
				} else if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING){
					videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
				} else if (playbackState.getState() == PlaybackStateCompat.STATE_ERROR){
					videoStatus.mPlaybackStatus = PlaybackStatus.FAILED;
				} else if (playbackState.getState() == PlaybackStateCompat.STATE_STOPPED) {
					// A stopped session is reported as INTERRUPTED, not as finished.
					videoStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
				} else if (playbackState.getState() == PlaybackStateCompat.STATE_NONE) {
					videoStatus.mPlaybackStatus = PlaybackStatus.UNKNOWN;
				}

				// A playing position moves on from its last update by the time since, at the
				// playback speed. The cast truncates positions past Integer.MAX_VALUE ms, about
				// 24.8 days.
				long position = playbackState.getPosition();
				if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
					// Example: position 10000 ms, last updated 2000 ms ago at speed 1.0, gives
					// 12000; at speed 2.0 it gives 14000.
					position += (long) ((SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime())
							* playbackState.getPlaybackSpeed());
				}
				videoStatus.setPosition((int) position);


				Bundle extras = playbackState.getExtras();
				if (extras != null) {
					// getLong returns 0 for a missing key, so the test for a value above 0 also
					// covers the key's absence.
					long duration = extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
					if (duration > 0) {
						videoStatus.setDuration((int) duration);
						Logger.v(LOG_TAG, "Duration in PlaybackState = " + duration);
					}
				}

			}

            MediaMetadataCompat metadata = mediaController.getMetadata();
			if (metadata != null) {
                // Both ids come from the one media id and are set only when the key is present;
                // otherwise they keep VideoStatus's defaults.
                if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)){
                    videoStatus.mGUID = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                    videoStatus.mLUID = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                }
                // Metadata duration is only a fallback. For example, an extras duration of 0 and a
                // metadata duration of 90000 yields 90000, while an extras duration of 60000 keeps
                // 60000.
                if (videoStatus.getDuration() <= 0 && metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) {
					long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
					if (duration > 0) {
						videoStatus.setDuration((int) duration);
						Logger.v(LOG_TAG, "Duration in MediaMetadata = " + duration);
					}
				}

			}
		
		}

		// Never null: a status object is returned even when no controller could be found.
		return videoStatus;
	}
	
	

}
