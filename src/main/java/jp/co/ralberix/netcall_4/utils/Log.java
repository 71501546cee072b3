/*
 * The level is one process-wide static value, and any caller may change it through setLogLevel.
 */
package jp.co.ralberix.netcall_4.utils;

/**
 * android.util.Log behind a level: errors show from level 1, information from level 3.
 */
public final class Log {
    /**
     * It starts at 1, so errors print and information stays hidden until the level is raised to 3.
     */
    private static int logLevel = 1;

    private Log() {}

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void e(String tag, String msg) {
        if (logLevel >= 1) android.util.Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (logLevel >= 3) android.util.Log.i(tag, msg);
    }
}
