/*
 * Wraps a MediaController.MediaPlayerControl, mapping play, pause and seek straight onto it.
 * Duration and position are read only while it is playing; otherwise the status is
 * PAUSED_BY_UNKNOWN. In both cases, any value that is not positive is replaced by the last
 * positive one seen. Its constructor leaves no next adapter, so the stop, skip and volume commands
 * inherited from VZBAdapter do nothing unless setNext is called.
 */
package tv.belsario.screen.api.adapter;

import android.widget.MediaController;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;

// ==========================================================================
/**
 * Belsario adaptor that uses the Android MediaController.MediaPlayerControl interface to retrive playback status
 * 
 *
 */
//
//=============================================================================

public class MediaPlayerControlAdapter extends VZBAdapter {

	protected MediaController.MediaPlayerControl mediaPlayerControl;
	/**
	 * Both stay at -1 until a positive reading is seen; after that they stand in for readings of
	 * zero or below.
	 */
	protected int lastPosition = -1;
	protected int lastDuration = -1;
	
	// ==========================================================================
	//
	//
	// Constructor
	//
	//
	
	// ==========================================================================

	/**
	 * Constructor
	 */
	public MediaPlayerControlAdapter(MediaController.MediaPlayerControl aMediaPlayerControl) {
		// Must be non-null, since every method calls it without a check.
		mediaPlayerControl = aMediaPlayerControl;
	}
	
	@Override
	public void play() {
		mediaPlayerControl.start();
	}
	
	@Override
	public void pause() {
		mediaPlayerControl.pause();
	}
	
	@Override
	public void seek(int aPosition) {
		mediaPlayerControl.seekTo(aPosition);
	}
	
	@Override
	public VideoStatus getVideoStatus() {
		VideoStatus videoStatus = new VideoStatus();
		
		videoStatus.setDuration(-1);
		videoStatus.setPosition(-1);
		if (mediaPlayerControl.isPlaying()) {
			videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
			videoStatus.setDuration(mediaPlayerControl.getDuration());
			videoStatus.setPosition(mediaPlayerControl.getCurrentPosition());
		}
		else {
			videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_UNKNOWN;
		}
		
		// Fall back to the last known values when the current ones are not available
		if (videoStatus.getDuration() > 0)
			lastDuration = videoStatus.getDuration();
		else
			videoStatus.setDuration(lastDuration);

		// A reading of exactly 0 counts as unavailable. For example, after pausing at 45000 ms the
		// status reads -1 and 45000 is returned.
		if (videoStatus.getPosition() > 0)
			lastPosition = videoStatus.getPosition();
		else
			videoStatus.setPosition(lastPosition);
		
		return videoStatus;
	}

}
