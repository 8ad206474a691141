// Stand-in for microlog4android's LoggerFactory: a small working replacement written from the app's
// callers (util/VLog).
package com.google.code.microlog4android;

public class LoggerFactory {

    public static Logger getLogger() {
        return new Logger("root");
    }
}
