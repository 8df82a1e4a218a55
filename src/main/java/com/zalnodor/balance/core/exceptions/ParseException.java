/*
 * A checked exception holding only a message; it defines no fields of its own.
 */
package com.zalnodor.balance.core.exceptions;

/**
 * The provider's answer could not be read as the script expects.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
