/*
 * A checked exception that keeps just the message it was built with.
 */
package com.zalnodor.balance.core.exceptions;

/**
 * The provider's site did not answer as a working site does.
 */
public class UnavailableException extends Exception {
    public UnavailableException(String message) {
        super(message);
    }
}
