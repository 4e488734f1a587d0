package tv.belsario.screen.api.adapter;

// ==========================================================================
/**
 * For advanced usage please see documentation description on VZBReceiverFactory
 * 
 *
 */
//
//=============================================================================

public interface IVideoStatusListener {

    /**
     * These callbacks report player state changes; the adapter does not pull them through
     * getVideoStatus.
     */
    public void onLoadEvent();
    public void onBufferingEvent();
    public void onPausedEvent();
    public void onFinishedEvent();
    /**
     * A failure report, distinct from onFinishedEvent, which marks normal completion.
     */
    public void onFailedEvent();
}
