/*
 * Keeps the running log: both log methods write to logcat and append to one shared StringBuilder,
 * clear empties it and getText copies it out. All of them are synchronized on the class, so lines
 * from several threads don't interleave.
 */
package com.zalnodor.balance.core.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The log of the current account update: each line goes to logcat and to a text kept until the
 * next update starts, which the problem report and the report cache read.
 */
public final class Logger {

    private static final String TAG = "Balance";
    private static final StringBuilder text = new StringBuilder();

    public static synchronized void clear() {
        text.setLength(0);
    }

    public static synchronized void log(String message) {
        // String.valueOf keeps logcat from getting a null message; the builder appends "null" in
        // the same case.
        Log.d(TAG, String.valueOf(message));
        text.append(message).append('\n');
    }

    public static synchronized void log(String message, Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace, true));
        // The stack trace is printed into a string so that it goes through log() and lands in the
        // kept text as well.
        log(message + '\n' + trace);
    }

    /**
     * Everything logged since the last clear().
     */
    public static synchronized String getText() {
        return text.toString();
    }
}
