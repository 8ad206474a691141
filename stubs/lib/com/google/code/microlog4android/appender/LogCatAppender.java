// Stand-in for microlog4android's LogCatAppender: a small working replacement written from the app's
// callers (util/VLog).
package com.google.code.microlog4android.appender;

import android.util.Log;

import com.google.code.microlog4android.Level;

/**
 * Writes the formatted line to android.util.Log at the priority matching the level, tagged with the
 * client ID.
 */
public class LogCatAppender extends AbstractAppender {

    @Override
    public void open() {
        logOpen = true;
    }

    @Override
    public void close() {
        logOpen = false;
    }

    @Override
    public void clear() {
        // logcat cannot be cleared from the app.
    }

    @Override
    public void doLog(String clientID, String name, long time, Level level, Object message, Throwable t) {
        if (formatter != null) {
            Log.println(priority(level), clientID, formatter.format(clientID, name, time, level, message, t));
        }
    }

    @Override
    public long getLogSize() {
        return -1;
    }

    private static int priority(Level level) {
        switch (level) {
            case TRACE:
                return Log.VERBOSE;
            case DEBUG:
                return Log.DEBUG;
            case INFO:
                return Log.INFO;
            case WARN:
                return Log.WARN;
            case ERROR:
                return Log.ERROR;
            default:
                return Log.ASSERT;
        }
    }
}
