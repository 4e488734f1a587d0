/*
 * Holds the state of the video being served and of a pending switch video with its start position.
 * setVideoInfo starts a new status, ad status and sanitizer for the new video. updateVideoStatus
 * then accepts an incoming status only if its ids fit and the sanitizer lets it through, and
 * stores it stamped with the current GUID. resetCurrentVideo and resetSwitchVideo clear the two
 * parts separately, and resetAll clears both. getVideoStatus gives null whenever no video info is
 * set.
 */
package tv.belsario.screen.controller;

import androidx.annotation.Nullable;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * This class encapsulates all variables accessed to serve VideoStatus.
 */
public class VideoState {
    private static final String LOG_TAG = "VideoState";
    private @Nullable VideoInfo videoInfo;
    private @Nullable VideoStatus videoStatus;
    /**
     * Public state that callers set directly. setVideoInfo and resetCurrentVideo set both flags
     * back to false, and the sanitizer reads adPlayingFlag and castingFlag on each status update.
     */
    public AdStatus adStatus = null;
    public boolean videoActive, castingFlag, adPlayingFlag;
    /*
     * Switching Support VideoInfo
     * switchPosition - position at which the switched video starts
     */
    public VideoInfo switchVideoInfo;
    /**
     * Zero whenever no switch is pending, as both reset paths set it.
     */
    public int switchPosition;
    /**
     * Set and cleared together with videoInfo, so updateVideoStatus can use it once it has checked
     * that videoInfo is not null.
     */
    private Sanitizers.Sanitizer sanitizer;

    public VideoState() {}

    /**
     * Both ids must be non-null and non-empty to match, and the comparison is case-sensitive. For
     * example, ("a","a") gives true, ("","") and (null,null) give false, and ("A","a") gives
     * false.
     */
    private boolean idsMatch(String s1, String s2) {
        if (s1 != null && s2 != null && !s1.equalsIgnoreCase("") && !s2.equalsIgnoreCase("")) {
            return s1.equals(s2);
        } else {
            return false;
        }
    }

    /**
     * True only for a non-null, non-empty string.
     */
    private boolean hasId(String s) {
        if (s != null && !s.equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }

    public void resetAll() {
        resetCurrentVideo();
        resetSwitchVideo();
    }

    public void resetCurrentVideo() {
        Logger.v(LOG_TAG, String.format("Resetting current video info"));
        videoInfo         = null;
        videoStatus       = null;
        adStatus          = null;
        videoActive       = false;
        castingFlag       = false;
        adPlayingFlag     = false;
        sanitizer         = null;
    }

    public void resetSwitchVideo() {
        Logger.v(LOG_TAG, String.format("Resetting switch video info"));
        this.switchVideoInfo = null;
        this.switchPosition  = 0;
    }

    public void setVideoInfo(VideoInfo vi) {
        // A null argument leaves the current video and its status untouched.
        if (vi == null)
            return;
        Logger.v(LOG_TAG, String.format("Setting video info to %s", vi.getTitle()));
        videoInfo         = vi;
        // The new status starts out carrying only the video's GUID, so getVideoStatus has
        // something to return before any update arrives.
        videoStatus       = new VideoStatus();
        videoStatus.mGUID = videoInfo.getGUID();
        adStatus          = new AdStatus();
        videoActive       = true;
        castingFlag       = false;
        adPlayingFlag     = false;
        sanitizer         = Sanitizers.Factory.create(videoInfo);
    }

    public @Nullable VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setSwitchVideoInfo(VideoInfo vi, int pos) {
        // vi must not be null, because its title is read for the log.
        Logger.v(LOG_TAG, String.format("Switching video info to %s @ %d", vi.getTitle(), pos));
        switchVideoInfo = vi;
        switchPosition  = pos;
    }

    /**
     * Both arguments are ignored; the switch fields are cleared exactly as resetSwitchVideo does,
     * but without the log line.
     */
    public void clearSwitchVideoInfo(VideoInfo vi, int pos) {
        switchVideoInfo = null;
        switchPosition  = 0;
    }

    /*
     * Video Status
     */

    public void updateVideoStatus(VideoStatus vs) {
        if (vs == null)
            return;
        // A status that arrives before any video is set is dropped.
        if (videoInfo == null) {
            Logger.w(LOG_TAG, "Setting video status when video info is null!");
            return;
        }
        // The id check applies only when the status carries a GUID or a LUID, and the status is
        // rejected only if neither of them matches. For example, with video GUID "g1" and LUID
        // "l1", a status with GUID "g2" and LUID "l1" is accepted. A status with neither id skips
        // this check.
        if ((hasId(vs.mGUID) || hasId(vs.mLUID)) &&
                !idsMatch(videoInfo.getGUID(), vs.mGUID) &&
                !idsMatch(videoInfo.getLUID(), vs.mLUID)) {
            Logger.w(LOG_TAG, "Neither GUIDs nor LUIDs match");
            Logger.w(LOG_TAG, "VideoInfo = " + videoInfo.toString());
            Logger.w(LOG_TAG, "VideoStatus = " + vs.toString());
            return;
        }
        if (!sanitizer.accept(vs, adPlayingFlag, castingFlag)) {
            Logger.w(LOG_TAG, "Dropped per sanitizer");
            return;
        }
        // The GUID is overwritten with the current video's, so a status accepted on its LUID
        // alone, or with no ids at all, still reports this video's GUID.
        videoStatus       = new VideoStatus(vs);
        videoStatus.mGUID = videoInfo.getGUID();
    }

    public VideoStatus getVideoStatus() {
        if (videoInfo != null) {
            return videoStatus;
        } else {
            return null;
        }
    }

    /**
     * Active means a video and a status exist and the status is neither INTERRUPTED nor FINISHED.
     */
    public boolean isPlaybackActive() {
        if (videoInfo != null && videoStatus != null &&
            videoStatus.mPlaybackStatus != PlaybackStatus.INTERRUPTED &&
            videoStatus.mPlaybackStatus != PlaybackStatus.FINISHED) {
            return true;
        } else {
            return false;
        }
    }

}
