// Stand-in for microlog4android's Formatter: a small working replacement written from the app's callers
// (util/VLog's formatters).
package com.google.code.microlog4android.format;

import com.google.code.microlog4android.Level;

/**
 * Turns one log message into the line an appender writes.
 */
public interface Formatter {

    String format(String clientID, String name, long time, Level level, Object message, Throwable t);

    void setProperty(String key, String value);

    String[] getPropertyNames();
}
