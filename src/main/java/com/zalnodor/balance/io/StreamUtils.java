/*
 * Closes any Closeable while ignoring IOException, and copies a Reader into a Writer through a
 * 4096-char buffer.
 */
package com.zalnodor.balance.io;

import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public final class StreamUtils {

    public static void closeQuietly(@Nullable Closeable closeable){
        if(closeable != null){
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Loops until read returns -1 and sums each chunk, e.g. 10000 chars return 10000. Neither
     * stream is flushed or closed here.
     */
    public static long copy(Reader input, Writer output) throws IOException {
        char[] buffer = new char[4096];
        long count = 0;
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
