package town.lea.sports.jchip;

import android.util.Log;

import java.util.regex.Pattern;

/**
 * Logger utility. Only error-level messages are written to the system log;
 * the other levels are disabled.
 */
public class AppLog {
    /**
     * Info-level logging; disabled, the message is discarded.
     *
     * @param message the message to log.
     */
    public static void info(String message) {
    }

    /**
     * Warning-level logging; disabled, the message is discarded.
     *
     * @param message the message to log.
     */
    public static void warn(String message) {
    }

    /**
     * Logs an error-level message with a formatted tag indicating
     * the caller's location in source code.
     *
     * @param message the message to log.
     */
    public static void error(String message) {
        Log.e(callerTag(), message);
    }

    /**
     * Debug-level logging; disabled, the message is discarded.
     *
     * @param message the message to log.
     */
    public static void debug(String message) {
    }

    /**
     * Log-level logging; disabled, the message is discarded.
     *
     * @param message the message to log.
     */
    public static void log(String message) {
    }

    /**
     * Message-level logging; disabled, the message is discarded.
     *
     * @param message the message to log.
     */
    public static void logMessage(String message) {
    }

    /**
     * Response-level logging; disabled, the message is discarded.
     *
     * @param message the message to log.
     */
    public static void logResponse(String message) {
    }

    /**
     * Verbose-level logging; disabled, the message is discarded.
     *
     * @param message the message to log.
     */
    public static void verbose(String message) {
    }

    /**
     * Returns a formatted tag indicating the caller's location in source code.
     *
     * @return the caller tag
     */
    private static String callerTag() {
        StackTraceElement caller =
                Thread.currentThread().getStackTrace()[4];

        String callerClass = caller.getClassName();
        String[] tokens =
                Pattern.compile("").split(callerClass);

        return tokens[tokens.length - 1] + ""
                + caller.getMethodName() + ""
                + caller.getLineNumber();
    }
}
