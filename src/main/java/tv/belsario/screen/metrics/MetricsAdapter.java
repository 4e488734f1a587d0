/*
 * Builds a SCREEN_LAUNCHED metrics event from the launch flag, the DIAL parameter and the OS
 * release, and passes it to the shared metrics tracker. If building the JSON throws, the error is
 * logged and no event is sent.
 */
package tv.belsario.screen.metrics;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.metrics.BelsarioMetricsProvider;
import tv.belsario.utils.Logger;

/**
 * The screen SDK's metric events.
 */
public class MetricsAdapter {
    private static final String LOG_TAG = "VZBSDK_MetricsAdapter";

    public static void trackScreenLaunched(boolean launchedFromBelsario, String dialVzbParam) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("LAUNCHED_FROM_BELSARIO", launchedFromBelsario);
            // On Android, JSONObject.put with a null value removes the key instead of failing, so
            // a null dialVzbParam gives an event without DIAL_VZB_PARAM.
            properties.put("DIAL_VZB_PARAM", dialVzbParam);
            properties.put(ScreenMetricsConstants.OS_VERSION_KEY, Build.VERSION.RELEASE);
            BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().track("SCREEN_LAUNCHED", properties);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Could not build the screen launched event", e);
        }
    }
}
