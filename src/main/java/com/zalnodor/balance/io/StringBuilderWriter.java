/*
 * Keeps every char written in memory and returns the accumulated text from toString, so a Reader
 * copied in with StreamUtils.copy becomes one String.
 */
package com.zalnodor.balance.io;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.io.Writer;

// Writer that collects everything written into a StringBuilder
public final class StringBuilderWriter extends Writer implements Serializable {

    private final StringBuilder buffer = new StringBuilder();

    @Override
    public Writer append(char value) {
        buffer.append(value);
        return this;
    }

    @Override
    public Writer append(CharSequence value) {
        buffer.append(value);
        return this;
    }

    @Override
    public Writer append(CharSequence value, int start, int end) {
        buffer.append(value, start, end);
        return this;
    }

    /**
     * There is nothing to release or flush, so close and flush do nothing, and writes after close
     * still append.
     */
    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void write(@NonNull String str) {
        // Null strings and arrays are skipped despite the NonNull annotation, so they are never
        // passed to the StringBuilder.
        if (str != null) {
            buffer.append(str);
        }
    }

    /**
     * Writer's inherited overloads such as write(int) and write(String, int, int) pass through
     * this method.
     */
    @Override
    public void write(@NonNull char[] cbuf, int off, int len) {
        if (cbuf != null) {
            buffer.append(cbuf, off, len);
        }
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
