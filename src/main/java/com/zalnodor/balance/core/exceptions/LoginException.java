/*
 * A checked exception that only stores the message given to its constructor.
 */
package com.zalnodor.balance.core.exceptions;

/**
 * The provider refused the account's login or password.
 */
public class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
