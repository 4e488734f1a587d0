package tv.belsario.utils;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log at the level that the init chain sets from the
 * logging preference.
 */
public class Logger {

    /**
     * VERBOSE lets every line through, INFO only info, warnings and errors, NONE nothing.
     */
    public enum TYPE {
        VERBOSE,
        INFO,
        NONE
    }

    // Quiet until init applies the preference, as BelsarioOptions defaults to DISABLE.
    private static volatile TYPE logLevel = TYPE.NONE;

    /**
     * The field is volatile, so a level set on one thread reaches loggers on every other thread
     * without locking.
     */
    public static void setLogLevel(TYPE level) {
        logLevel = level;
    }

    /**
     * Gates v and d. Only VERBOSE passes.
     */
    private static boolean verbose() {
        return logLevel == TYPE.VERBOSE;
    }

    /**
     * True for VERBOSE and INFO, so i, w and e print at both levels.
     */
    private static boolean info() {
        return logLevel != TYPE.NONE;
    }

    public static void v(String tag, String msg) {
        if (verbose()) Log.v(tag, msg);
    }

    /**
     * Debug lines count as verbose.
     */
    public static void d(String tag, String msg) {
        if (verbose()) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (info()) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (info()) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (info()) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (info()) Log.e(tag, msg, tr);
    }
}
