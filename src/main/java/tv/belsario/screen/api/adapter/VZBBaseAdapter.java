package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;

// ==========================================================================
/**
 * <em>VZBBaseAdaptor</em> is class maintained for backwards compatibility. Use {@link VZBAdapter} instead. 
 * 
 * <em><strong>In this doc:</strong></em>
 * <ul>
 * <li>{@link #stop()}</li>
 * <li>{@link #play()}</li>
 * <li>{@link #pause()}</li>
 * <li>{@link #seek(int)}</li>
 * <li>{@link #seek(long)}</li>
 * <li>{@link #skipNext()}</li>
 * <li>{@link #skipPrev()}</li>
 * <li>{@link #getActiveTrackInfo()}</li>
 * <li>{@link #setActiveTrackInfo(VideoTrackInfo)}</li>
 * <li>{@link #onSelectActiveTrackInfo(VideoTrackInfo)}</li>
 * <li>{@link #getVideoStatus()}</li>
 * <li>{@link #setVideoStatusListener(IVideoStatusListener)}</li>
 * <li>{@link #getVideoStatusListener()}</li>
 * <li>{@link #getAdStatus()}</li>
 * <li>{@link #setAdStatusListener(IAdStatusListener)}</li>
 * <li>{@link #getAdStatusListener()}</li>
 * <li>{@link #setVolume(float)}</li> 
 * <li>{@link #getVolume()}</li>
 * <li>{@link #setMute()}</li>
 * <li>{@link #setVolumeStatusListener(IVolumeStatusListener)}</li>
 * <li>{@link #getVolumeStatusListener()}</li>
 * <li>{@link #ccOn()}</li>
 * <li>{@link #ccOff()}</li> 
 * <p>
 * <em><strong>Search for You:</strong></em>
 *
 * <pre>
 * 
 * <li>previous</li>
 * <li>back</li>
 * <li>legacy</li>
 * <li>Deprecated</li>
 * <li>VZBBaseReceiverActivity</li>
 * 
 * </pre>
 * 
 */
//
//=============================================================================

public class VZBBaseAdapter {

	private static final String LOG_TAG = "VZBBaseAdapter";
	/**
	 * Public fields, so callers may bypass the setters; VZBAdapter forwards the setters down the
	 * chain, and only its tail writes these on itself.
	 */
	public IVideoStatusListener mVideoStatusListener;
	public IAdStatusListener mAdStatusListener;
	public IVolumeStatusListener mVolumeStatusListener;

	/**
	 * stop
	 *
	 */
    @Deprecated
	public void stop() {
	}
	
	public void stop(int aStatusCode) {
	}
	
	/**
	 * play
	 * 
	 */
	public void play() {
	}
	
	/**
	 * pause
	 * 
	 */
	public void pause() {
	}
	
	/**
	 * seek
	 * 
	 */
    @Deprecated
	public void seek(int aPosition) {
	}
	
	/**
	 * seek
	 * 
	 */
	public void seek(long aPosition) {
	}
	
	/**
	 * skipNext
	 * 
	 */
	public void skipNext() {
	}
	
	/**
	 * skipPrev
	 * 
	 */
	public void skipPrev() {
	}

	/**
	 * getVideoStatus
	 * 
	 */
	public VideoStatus getVideoStatus() {
		// Base default of null; VZBAdapter returns the tail's value instead.
		return null;
	}
	
	/**
	 * setVideoStatusListener
	 * 
	 */
	public void setVideoStatusListener(IVideoStatusListener aVideoStatusListener) {
		mVideoStatusListener = aVideoStatusListener;
	}
	
	/**
	 * getVideoStatusListener
	 * 
	 */
	public IVideoStatusListener getVideoStatusListener() {
		return mVideoStatusListener;
	}

	/**
	 * getAdStatus
	 *
	 */
	public AdStatus getAdStatus() {
		return null;
	}

	/**
	 * setAdStatusListener
	 *
	 */
	public void setAdStatusListener(IAdStatusListener aAdStatusListener) {
		mAdStatusListener = aAdStatusListener;
	}

	/**
	 * getAdStatusListener
	 *
	 */
	public IAdStatusListener getAdStatusListener() {
		return mAdStatusListener;
	}


	/**
	 * setVolume
	 * 
	 */
	public void setVolume(float aVolume) {
	}
	
	/**
	 * getVolume
	 * 
	 */
	public float getVolume() {
		// -1 is the shared "volume unknown" value, also used by VZBAdapter.
		return -1;
	}
	
	/**
	 * setMute
	 * 
	 */
	public void setMute() {
	}
	
	/**
	 * setVolumeStatusListener
	 * 
	 */
	public void setVolumeStatusListener(IVolumeStatusListener aVolumeStatusListener) {
		mVolumeStatusListener = aVolumeStatusListener;
	}
	
	/**
	 * getVolumeStatusListener
	 * 
	 */
	public IVolumeStatusListener getVolumeStatusListener() {
		return mVolumeStatusListener;
	}
	
	/**
	 * getActiveTrackInfo
	 * 
	 */
	public VideoTrackInfo getActiveTrackInfo() {
		
		return null;
	}
	
	/**
	 * setActiveTrackInfo
	 * 
	 */
	public void setActiveTrackInfo(VideoTrackInfo aActiveTrackInfo) {
	}
	
	/**
	 * onSelectActiveTrackInfo
	 * 
	 */
	public void onSelectActiveTrackInfo(VideoTrackInfo aActiveTrackInfo) {
		
	}

	/**
	 * ccOn
	 * 
	 */
    @Deprecated
	public void ccOn() {
	}

	/**
	 * ccOff
	 * 
	 */
    @Deprecated
	public void ccOff() {
	}

	/**
	 * Send custom event to receiver
	 *
	 * @param customEvent
	 */
	public void onEvent(CustomEvent customEvent) {

	}
}
