/*
 * Holds a single wall-clock time in milliseconds, which current() takes from
 * System.currentTimeMillis when it builds the object.
 */
package com.zalnodor.balance;

/**
 * The moment the provider repository last answered.
 */
public final class AppState {
    private final long time;

    private AppState(long time) {
        this.time = time;
    }

    public static AppState current() {
        return new AppState(System.currentTimeMillis());
    }

    public long getTime() {
        return time;
    }
}
