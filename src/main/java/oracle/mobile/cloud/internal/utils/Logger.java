/*
 * Adds the caller's stack trace to a message and writes it at debug level under the fixed tag
 * "SyncClient", through the logger in the concrete package.
 */
package oracle.mobile.cloud.internal.utils;

public class Logger
{
    /**
     * Application Log Tag
     */
    private static String mAppLogTag;

    static {
        mAppLogTag = "SyncClient";
    }

    /**
     * Logs the message plus stack trace.
     */
    public static void logWithStack(String message)
    {
        try {
            Exception e = new Exception(message);
            StackTraceElement[] traces = e.getStackTrace();
            if (traces.length > 1) {
                // Starting at 1 skips frame 0, which is logWithStack itself, so the trace begins
                // at its caller.
                for (int i=1; i<traces.length; i++) {
                    message = message + "\n" + traces[i].toString();
                }
            }
            oracle.mobile.cloud.internal.concrete.Logger.debug(mAppLogTag, message);
        }
        catch (Exception lge)
        {
            // If building the trace fails, that error's text is logged first, then the message as
            // it stands.
            oracle.mobile.cloud.internal.concrete.Logger.debug(mAppLogTag, lge.getLocalizedMessage());
            oracle.mobile.cloud.internal.concrete.Logger.debug(mAppLogTag, message);
        }
    }

}
