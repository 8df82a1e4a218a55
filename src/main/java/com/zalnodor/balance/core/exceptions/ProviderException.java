/*
 * A checked exception whose message is the code and the source joined by a space, or the code
 * alone; the source is kept for getSource, and the cause is passed on.
 */
package com.zalnodor.balance.core.exceptions;

/**
 * A provider that can't be built or prepared: its code tells the step, its source the provider.
 */
public class ProviderException extends Exception {

    private final String source;

    public ProviderException(String code, String source) {
        this(code, source, null);
    }

    public ProviderException(String code, Throwable cause) {
        this(code, null, cause);
    }

    public ProviderException(String code, String source, Throwable cause) {
        // Example: code "load" with source "p1" gives the message "load p1".
        super(source != null ? code + " " + source : code, cause);
        this.source = source;
    }

    /**
     * The provider key (or key and XML file) the failure belongs to; null when not known.
     */
    public String getSource() {
        return source;
    }
}
