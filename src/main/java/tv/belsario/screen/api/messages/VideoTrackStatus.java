/*
 * Pairs the currently selected track, which may be null, with the list of available tracks, which
 * starts empty. toString reports the list size and the current track's ID and language, and uses
 * 0, -1 and "none" when the list or track is null, as in "Available=2 Id=-1 Lang=none".
 */
package tv.belsario.screen.api.messages;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoTrackStatus {

    private VideoTrackInfo currentTrack;
    private List<VideoTrackInfo> availableTracks = new ArrayList<>();

    public void setCurrentTrack(VideoTrackInfo currentTrack) {
        this.currentTrack = currentTrack;
    }

    @Nullable
    public VideoTrackInfo getCurrentTrack() { return currentTrack; }

    public void setAvailableTracks(List<VideoTrackInfo> availableTracks) {
        this.availableTracks = availableTracks;
    }

    public List<VideoTrackInfo> getAvailableTracks() { return availableTracks; }

    @Override
    public String toString() {
        return String.format(Locale.US, "Available=%d Id=%d Lang=%s",
                (availableTracks != null ? availableTracks.size() : 0),
                (currentTrack != null ? currentTrack.getId() : -1L),
                (currentTrack != null ? currentTrack.getLanguage() : "none"));
    }
}
