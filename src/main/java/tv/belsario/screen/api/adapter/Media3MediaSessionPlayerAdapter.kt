/*
 * Bridges SDK playback commands to the Media3 Player held by a MediaSession and turns that
 * player's state into VideoStatus reports. The player is read once at construction, and every
 * command or status call does nothing to it when it is null. Each getVideoStatus poll also checks
 * whether an ad is playing against the adEnded flag. This makes onAdStart and onAdCompleted fire
 * once per change, and only as often as status is polled.
 */
package tv.belsario.screen.api.adapter

import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import tv.belsario.screen.api.messages.PlaybackStatus
import tv.belsario.screen.api.messages.VideoStatus
import tv.belsario.utils.Logger

open class Media3MediaSessionPlayerAdapter(mediaSession: MediaSession) : BelsarioPlayerAdapter() {

	private var player: Player? = null
	/**
	 * Starts true, so an ad already playing at the first poll fires onAdStart, and content at the
	 * first poll fires no onAdCompleted.
	 */
	private var adEnded = true
	/**
	 * Set once the player is ready with playWhenReady, so a later ready-but-not-playing state
	 * reads as a user pause rather than loading.
	 */
	private var wasPlaying = false

	companion object {
		private const val TAG = "VZBSDK_Media3MediaSessionPlayerAdapter"
	}

	init {
		player = mediaSession.player
		if (player == null) {
			Logger.w(TAG, "Could not get Player from MediaSession")
		}
	}

	override fun play() {
		Logger.v(TAG, "Play - player available = " + (player != null))
		player?.play()
	}

	override fun pause() {
		Logger.v(TAG, "Pause - player available = " + (player != null))
		player?.pause()
	}

	override fun seek(positionMs: Long) {
		Logger.v(TAG, "Seek to $positionMs milliseconds - player available = " + (player != null))
		player?.seekTo(positionMs)
	}

	override fun skipNext() {
		Logger.v(TAG, "Skip to next item - player available = " + (player != null))
		player?.seekToNextMediaItem()
	}

	override fun skipPrev() {
		Logger.v(TAG, "Skip to prev item - player available = " + (player != null))
		player?.seekToPreviousMediaItem()
	}

	override fun stop(statusCode: Int) {
		Logger.v(TAG, "Stop with status code $statusCode - player available = " + (player != null))
		player?.stop()
	}

	override fun getVideoStatus(): VideoStatus {
		Logger.v(TAG, "get VideoStatus")
		return getDefaultVideoStatus()
	}

	/**
	 * Returns a default implementation of [VideoStatus] from the Player.
	 *
	 * @return [VideoStatus] object describing current playback
	 */
	private fun getDefaultVideoStatus(): VideoStatus {
		val status = VideoStatus()
		player?.let { p ->
			if (p.isPlayingAd) {
				if (adEnded) {
					getAdStatusListener()?.onAdStart("unknown")
					adEnded = false
				}
				// During an ad, duration and position are reported as -1 instead of the player's
				// values.
				status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD
				status.mDuration = -1
				status.mPosition = -1
			} else {
				if (!adEnded) {
					getAdStatusListener()?.onAdCompleted()
					adEnded = true
				}

				// check playback status
				when (p.playbackState) {
					Player.STATE_BUFFERING -> {
						status.mPlaybackStatus = PlaybackStatus.BUFFERING
					}

					Player.STATE_READY -> {
						if (p.playWhenReady) {
							status.mPlaybackStatus = PlaybackStatus.PLAYING
							wasPlaying = true
						} else if (wasPlaying) {
							status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER
						} else {
							status.mPlaybackStatus = PlaybackStatus.LOADING
						}
					}

					Player.STATE_ENDED -> {
						status.mPlaybackStatus = PlaybackStatus.FINISHED
					}
				}
				// Only non-ad polls reach here; STATE_IDLE or any state no branch matches keeps
				// whatever playback status VideoStatus() starts with, but still gets duration and
				// position.
				status.setDurationMs(p.duration)
				status.setPositionMs(p.currentPosition)
			}
		}
		return status
	}

}
