/*
 * Reduces HTML to plain text with two regex passes.
 */
package com.zalnodor.balance.core.util;

public final class HtmlUtils {

    /**
     * The text without HTML tags and comments; entities stay as they are.
     */
    public static String stripTags(String html) {
        // Comments are removed before tags so that a ">" inside a comment doesn't cut it short;
        // (?s) lets a comment span lines.
        return html.replaceAll("(?s)<!--.*?-->", "").replaceAll("<[^>]*>", "");
    }
}
