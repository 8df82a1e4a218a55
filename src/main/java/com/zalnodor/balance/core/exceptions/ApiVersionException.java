package com.zalnodor.balance.core.exceptions;

/**
 * The provider's script needs a newer version of the app.
 */
public class ApiVersionException extends Exception {
}
