package tv.belsario.screen.api.messages;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A video track, useful for displaying captions, subtitles
 * and similar content.
 */
public class VideoTrackInfo {

    /**
     * The predefined types for a track.
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * Type 0 is the default, so an unset type reads as unknown.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VIDEO = 3;

    /**
     * Predefined text track subtypes.
     */
    public static final int SUBTYPE_UNKNOWN = -1;
    /**
     * An unset subtype is 0, which means none, not the -1 that means unknown.
     */
    public static final int SUBTYPE_NONE = 0;
    public static final int SUBTYPE_SUBTITLES = 1;
    public static final int SUBTYPE_CAPTIONS = 2;
    public static final int SUBTYPE_DESCRIPTIONS = 3;
    public static final int SUBTYPE_CHAPTERS = 4;
    public static final int SUBTYPE_METADATA = 5;

    private long id;
    private int type;
    private int subtype;

    private String contentId;
    private String contentType;
    private String name;
    private String language;
    private JSONObject customData;

    /**
     * Fields other than customData start as 0 or null; the Builder sets id and type, and the rest
     * stay unset unless given.
     */
    public VideoTrackInfo() {
        customData = new JSONObject();
    }
    private void setId(long id) {
        this.id = id;
    }
    private void setContentId(String contentId) {
        this.contentId = contentId;
    }
    private void setContentType(String contentType) {
        this.contentType = contentType;
    }
    private void setLanguage(String language) {
        this.language = language;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setType(int type) {
        this.type = type;
    }

    private void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    private void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public long getId() { return id; }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() { return name; }

    public int getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    /**
     * A builder for {@link VideoTrackInfo}.
     */
    public static class Builder {

        /**
         * build hands out this same instance, so calling a setter after build also changes the
         * track already returned.
         */
        private final VideoTrackInfo track;

        /**
         * Creates an instance of the {@link Builder}.
         *
         * @param id the id for the new track.
         * @param type the type of the new track.
         */
        public Builder(long id, int type) {
            track = new VideoTrackInfo();
            track.setId(id);
            track.setType(type);
        }

        /**
         * Sets the track's content id.
         *
         * @param contentId the track's content ID.
         */
        public Builder setContentId(String contentId) {
            track.setContentId(contentId);
            return this;
        }

        /**
         * Sets the track's content type.
         *
         * @param contentType the track's content type.
         */
        public Builder setContentType(String contentType) {
            track.setContentType(contentType);
            return this;
        }

        /**
         * Sets the track's custom data.
         */
        public Builder setCustomData(JSONObject customData) {
            track.setCustomData(customData);
            return this;
        }

        /**
         * Sets the track's language.
         */
        public Builder setLanguage(String language) {
            track.setLanguage(language);
            return this;
        }

        /**
         * Sets the track's language.
         */
        public Builder setLanguage(Locale language) {
            // Only the language code is kept; country and variant are dropped.
            track.setLanguage(language.getLanguage());
            return this;
        }

        /**
         * Sets the track's name.
         */
        public Builder setName(String name) {
            track.setName(name);
            return this;
        }

        /**
         * Sets the track's subtype.
         *
         * @param subtype the new subtype.
         */
        public Builder setSubtype(int subtype) {
            track.setSubtype(subtype);
            return this;
        }

        /**
         * Returns the {@link VideoTrackInfo} instance holding the {@link Builder} values.
         */
        public VideoTrackInfo build() {
            return track;
        }
    }
}
