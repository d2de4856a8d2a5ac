package com.selsaren.concurrent.cancellable.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.IInterruptor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link CountedCompleter} that is cancellable through an {@link ExceptionInterruptor}.
 * <p>
 * In order for a cancellable completer to work properly, parent tasks must know about the subtasks
 * they spawned. Thus, when creating a new subtask, make sure to call
 * {@link CancellableCountedCompleterWithChildren#addChild(CancellableCountedCompleter) addChild(child)}
 * if the parent's class is a subclass of {@link CancellableCountedCompleterWithChildren} or
 * {@link CountedCompleter#addToPendingCount(int) addToPendingCount(1)} if not.
 * <p>
 * There is also a preferred completion pool ID field in order to know which pool to use on
 * cancellation.
 */
public abstract class CancellableCountedCompleter<T> extends CountedCompleter<T> implements ICancellableTask {

    private static final long serialVersionUID = 60000L;

    private static final Logger LOGGER = Logger.getLogger(CancellableCountedCompleter.class.getName());

    /**
     * Log suppressed exception that may arise due to cancellation.
     */
    protected static final boolean logSuppressedExceptions = PropertyRegistry
            .getBoolean(IxdaRoProperty.LOG_SUPPRESSED_PROPERTY, true);

    /**
     * Interruptor of the task.
     */
    protected final ExceptionInterruptor interruptor;

    /** Parent span of the cancellable task */
    protected final transient Span parentSpan;

    /** Current span of the task compute */
    private transient Span currentSpan;

    /** Whether the computation was actually started (not interrupted beforehand). */
    private transient boolean startTask;

    /** Context of the cancellable task */
    protected final transient Context traceContext;

    /** Value of the preferred completion pool ID when the pool is not predetermined. */
    public static final int WHATEVER_POOL = -1;

    /**
     * The field should be used as much as possible to manage threads when scheduling the completer's
     * children. In practice the completer should assign it a specific value after which the children
     * will get a hint on which kind of {@link ForkJoinPool} to use when scheduled for the cancellation
     * process, which is a critical path. Positive when the pool is attributed an ID, negative when it
     * is {@link #WHATEVER_POOL} (the {@link ForkJoinPool} is not predetermined), which is the default.
     */
    protected volatile int preferredCompletionPoolId = WHATEVER_POOL;

    /**
     * Constructor box with interruptor from parent.
     *
     * @param completer Parent completer.
     */
    protected CancellableCountedCompleter(CountedCompleter<?> completer) {
        // A cancellable parent passes on its own interruptor, so one failure cancels the whole
        // tree. A null or other parent gets a fresh, unshared one.
        this(completer, retrieveInterruptor(completer));
    }

    /**
     * Constructor with interruptor and parent completer.
     *
     * @param completer   Parent completer.
     * @param interruptor Parent interruptor.
     */
    protected CancellableCountedCompleter(CountedCompleter<?> completer, IInterruptor interruptor) {
        super(completer);
        // Span and context are captured on the creating thread, so the task's span keeps the
        // submitter's trace as parent even when it runs on another worker.
        this.parentSpan = Span.current();
        this.traceContext = Context.current();
        // Any interruptor that is not an ExceptionInterruptor, null included, is replaced by a new
        // one. The field is therefore never null, but the given interruptor is then not shared.
        this.interruptor = interruptor instanceof ExceptionInterruptor ? (ExceptionInterruptor) interruptor : new ExceptionInterruptor();
    }

    /**
     * Constructor with interruptor but no parent.
     *
     * @param interruptor Parent interruptor.
     */
    protected CancellableCountedCompleter(IInterruptor interruptor) {
        // A CancellableCountedCompleter always has an associated ExceptionInterruptor
        this(null, interruptor);
    }

    /** @return Interruptor from parent. */
    protected static ExceptionInterruptor retrieveInterruptor(CountedCompleter<?> completer) {
        // Both a null parent and a non-cancellable parent fall through to a new interruptor.
        if (completer instanceof CancellableCountedCompleter) {
            return ((CancellableCountedCompleter<?>) completer).interruptor;
        } else {
            return new ExceptionInterruptor();
        }
    }

    /**
     * Main custom {@link #compute()} method to be called instead of {@link #compute()} since it is
     * used to define subtasks at the start of execution.
     *
     * @throws Throwable When something goes wrong or the task gets cancelled.
     */
    protected abstract void computeSafely() throws Throwable;

    // See the field javadoc as to why this method exists.
    public void setPreferredCompletionPoolId(int poolId) {
        // Repeating the same value, or setting a value while still WHATEVER_POOL, passes. Changing
        // an ID that was already set trips the assertion when assertions are enabled.
        assert preferredCompletionPoolId == WHATEVER_POOL ||
                poolId == preferredCompletionPoolId :
                "The preferred completion pool ID of a completer" +
                        "should not be set more than once.";
        preferredCompletionPoolId = poolId;
    }

    // See the field javadoc as to why this method exists.
    public int getPreferredCompletionPoolId() {
        return preferredCompletionPoolId;
    }

    /**
     * Main custom {@link #onCompletion(CountedCompleter caller)} method to be called instead of
     * {@link #onCompletion(CountedCompleter caller)}. Common setup after completion.
     * <p>
     * See {@link CountedCompleter#onCompletion(CountedCompleter)}
     *
     * @param t Exception to manage or null if the task has completed normally.
     */
    protected void afterCompute(Throwable t) {
        // Runs whether or not t is null, so the pending count still drops after a failure. An
        // override that skips tryComplete leaves the parent waiting forever.
        tryComplete();
    }

    /**
     * Main custom execution method to be called instead of
     * {@link #exec()} in subclasses. Common internal setup before
     * execution. Exceptions are already handled in {@link #exec}.
     */
    protected void execSafely() throws Throwable {
        // Default setup and execution before custom execution.
        computeSafely();
    }

    /**
     * Called after the execution of the task, whether it succeeded or not.
     *
     * @param t Exception to manage or null if the task has completed normally.
     */
    protected void afterExec(Throwable t) {
        // Default cleanup after custom execution.
        afterCompute(t);
    }

    @Override
    public final void compute() {
        Throwable ex = null;

		// Reset on every run because terminateSpan reads it to decide how to close the span.
		startTask = false;
        // Makes this the current task, so tasks built during the computation pick up its
        // interruptor and checkCurrentInterruption sees it.
        final ICancellableTask prevTask = pushExecutionContext();
		if (Tracing.shouldTraceAccordingToSpanLevel(this)) {
			currentSpan = Tracing.getTracer().spanBuilder(this.getClass().getSimpleName()).setParent(traceContext).setAttribute("Task", Tracing.normalizeSpace(this.toString())).setAttribute("Thread", Thread.currentThread().getName()).startSpan();
		} else {
			// No span of its own: the parent's span is reused, and terminateSpan must not end it.
			currentSpan = parentSpan;
		}
        try (final Scope scope = currentSpan.makeCurrent()) {
			// Read inside the scope so a task interrupted before it starts still reaches
			// afterExec. tryComplete then runs and the parent's pending count stays balanced.
			startTask = !interruptor.isInterrupted();
			if(startTask){
            	execSafely(); // May throw
			} else {
				// If interrupted before the task starts, we must perform the onCancelledComputation, if any
				onCancelledComputation(interruptor.getException());
			}
        } catch (final Throwable t) {
            ex = t;
            // Records the failure and interrupts the shared interruptor, so every task sharing it
            // stops at its next check.
            handleException(t);
        } finally {
            try {
                // Runs in finally so completion is signalled even after a failure. Its own
                // exception is handled separately so the context is still restored.
                afterExec(ex);
            } catch (final Throwable t) {
                handleException(t);
            } finally {
                // Restores the outer task, because a worker may run this compute nested inside
                // another task while helping a join.
                popExecutionContext(prevTask);
            }
        }
    }

    /**
     * Handles any exception thrown during the computation or in the
     * {@link #afterCompute(Throwable)} method.
     *
     * @param t Thrown exception.
     */
    protected void handleException(Throwable t) {
		// currentSpan is still null on an instance whose compute has not run.
		if(currentSpan!=null) {
			currentSpan.recordException(t);
		}
        interruptor.interrupt(t);
        onSuppressedException(t);
    }

	/**
	 * Callback performed on the task if the task has been cancelled/interrupted before the {@code compute()} function is started.
	 * This function is called before the {@code onCompletion} and does not perform any other tasks.
     *
     * @param e Error that triggered the cancellation of the computation.
	 */
	protected void onCancelledComputation(Throwable e) {
		// Performs nothing by default.
	}

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Ignores mayInterruptIfRunning and never calls super.cancel. Only the shared interruptor
        // is set, and tasks notice it at their next check or completion.
        return interruptor.interrupt();
    }

    /**
     * Cancels the task because of an exception.
     *
     * @param cause Reason of cancellation.
     */
    public void cancel(Throwable cause) {
        interruptor.interrupt(cause);
    }

    /**
     * Utility method for cancellable tasks working on data for instance.
     *
     * @throws Throwable If the task has been cancelled.
     */
    public void checkInterruption() throws Throwable {
        interruptor.checkInterruption();
    }

    @Override
    public final void onCompletion(CountedCompleter<?> caller) {
        try {
            // Once interrupted, onRegularCompletion is skipped entirely and the stored exception
            // is propagated instead.
            if (!interruptor.isInterrupted()) {
                final ICancellableTask prevTask = pushExecutionContext();
                try {
                    onRegularCompletion(caller);
                } catch (final Throwable ex) {
                    handleException(ex);
                    // Only the root, whose completer is not cancellable, completes exceptionally
                    // here, so that joiners of the root see the exception. Inner tasks rely on the
                    // shared interruptor.
                    if (!(getCompleter() instanceof CancellableCountedCompleter)) {
                        completeExceptionally(interruptor.getException());
                    }
                } finally {
					terminateSpan();
                    popExecutionContext(prevTask);
                }
            } else {
                performExceptionalCompletion(interruptor.getException(), caller);
            }
        } finally {
			// Also reached on the interrupted branch, so the span is closed whichever way
			// completion went.
			terminateSpan();
		}
    }

	private void terminateSpan() {
		// When currentSpan is the parent's span it belongs to the caller and is left open.
		if(currentSpan != parentSpan) {
			// startTask is false when the task was interrupted before running. Its span is closed
			// with ERROR status instead.
			if (startTask) {
				currentSpan.end();
			} else if(currentSpan!=null) {
				// A Span.end() do not allows mutation, so we force the error state here
				currentSpan.setStatus(StatusCode.ERROR).end();
			}
		}
	}

	/**
     * Performs an exceptional completion. Unless the parent completer is a {@link CancellableCountedCompleter},
     * does not call {@link #onExceptionalCompletion} but directly completes exceptionally.
     * @param t exception to manage.
     * @param caller Caller from where the {@link #onCompletion(java.util.concurrent.CountedCompleter)} has
     *     been called.
     */
    protected void performExceptionalCompletion(Throwable t, CountedCompleter<?> caller) {
        // If the task has begun execution, it will have called the onExceptionalCompletion function.
        // If not, we must do it here so that we do not lose the exception
        assert t != null
                : "Exception should not be null there!";
        // A completer that is not cancellable, null included, marks this task as the root of the
        // computation.
        if (!(getCompleter() instanceof CancellableCountedCompleter)) {
            // This is the root of the CountedCompleter computation
            completeExceptionally(t);
        } else {
            onExceptionalCompletion(t, caller);
        }
    }

    @Override
    public ExceptionInterruptor getInterruptor() {
        return interruptor;
    }

    /**
     * Pushes the {@link ICancellableTask} context for the computation.
     *
     * @return Previous cancellable task.
     */
    protected ICancellableTask pushExecutionContext() {
        // Saved so popExecutionContext can restore it. Nested tasks on one thread form a stack
        // through these saved values.
        final ICancellableTask prev = CancellationUtils.getCurrentTask();
        CancellationUtils.setCurrentTask(this);
        return prev;
    }

    /**
     * Pops the {@link ICancellableTask} context at the end of the computation.
     *
     * @param prevTask Saved cancellable task.
     */
    protected void popExecutionContext(ICancellableTask prevTask) {
        CancellationUtils.setCurrentTask(prevTask);
    }

    /**
     * Main custom {@link #onCompletion(CountedCompleter caller)} method to be
     * called instead of {@link #onCompletion(CountedCompleter caller)} in subclasses.
     * Usually, it is used to notify the parent that the computation is done.
     *
     * <p>
     * See {@link CountedCompleter#onCompletion(CountedCompleter)}
     *
     * @param caller Caller that completed.
     */
    protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
        // Delegates to CountedCompleter, whose default does nothing.
        super.onCompletion(caller);
    }

    /**
     * Customized handling method for exceptions that are known to be suppressed.
     *
     * @param ex Suppressed exception.
     */
    protected void onSuppressedException(Throwable ex) {
        // Controlled by the LOG_SUPPRESSED_PROPERTY property, which defaults to true.
        if (logSuppressedExceptions) {
            LOGGER.log(
                    Level.WARNING,
                    "Encountered a suppressed exception while executing a CountedCompleter: " + this,
                    ex);
        }
    }

    /**
     * If not done, it calls {@link #quietlyComplete()} which does the same as super but
     * does not throw. If {@link CountedCompleter#onExceptionalCompletion(Throwable, CountedCompleter)}
     * is called without {@link #quietlyComplete()}, it obfuscates the task's computation exception
     * if any and makes the passed exception override the computation's exception. See
     * {@link CompletionException#getCause()}.
     *
     * @return {@code false} if the task was not done yet, otherwise the result of
     *     {@link CountedCompleter#onExceptionalCompletion(Throwable, CountedCompleter)}.
     */
    protected boolean completeExceptionallyIfNeeded(Throwable ex, CountedCompleter<?> caller) {
        // An unfinished task is marked as completed normally, and false stops the exception from
        // propagating to its completer. This keeps the original computation exception from being
        // replaced.
        if (!isDone()) {
            quietlyComplete();
            return false;
        }
        return super.onExceptionalCompletion(ex, caller);
    }
}
