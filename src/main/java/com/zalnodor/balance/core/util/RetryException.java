/*
 * Wraps the cause of a failure that ReportDirs.download raises when a request fails before any
 * answer arrives.
 */
package com.zalnodor.balance.core.util;

/**
 * A failure worth one more attempt, such as a network error.
 */
public class RetryException extends Exception {
    public RetryException(Throwable cause) {
        super(cause);
    }
}
