package tv.belsario.screen.api.messages;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an individual video item within a playlist.
 */

public class VideoInfo implements Parcelable {

    /**
     * Every text field starts as an empty string and both JSON fields as empty objects, so getters
     * on a default instance return non-null values.
     */
    private String guid;
    private String luid;
    private String title;
    private String subtitle;
    private String description;
    private boolean live;
    private String imageURL;
    private JSONObject customMetadata;
    private String videoURL;
    private JSONObject customStreamInfo;
    private String protocolType;
    private String drmType;
    private String drmLicenseURL;
    private String drmCustomData;
    private List<VideoTrackInfo> tracks;

    public VideoInfo() {
        guid = "";
        luid = "";
        title = "";
        subtitle = "";
        description = "";
        live = false;
        imageURL = "";
        customMetadata = new JSONObject();
        videoURL = "";
        customStreamInfo = new JSONObject();
        protocolType = "";
        drmType = "";
        drmLicenseURL = "";
        drmCustomData = "";
        tracks = new ArrayList<>();
    }

    public VideoInfo(String guid) {
        this();

        this.guid = guid;
    }

    public VideoInfo(String guid, boolean live) {
        this(guid);

        this.live = live;
    }

    public VideoInfo(String guid, String videoURL, boolean live) {
        this(guid, live);

        this.videoURL = videoURL;
    }

    public VideoInfo(String guid, String title, String videoURL, boolean live) {
        this(guid, live);
        this.title = title;
        this.videoURL = videoURL;
    }

    public VideoInfo(String guid, String title, String subtitle, String imgURL, String videoURL, boolean live) {
        this(guid, live);
        this.title = title;
        this.subtitle = subtitle;
        this.imageURL = imgURL;
        this.videoURL = videoURL;
    }

    public VideoInfo(String guid, String title, String subtitle, String imgURL, String videoURL, boolean live, List<VideoTrackInfo> tracks) {
        this(guid, live);
        this.title = title;
        this.subtitle = subtitle;
        this.imageURL = imgURL;
        this.videoURL = videoURL;
        // The list is stored as passed, not copied, and may be null, which would break parceling.
        this.tracks = tracks;
    }

    private VideoInfo(Parcel in) {
        this();
        // Fields are read back in exactly the order writeToParcel writes them; changing either
        // side alone shifts every later field.
        guid = in.readString();
        luid = in.readString();
        title = in.readString();
        subtitle = in.readString();
        description = in.readString();

        live = in.readByte() != 0;

        imageURL = in.readString();
        try {
            // Metadata travels as JSON text; unparsable text is replaced by an empty object.
            customMetadata = new JSONObject(in.readString());
        } catch (JSONException e) {
            customMetadata = new JSONObject();
        }
        videoURL = in.readString();
        try {
            customStreamInfo = new JSONObject(in.readString());
        } catch (JSONException e) {
            customStreamInfo = new JSONObject();
        }
        protocolType = in.readString();
        drmType = in.readString();
        drmLicenseURL = in.readString();
        drmCustomData = in.readString();
        // Reads into the list already built by the default field values, with the class loader
        // that resolves the tracks.
        in.readList(tracks, VideoTrackInfo.class.getClassLoader());
    }

    /**
     * Shallow copy: both JSON objects and the track list are shared with the original, so changing
     * them through one instance changes the other.
     */
    public VideoInfo copy() {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setGUID(guid);
        videoInfo.setLUID(luid);
        videoInfo.setTitle(title);
        videoInfo.setSubtitle(subtitle);
        videoInfo.setDescription(description);
        videoInfo.setLive(live);
        videoInfo.setImageURL(imageURL);
        videoInfo.setCustomMetadata(customMetadata);
        videoInfo.setVideoURL(videoURL);
        videoInfo.setCustomStreamInfo(customStreamInfo);
        videoInfo.setProtocolType(protocolType);
        videoInfo.setDrmType(drmType);
        videoInfo.setDrmLicenseURL(drmLicenseURL);
        videoInfo.setDrmCustomData(drmCustomData);
        videoInfo.setTracks(tracks);
        return videoInfo;
    }

    /**
     * getGUID() returns global ID to maintain uniqueness
     */
    public String getGUID() {
        return guid;
    }

    /**
     * Sets a global video ID unique to content item.
     */
    public void setGUID(String guid) {
        this.guid = guid;
    }

    /**
     * Sets a local video ID unique to the context of a playlist.
     */
    public void setLUID(String luid) {
        this.luid = luid;
    }

    /**
     * Returns a local video ID unique to the context of a playlist.
     */
    public String getLUID() {
        return  luid;
    }

    /**
     * Returns the title of the video.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of the video.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the subtitle
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Sets the subtitle
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Get video description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set video description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns if the video is a live stream.
     */
    public boolean isLive() {
        return live;
    }

    /**
     * Sets whether or not the video is a live stream.
     */
    public void setLive(boolean live) {
        this.live = live;
    }

    /**
     * URL to an image that represents the video, such as
     * a video thumbnail.
     */
    public String getImageURL() {
        return imageURL;
    }

    /**
     * Sets URL for video image
     */
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Returns any custom metadata in the video
     */
    public JSONObject getCustomMetadata() {
        return customMetadata;
    }

    /**
     * Sets custom metadata for the video
     */
    public void setCustomMetadata(JSONObject customMetadata) {
        this.customMetadata = customMetadata;
    }

    /**
     * Return the URL to the source video file.
     */
    public String getVideoURL() {
        return videoURL;
    }

    /**
     * Sets the URL to the source video file.
     */
    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    /**
     * Returns any custom stream info for the video.
     */
    public JSONObject getCustomStreamInfo() {
        return customStreamInfo;
    }

    /**
     * Sets custom stream info for the video.
     */
    public void setCustomStreamInfo(JSONObject customStreamInfo) {
        this.customStreamInfo = customStreamInfo;
    }

    /**
     * Gets the desired protocol of the video
     */
    public String getProtocolType() {
        return protocolType;
    }

    /**
     * Sets the desired protocol of the video
     */
    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    /**
     * Get the DRM type of the video
     */
    public String getDrmType() {
        return drmType;
    }

    /**
     * Sets the DRM type of the video
     */
    public void setDrmType(String drmType) {
        this.drmType = drmType;
    }

    /**
     * Returns the URL to the DRM license server
     */
    public String getDrmLicenseURL() {
        return drmLicenseURL;
    }

    /**
     * Sets the DRM license server URL
     */
    public void setDrmLicenseURL(String drmLicenseURL) {
        this.drmLicenseURL = drmLicenseURL;
    }

    /**
     * Gets any custom data required for DRM.
     */
    public String getDrmCustomData() {
        return drmCustomData;
    }

    /**
     * Sets the platform specific DRM content
     */
    public void setDrmCustomData(String drmCustomData) {
        this.drmCustomData = drmCustomData;
    }

    /**
     * Sets the video tracks (subtitles, captions, etc)
     */
    public void setTracks(List<VideoTrackInfo> tracks) {
        this.tracks = tracks;
    }

    /**
     * Gets the video tracks
     */
    public List<VideoTrackInfo> getTracks() {
        return tracks;
    }

    /**
     * Check if two objects are equal by comparing the GUID
     */
    @Override
    public boolean equals(Object other) {
        // Equality compares GUID only, and throws NullPointerException if this GUID is null.
        // hashCode below matches it.
        if (other instanceof VideoInfo) {
            VideoInfo otherVideoInfo = (VideoInfo)other;
            return this.guid.equals(otherVideoInfo.getGUID());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(guid);
    }

    /**
     * Get a string representation of the contents of this object
     */
    @NonNull
    @Override
    public String toString() {

        StringBuilder buff = new StringBuilder();

        buff.append("\n\n");
        buff.append("\tGUID             = ");
        buff.append(guid);

        buff.append("\n");
        buff.append("\tLUID            = ");
        buff.append(luid);

        buff.append("\n");
        buff.append("\tTitle            = ");
        buff.append(title);

        buff.append("\n");
        buff.append("\tSubtitle         = ");
        buff.append(subtitle);

        buff.append("\n");
        buff.append("\tDescription      = ");
        // Only the first 20 characters are printed, so a 50-character description shows 20 and a
        // 5-character one shows all 5. Fails on a null description.
        buff.append(description.substring(0, Math.min(20, description.length())));

        buff.append("\n");
        buff.append("\tLive             = ");
        buff.append(live);

        buff.append("\n");
        buff.append("\tImage URL        = ");
        buff.append(imageURL);

        buff.append("\n");
        buff.append("\tCustomMetadata   = ");
        buff.append(customMetadata.toString());

        buff.append("\n");
        buff.append("\tVideo URL        = ");
        buff.append(videoURL);

        buff.append("\n");
        buff.append("\tCustomStreamInfo = ");
        buff.append(customStreamInfo.toString());

        buff.append("\n");
        buff.append("\tProtocol type    = ");
        buff.append(protocolType);

        buff.append("\n");
        buff.append("\tDRM type         = ");
        buff.append(drmType);

        buff.append("\n");
        buff.append("\tDRM License URL  = ");
        buff.append(drmLicenseURL);

        buff.append("\n");
        buff.append("\tDRM custom data  = ");
        buff.append(drmCustomData);

        buff.append("\n");
        buff.append("\tTracks           = ");
        buff.append(tracks);

        return buff.toString();

    }

    public String toShortInlineString() {
        // %-12s pads the URLs to at least 12 characters and never truncates them.
        return String.format("guid=%s title=%s imageUrl=%-12s videoUrl=%-12s",
                guid, title, imageURL, videoURL);
    }

// region Implementation of Parcelable

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by the Parcelable.
     * @see Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write the content of this object to the given Parcel.
     *
     * @param dest  the Parcel to write to
     * @param flags The Parcelable flags
     * @see Parcelable
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(guid);
        dest.writeString(luid);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(description);

        // The boolean is written as a byte, 1 or 0, and read back as nonzero.
        dest.writeByte((byte) (live ? 1 : 0));

        dest.writeString(imageURL);
        // Fails if either JSON field was set to null.
        dest.writeString(customMetadata.toString());
        dest.writeString(videoURL);
        dest.writeString(customStreamInfo.toString());
        dest.writeString(protocolType);
        dest.writeString(drmType);
        dest.writeString(drmLicenseURL);
        dest.writeString(drmCustomData);
        dest.writeList(tracks);
    }

// endregion Implementation of Parcelable
}
