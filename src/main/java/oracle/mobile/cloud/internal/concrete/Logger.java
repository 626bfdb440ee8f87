/*
 * Sends the library's tagged messages to one java.util.logging logger, each written as the tag, a
 * colon and the message. Callers check isLoggable with a level number before building a message.
 */
package oracle.mobile.cloud.internal.concrete;

import java.util.logging.Level;

/**
 * The library's log, over java.util.logging (logger "oracle.mobile.cloud"). Levels: 0 debug,
 * 1 info, 2 error, 3 warn.
 */
public final class Logger {
    private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("oracle.mobile.cloud");
    /**
     * Indexed by the library's level number, so isLoggable(2) asks about SEVERE and isLoggable(3)
     * asks about WARNING.
     */
    private static final Level[] LEVELS = { Level.FINE, Level.INFO, Level.SEVERE, Level.WARNING };

    private Logger() {
    }

    public static boolean isLoggable(int level) {
        // Numbers outside 0 to 3 give false before the array is read, so isLoggable(4) returns
        // false rather than throwing.
        return level >= 0 && level < LEVELS.length && log.isLoggable(LEVELS[level]);
    }

    public static void debug(String tag, String message) {
        log.log(Level.FINE, tag + ": " + message);
    }

    public static void info(String tag, String message) {
        log.log(Level.INFO, tag + ": " + message);
    }

    public static void warn(String tag, String message) {
        log.log(Level.WARNING, tag + ": " + message);
    }

    public static void error(String tag, String message) {
        log.log(Level.SEVERE, tag + ": " + message);
    }

    public static void error(String tag, String message, Throwable t) {
        log.log(Level.SEVERE, tag + ": " + message, t);
    }
}
