package tv.belsario.screen.controller;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * Decides which player statuses VideoState keeps for a video.
 */
public class Sanitizers {

    public interface Sanitizer {
        boolean accept(VideoStatus status, boolean adPlaying, boolean casting);
    }

    public static class Factory {
        /**
         * While an ad plays or the video is cast, the player's status does not describe the video,
         * so it is dropped.
         */
        public static Sanitizer create(VideoInfo video) {
            // Neither the video nor the status itself is looked at. Only the two flags decide, so
            // any status passes when neither is set.
            return (status, adPlaying, casting) -> !adPlaying && !casting;
        }
    }
}
