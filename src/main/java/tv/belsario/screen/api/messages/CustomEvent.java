/*
 * Holds an app-specific event parsed from a JSON object with a "type" string and a "data" object,
 * plus a SenderInfo attached separately. fromJSON fills the type and data, while the sender must
 * be added with setSenderInfo. toString joins all three for logging.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class CustomEvent {

    private static final String LOG_TAG = "CustomEvent";

    private String mEventType = null;

    private JSONObject mEventData = null;

    private SenderInfo senderInfo = null;

    /****************************************************************************
     * JSON Deserialization
     ****************************************************************************/

    public void fromJSON(JSONObject customEventJSON) {
        // A null input leaves the fields unchanged, which are null unless an earlier call set
        // them.
        if (customEventJSON == null) return;

        try {
            // The null fallback keeps the type null when the key is absent, and optJSONObject
            // likewise gives null when "data" is missing or not an object.
            mEventType = customEventJSON.optString("type", null);
            mEventData = customEventJSON.optJSONObject("data");
        } catch (Exception e) {
            Logger.w(LOG_TAG,
                    "Failed to parse JSONObject=" + customEventJSON.toString());
        }
    }

    public void setSenderInfo(SenderInfo senderInfo) {
        this.senderInfo = senderInfo;
    }

    public SenderInfo getSenderInfo() {
        return senderInfo;
    }

    public String getEventType() {
        return mEventType;
    }

    public JSONObject getEventData() {
        return mEventData;
    }

    /**
     * Returns a string representation of the message.
     *
     * @return text representation of message.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("CustomEvent [ ");

        b.append("type = ");
        b.append(mEventType);
        b.append(" ");

        b.append("data = ");
        b.append(mEventData);
        b.append(" ");

        b.append("sender = ");
        // SenderInfo is appended through its own toString, or as "null" when no sender was set.
        b.append(senderInfo);
        b.append(" ");

        b.append("]");

        return b.toString();
    }

}
