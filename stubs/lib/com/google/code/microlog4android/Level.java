// Stand-in for microlog4android's Level: a small working replacement written from the app's callers
// (util/VLog).
package com.google.code.microlog4android;

/**
 * Log levels from least to most severe; toString gives the name.
 */
public enum Level {
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}
