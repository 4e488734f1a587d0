/*
 * Lists the playback states a VideoStatus can report, and a new VideoStatus starts as UNKNOWN.
 */
package tv.belsario.screen.api.messages;

/**
* Playback status code details.
*/
public enum PlaybackStatus {
    LOADING,
    PLAYING,
    PAUSED_BY_UNKNOWN,
    PAUSED_BY_AD,
    PAUSED_BY_USER,
    BUFFERING,
    FAILED,
    INTERRUPTED,
    FINISHED,
    UNKNOWN,
    ZOMBIED
}
