/*
 * A checked exception that carries only its message, passed straight to Exception's constructor.
 */
package com.zalnodor.balance.core.exceptions;

/**
 * The provider asked for a check that only a person can pass (a captcha) and none was given.
 */
public class RobotLoginException extends Exception {
    public RobotLoginException(String message) {
        super(message);
    }
}
