// Stand-in for microlog4android's AbstractAppender: a small working replacement written from the app's
// callers (util/VLog and its VFileAppender).
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.format.Formatter;

public abstract class AbstractAppender implements Appender {

    /**
     * Set by subclasses when open succeeds and cleared when they close.
     */
    protected boolean logOpen;

    protected Formatter formatter;

    @Override
    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }
}
