// Stand-in for microlog4android's Appender: a small working replacement written from the app's callers
// (util/VLog and its VFileAppender).
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;

import java.io.IOException;

/**
 * A destination for log messages; the Logger opens it before the first doLog.
 */
public interface Appender {

    void setFormatter(Formatter formatter);

    void open() throws IOException;

    void close() throws IOException;

    void clear();

    void doLog(String clientID, String name, long time, Level level, Object message, Throwable t);

    /**
     * The size of the log, or -1 when it is not known.
     */
    long getLogSize();
}
