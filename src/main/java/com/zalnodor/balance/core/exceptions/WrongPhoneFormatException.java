/*
 * A checked exception carrying only a message passed to Exception.
 */
package com.zalnodor.balance.core.exceptions;

/**
 * The account's login is not a phone number the provider takes.
 */
public class WrongPhoneFormatException extends Exception {
    public WrongPhoneFormatException(String message) {
        super(message);
    }
}
