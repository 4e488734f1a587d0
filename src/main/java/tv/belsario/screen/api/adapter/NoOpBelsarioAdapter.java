/*
 * Supplies a VZBAdapter whose playback, volume and caption commands do nothing and whose status
 * getters return null or -1. The listener setters and getters still store and return listeners in
 * the inherited fields mVideoStatusListener, mAdStatusListener and mVolumeStatusListener. Callers
 * can register listeners and issue commands without a real player, but this class never reports
 * any status to those listeners.
 */
package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;

public class NoOpBelsarioAdapter extends VZBAdapter {

    // ----------------------------------------------------------------
    // region Private constants

    private static final String LOG_TAG = "NoOpBelsarioAdapter";

    // endregion Private constants
    // ----------------------------------------------------------------

    /***********************************
     * Playback control APIs
     ***********************************/

    @Override
    public void stop() {

    }

    @Override
    public void stop(int statusCode) {

    }

    @Override
    public void play() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void seek(int seekPositionMs) {

    }

    @Override
    public void seek(long seekPositionMs) {

    }

    @Override
    public void skipNext() {

    }

    @Override
    public void skipPrev() {

    }

    /***********************************
     * Video status notifications
     ***********************************/

    @Override
    public VideoStatus getVideoStatus() {
        // No video status exists here, so callers must handle a null return.
        return null;
    }

    @Override
    public void setVideoStatusListener(IVideoStatusListener mVideoStatusListener) {
        // Stores the listener in the field inherited from VZBAdapter, and passing null clears it.
        this.mVideoStatusListener = mVideoStatusListener;
    }

    @Override
    public IVideoStatusListener getVideoStatusListener() {
        return   mVideoStatusListener;
    }


    /***********************************
     * Ad status notifications
     ***********************************/

    @Override
    public AdStatus getAdStatus() {
        // Returns null like getVideoStatus, since no ad is tracked.
        return null;
    }

    @Override
    public void setAdStatusListener(IAdStatusListener mStatusListener) {
        this.mAdStatusListener = mStatusListener;
    }

    @Override
    public IAdStatusListener getAdStatusListener() {
        return mAdStatusListener;
    }


    /***********************************
     * Volume control and status notifications
     ***********************************/

    @Override
    public void setVolume(float volume) {

    }

    @Override
    public float getVolume() {
        // -1 stands for no known volume, so callers should not treat it as a level.
        return -1;
    }

    @Override
    public void setMute() {

    }

    @Override
    public void setVolumeStatusListener(IVolumeStatusListener mVolumeStatusListener) {
        this.mVolumeStatusListener = mVolumeStatusListener;
    }

    @Override
    public IVolumeStatusListener getVolumeStatusListener() {
        return mVolumeStatusListener;
    }


    /***********************************
     * CC control and status notifications
     ***********************************/

    @Override
    public VideoTrackInfo getActiveTrackInfo() {
        // No track is ever active, so this returns null even after setActiveTrackInfo, which
        // discards its argument.
        return null;
    }

    @Override
    public void setActiveTrackInfo(VideoTrackInfo activeTrackInfo) {

    }

    @Override
    public void onSelectActiveTrackInfo(VideoTrackInfo associatedInfo) {

    }

    @Override
    public void ccOn() {

    }

    @Override
    public void ccOff() {

    }

    /**
     * Custom events from senders are dropped without logging.
     */
    @Override
    public void onEvent(CustomEvent event) {
    }

}
