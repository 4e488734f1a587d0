package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;
import tv.belsario.utils.Logger;

// ==========================================================================
/**
 * <em>VZBAdaptor</em> is a decorator class that, by default, blindly passes 
 * playback commands down to the next level adaptor if an adaptor is present. 
 * Ultimately, you should implement your own adaptor to do something useful.
 * 
 * 
 * 
 * <em><strong>In this doc:</strong></em>
 * <ul>
 * <li>{@link #setNext(VZBAdapter)}</li>
 * <li>{@link #getNext()}</li>
 * <li>{@link #getLast()}</li>
 * <li>{@link #stop()}</li>
 * <li>{@link #play()}</li>
 * <li>{@link #pause()}</li>
 * <li>{@link #seek(int)}</li>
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
 * <li>Decorator Pattern</li>
 * <li>Cascading</li>
 * <li>Simple</li>
 * <li>Video Display Information</li>
 * 
 * </pre>
 */
//
//=============================================================================

public class VZBAdapter extends VZBBaseAdapter {

	private static final String LOG_TAG = "VZBSDKPlayerAdapter";

	/**
	 * Head of a singly linked chain; a cycle here would make getLast and every forward recurse
	 * without end.
	 */
	protected VZBAdapter next;
	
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
	public VZBAdapter() {
		next = null;
	}
	
	/**
	 * Constructs an Adapter with the delegate initialized. 
	 * @param aNext Pass down any calls that are not intercepted/remapped by this Adapter.
	 */
	public VZBAdapter(VZBAdapter aNext) {
		next = aNext;
	}

	// ==========================================================================
	// ==========================================================================
	// ==========================================================================
	
	/**
	 * Set Next Adapter
	 * 
	 * @param aNext sets the next adaptor to which playback commands are passed down.
	 */
	public void setNext(VZBAdapter aNext) {
		next = aNext;
	}
	
	/**
	 * Get Next Adapter
	 * 
	 * @return returns the next adaptor to which playback commands are being passed down.
	 */
	public VZBAdapter getNext() {
		return next;
	}
	
	/**
	 * Get Last Adapter
	 * 
	 * @return returns the last adaptor in the chain, the one at the bottom, the one that
	 * will do something useful.
	 */
	public VZBAdapter getLast() {
		// Recurses to the tail, so a chain of n adapters costs n calls; with no next this adapter
		// is the last.
		if (next == null)
			return this;
		else
			return next.getLast();
	}
	
	// ==========================================================================
	//
	//
	// Playback Commands -- NOTE: none of these do anything meaningful except
	// pass down playback commands to the next adaptor. 
	//
	// If there is no next adaptor, nothing happens.
	//
	//
	
	// ==========================================================================
	
	/**
	 * stop
	 *
	 */
	public void stop() {
		// The log line comes after the null check, so the tail adapter logs nothing.
		if (next == null)
			return;
		Logger.v(LOG_TAG, "STOP         | " + this.getClass().getName());
		next.stop();
	}
	
	public void stop(int aStatusCode) {
		if (next == null)
			return;
		Logger.v(LOG_TAG, "STOP(" + aStatusCode + ")         | " + this.getClass().getName());
		next.stop(aStatusCode);
	}
	
	/**
	 * play
	 * 
	 */
	public void play() {
		if (next == null)
			return;
		Logger.v(LOG_TAG, "PLAY         | " + this.getClass().getName());
		next.play();
	}
	
	/**
	 * pause
	 * 
	 */
	public void pause() {
		if (next == null)
			return;
		Logger.v(LOG_TAG, "PAUSE        | " + this.getClass().getName());
		
		next.pause();
	}
	
	/**
	 * seek
	 * 
	 */
	public void seek(int aPosition) {
		if (next == null)
			return;
		// The int seek forwards as int, and the long seek as long, so a subclass must override the
		// variant the caller uses.
		Logger.v(LOG_TAG, "V1 SEEK         | " + this.getClass().getName());
		
		next.seek(aPosition);
	}
	
	/**
	 * seek
	 * 
	 */
	public void seek(long aPosition) {
		if (next == null)
			return;
		Logger.v(LOG_TAG, "SEEK         | " + this.getClass().getName());
		
		next.seek(aPosition);
	}
	
	/**
	 * skipNext
	 * 
	 */
	public void skipNext() {
		if (next == null)
			return;
		Logger.v(LOG_TAG, "SKIP_NEXT    | " + this.getClass().getName());
		
		next.skipNext();
	}
	
	/**
	 * skipPrev
	 * 
	 */
	public void skipPrev() {
		if (next == null)
			return;
		Logger.v(LOG_TAG, "SKIP_PREV    | " + this.getClass().getName());
		
		next.skipPrev();
	}

	/**
	 * getVideoStatus
	 * 
	 */
	public VideoStatus getVideoStatus() {
		
		if (next == null)
		{
			// null means no status source at the end of the chain, not a stopped player.
			return null;
		}
		
		Logger.v(LOG_TAG, "VIDEO_STATUS | " + this.getClass().getName());

		return next.getVideoStatus();	
	}
	
	/**
	 * setVideoStatusListener
	 * 
	 */
	public void setVideoStatusListener(IVideoStatusListener aVideoStatusListener) {
		
		// Only the tail stores the listener, through the base class.
		if (next == null)
		{
			super.setVideoStatusListener(aVideoStatusListener);
			return;
		}
				
		next.setVideoStatusListener(aVideoStatusListener);	
	}
	
	/**
	 * getVideoStatusListener
	 * 
	 */
	public IVideoStatusListener getVideoStatusListener() {
		
		// Reads the listener from the tail, matching where the setter stores it.
		if (next == null)
		{
			return super.getVideoStatusListener();
		}
				
		return next.getVideoStatusListener();	
	}

	/**
	 * getAdStatus
	 *
	 */
	public AdStatus getAdStatus() {

		if (next == null)
		{
			return null;
		}

		Logger.v(LOG_TAG, "AD_STATUS    | " + this.getClass().getName());

		return next.getAdStatus();
	}

	/**
	 * setAdStatusListener
	 *
	 */
	public void setAdStatusListener(IAdStatusListener aAdStatusListener) {

		if (next == null)
		{
			super.setAdStatusListener(aAdStatusListener);
			return;
		}

		next.setAdStatusListener(aAdStatusListener);
	}

	/**
	 * getAdStatusListener
	 *
	 */
	public IAdStatusListener getAdStatusListener() {

		if (next == null)
		{
			return super.getAdStatusListener();
		}

		return next.getAdStatusListener();
	}

	/**
	 * setVolume
	 * 
	 */
	public void setVolume(float aVolume) {
		if (next == null)
			return;
		Logger.v(LOG_TAG, "SET_VOL      | " + this.getClass().getName());
		
		next.setVolume(aVolume);
	}
	
	/**
	 * getVolume
	 * 
	 */
	public float getVolume() {
		// -1 means volume unknown when the chain is empty.
		if (next == null)
			return -1;
		Logger.v(LOG_TAG, "GET_VOL      | " + this.getClass().getName());
		
		return next.getVolume();
	}

	/**
	 * setMute
	 * 
	 */
	public void setMute() {
		if (next == null)
			return;
		Logger.v(LOG_TAG, "SET_MUTE     | " + this.getClass().getName());
		
		next.setMute();
	}
	
	/**
	 * setVolumeStatusListener
	 * 
	 */
	public void setVolumeStatusListener(IVolumeStatusListener aVolumeStatusListener) {
		
		if (next == null)
		{
			super.setVolumeStatusListener(aVolumeStatusListener);
			return;
		}
				
		next.setVolumeStatusListener(aVolumeStatusListener);	
	}
	
	/**
	 * getVolumeStatusListener
	 * 
	 */
	public IVolumeStatusListener getVolumeStatusListener() {
		
		if (next == null)
		{
			return super.getVolumeStatusListener();
		}
				
		return next.getVolumeStatusListener();	
	}
	
	/**
	 * getActiveTrackInfo
	 * 
	 */
	public VideoTrackInfo getActiveTrackInfo() {
		// Track info calls are not forwarded; each adapter must override them itself.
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
	public void ccOn() {
		if (next == null)
			return;
		Logger.v(LOG_TAG, "CC_ON       | " + this.getClass().getName());
		
		next.ccOn();
	}

	/**
	 * ccOff
	 * 
	 */
	public void ccOff() {
		if (next == null)
			return;
		Logger.v(LOG_TAG, "CC_OFF      | " + this.getClass().getName());
		
		next.ccOff();
	}

	/**
	 * Pass down any Custom Events
	 *
	 * @param customEvent
	 */
	public void onEvent(CustomEvent customEvent) {
		// Events reach the tail, but that adapter drops them unless it overrides onEvent.
		if (next == null)
			return;
		Logger.v(LOG_TAG, "EVENT       | " + this.getClass().getName());
		next.onEvent(customEvent);
	}
}
