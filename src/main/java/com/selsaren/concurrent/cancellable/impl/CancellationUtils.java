package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.concurrent.CancellationException;

/**
 * Utility class for the package.
 */
public class CancellationUtils {
    /**
     * Used to keep track of the {@link ICancellableTask} in execution. Used to know if we are inside
     * a cancellable task computation and if we must instantiate the parent interruptor or a new one.
     */
    protected static final ThreadLocal<ICancellableTask> currentTask = new ThreadLocal<>();

    /**
     * @return The cancellable task under the currently executed codeblock, null if none.
     */
    static ICancellableTask getCurrentTask() {
        // Per thread: a task running on another worker is not visible here. Tasks therefore
        // capture their interruptor at construction.
        return currentTask.get();
    }

    /**
     * Sets the current cancellable task which is executing.
     *
     * @param task This parameter is the currently executing task. It should be null if we are not in a
     *     cancellable task anymore.
     */
    static void setCurrentTask(ICancellableTask task) {
        // Callers set null, or the saved previous task, when leaving a task, so the value does not
        // leak to later work on this pooled thread.
        currentTask.set(task);
    }

    /**
     * Checks if the computation was cancelled, otherwise carries on the execution.
     * <p>
     * Inner methods need to not be cancellation-aware as much as possible.
     *
     * @throws CancellationException If the computation was cancelled. See interruptor for interruption
     *     reason.
     */
    public static void checkCurrentInterruption() throws CancellationException {
        final ICancellableTask task = currentTask.get();
        // Outside any cancellable task there is nothing to check, and the call returns.
        if (task != null) {
            task.getInterruptor().checkInterruption();
        }
    }

    /**
     * Returns the interruptor in the current thread, or a dummy (empty) interruptor that is never
     * interrupted, if no interruptor is currently in use.
     *
     * @return Interruptor used by the current thread, not null.
     */
    public static IInterruptor getCurrentInterruptor() {
        final ICancellableTask task = currentTask.get();
        // Never null: outside a task the shared DummyInterruptor instance is returned, so callers
        // need no null check.
        return task == null ? DummyInterruptor.instance : task.getInterruptor();
    }
}
