package com.selsaren.concurrent;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Interface that allows status queries and synchronization with the end of a task.
 */
public interface ICompletionSync {

    /** @return Flag indicating if the task is completed. */
    boolean isDone();

    /**
     * Waits until the task is done.
     */
    void awaitCompletion();

    /**
     * Waits for a certain time until the task is done.
     */
    void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException;

    /**
     * Waits for a certain time until the task is done.
     */
    default void awaitCompletion(Duration duration) throws TimeoutException {
        // toMillis drops any sub-millisecond part, so 1.5 ms waits 1 ms, and it throws
        // ArithmeticException for a duration too long for a long.
        this.awaitCompletion(duration.toMillis(), TimeUnit.MILLISECONDS);
    }

}
