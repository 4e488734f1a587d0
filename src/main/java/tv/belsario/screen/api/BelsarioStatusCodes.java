/*
 * Maps stop status codes to and from their debug strings: 101 is stop_by_user and 102 is
 * stop_implicit. Any other input falls back to -1 or "UNKNOWN".
 */
package tv.belsario.screen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsarioStatusCodes {
    /**
     * Marks int parameters that hold one of these codes; with source retention it has no effect at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatusCode {
    }

    public static final int USER_INVOKED_STOP = 101;

    public static final int SWITCHING_VIDEO = 102;

    public static final int UNKNOWN = -1;

    public static int fromString(String debugString) {
        //Default return value
        int returnValue = UNKNOWN;

        // A switch on a null String throws NullPointerException. Unmatched strings keep UNKNOWN,
        // e.g. "stop" gives -1.
        switch (debugString) {
            case "stop_by_user":
                returnValue = USER_INVOKED_STOP;
                break;
            case "stop_implicit":
                returnValue = SWITCHING_VIDEO;
                break;
        }
        return returnValue;
    }

    public static String debugString(@StatusCode int statusCode) {
        //Default return value
        String debugString = "UNKNOWN";

        // Unmatched codes, UNKNOWN included, give "UNKNOWN". So fromString(debugString(-1))
        // returns -1 again.
        switch (statusCode) {
            case USER_INVOKED_STOP:
                debugString = "stop_by_user";
                break;
            case SWITCHING_VIDEO:
                debugString = "stop_implicit";
                break;
        }
        return debugString;
    }
}
