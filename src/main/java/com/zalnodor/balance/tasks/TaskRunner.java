/*
 * Tasks given to the one shared executor run on a single thread in the order they were submitted,
 * never two at once.
 */
package com.zalnodor.balance.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background work (notifications, provider downloads) one task at a time.
 */
public final class TaskRunner {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
