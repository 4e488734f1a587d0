/*
 * Parses sign-in details from the "authInfo" object of a JSON message into a user ID, login, full
 * name, access token and refresh token, and exposes each one through a getter. toString prints
 * only the ID, login and full name, so the two tokens stay out of any log built from it.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class SigninEvent {

    private static final String LOG_TAG = "VZBSDK_SigninEvent";

    private String userId = null;

    private String userLogin = null;

    private String userFullName = null;

    private String accessToken = null;

    private String refreshToken = null;

    /****************************************************************************
     * JSON Deserialization
     ****************************************************************************/

    public void fromJSON(JSONObject signinEventJSON) {
        // A null message leaves every field as it was.
        if (signinEventJSON == null) return;

        JSONObject userAuthInfoJSON = signinEventJSON.optJSONObject("authInfo");
        // Without an "authInfo" object nothing is read, and all five fields keep their earlier
        // values, which are null on a fresh instance.
        if (userAuthInfoJSON == null) return;

        try {
            // optString without a fallback returns an empty string for a missing key, so after a
            // parse these getters return empty strings rather than null for absent fields.
            userId = userAuthInfoJSON.optString("userId");
            userLogin = userAuthInfoJSON.optString("userLogin");
            userFullName = userAuthInfoJSON.optString("userFullName");
            accessToken = userAuthInfoJSON.optString("accessToken");
            refreshToken = userAuthInfoJSON.optString("refreshToken");
        } catch (Exception e) {
            // the auth info holds tokens, so its contents are not logged
            Logger.w(LOG_TAG,
                    "Failed to parse userAuthInfo json");
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getUserFullName() {
        return userFullName;
    }

    /**
     * Returns the raw token, so code that logs this event should use toString, which leaves the
     * token out.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Returns a string representation of the message.
     *
     * @return text representation of message.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("SigninEvent [ ");

        b.append("id=");
        b.append(userId);
        b.append(" ");

        b.append("login=");
        b.append(userLogin);
        b.append(" ");

        b.append("fullname=");
        b.append(userFullName);

        b.append("]");

        return b.toString();
    }

}
