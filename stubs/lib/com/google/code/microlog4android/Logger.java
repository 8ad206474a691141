// Stand-in for microlog4android's Logger: a small working replacement written from the app's callers
// (util/VLog).
package com.google.code.microlog4android;

import com.google.code.microlog4android.appender.Appender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes each message at or above its level to every appender, opening an appender before its first
 * use. The time handed to the appenders is in milliseconds since the logger was made.
 */
public class Logger {
    private final String mName;
    private final long mStartTime = System.currentTimeMillis();
    private final List<Appender> mAppenders = new ArrayList<Appender>();
    private final List<Appender> mOpened = new ArrayList<Appender>();
    private Level mLevel = Level.DEBUG;
    private String mClientID;

    Logger(String name) {
        mName = name;
    }

    public void setLevel(Level level) {
        mLevel = level;
    }

    public void addAppender(Appender appender) {
        mAppenders.add(appender);
    }

    public void setClientID(String clientID) {
        mClientID = clientID;
    }

    public void trace(Object message) {
        log(Level.TRACE, message, null);
    }

    public void debug(Object message) {
        log(Level.DEBUG, message, null);
    }

    public void info(Object message) {
        log(Level.INFO, message, null);
    }

    public void warn(Object message) {
        log(Level.WARN, message, null);
    }

    public void error(Object message) {
        log(Level.ERROR, message, null);
    }

    public void error(Object message, Throwable t) {
        log(Level.ERROR, message, t);
    }

    public void fatal(Object message) {
        log(Level.FATAL, message, null);
    }

    private void log(Level level, Object message, Throwable t) {
        if (level.compareTo(mLevel) < 0) {
            return;
        }
        long time = System.currentTimeMillis() - mStartTime;
        for (Appender appender : mAppenders) {
            // An appender whose open fails is tried again with the next message.
            if (!mOpened.contains(appender)) {
                try {
                    appender.open();
                    mOpened.add(appender);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            appender.doLog(mClientID, mName, time, level, message, t);
        }
    }
}
