/*
 * Reads a whole file into a string and writes a string over a whole file, both in UTF-8. Each
 * stream is closed in a finally block, even when the read or write throws.
 */
package com.zalnodor.balance.labels;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file text reads and writes in UTF-8.
 */
public final class FileUtils {

    /**
     * The file's text; a missing file reads as empty.
     */
    public static String readText(File file) throws IOException {
        if (!file.exists()) {
            return "";
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // All bytes are collected before decoding, so a multi-byte character split across two
            // 4096-byte reads still decodes intact.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void writeText(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file, so the text replaces the old content rather
        // than being appended to it.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
