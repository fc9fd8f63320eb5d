// Stand-in for org.mediasoup.droid.Logger of the mediasoup client library: keeps the log level.
package org.mediasoup.droid;

public class Logger {
    public enum LogLevel { LOG_NONE, LOG_ERROR, LOG_WARN, LOG_DEBUG, LOG_TRACE }

    private static LogLevel level = LogLevel.LOG_NONE;

    public static void setLogLevel(LogLevel logLevel) {
        level = logLevel;
    }
}
