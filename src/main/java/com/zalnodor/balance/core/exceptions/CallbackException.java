/*
 * A checked exception that carries only a message, handed unchanged to Exception.
 */
package com.zalnodor.balance.core.exceptions;

/**
 * A message the provider's script hands to the user as the account's error.
 */
public class CallbackException extends Exception {
    public CallbackException(String message) {
        super(message);
    }
}
