package com.selsaren.concurrent.cancellable.impl;

import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.IInterruptor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeoutException;

/**
 * Extension of {@link ForkJoinTask} created to allow cancellation of the task.
 * <p>
 * A cancellable fork join task created inside another cancellable task shares the interruptor of
 * that task.
 * @param <T> Type returned by the task.
 */
public abstract class CancellableForkJoinTask<T> extends ForkJoinTask<T> implements ICancellableTask {

    private static final long serialVersionUID = 1L;

    /**
     * The interruptor of the task: the one of the parent task if any, the one provided at creation
     * otherwise.
     */
    protected final IInterruptor interruptor;

    /** Parent span of the cancellable task */
    protected final transient Span parentSpan;

    /** Attached context from parent */
    protected final transient Context context;

    /**
     * Used to store the current task when nested. Typically the parent task.
     */
    protected ICancellableTask previousTask;

    /**
     * Constructor, filters the constructor interruptor with the parent task if any.
     */
    protected CancellableForkJoinTask() {
        this(new ExceptionInterruptor());
    }

    /**
     * Constructor, filters the constructor interruptor with the parent task if any.
     */
    protected CancellableForkJoinTask(IInterruptor interruptor) {
        // Read on the constructing thread. A task built inside a running cancellable task shares
        // that task's interruptor, and the argument is then ignored.
        final ICancellableTask parentTask = CancellationUtils.getCurrentTask();

        this.parentSpan = Span.current();
        this.context = Context.current();

        // A task created within a cancellable task shares the interruptor of that task
        if (parentTask == null) {
            this.interruptor = interruptor;
        } else {
            this.interruptor = parentTask.getInterruptor();
        }
    }

    @Override
    protected final boolean exec() {
        // A task already interrupted is cancelled without running executeTask.
        if (!this.interruptor.isInterrupted()) {
            // Pushed before the span starts and popped in finally, so the current task is restored
            // even when executeTask throws.
            this.pushExecutionContext();
			Span span;
			if (Tracing.shouldTraceAccordingToSpanLevel(this)) {
				span = Tracing.getTracer()
					.spanBuilder(this.getClass().getSimpleName())
					.setParent(this.context)
					.startSpan();
				span.setAttribute("Task", Tracing.normalizeSpace(this.toString()));
				span.setAttribute("Thread", Thread.currentThread().getName());
			} else {
				span = this.parentSpan;
			}
            try(final Scope scope = span.makeCurrent()){
                return executeTask();
            }catch (final Throwable t){
				span.recordException(t);
				// Rethrown so ForkJoinTask records the exception for join and get.
				throw t;
			}finally {
                this.popExecutionContext();
                // The parent's span belongs to the caller and is left open.
                if(span!=this.parentSpan){
                    span.end();
                }
            }
        } else {
            // Already interrupted: the task is cancelled without being executed
            super.cancel(false);
            // true ends exec; the task's status is already cancelled by super.cancel.
            return true;
        }
    }

    protected abstract boolean executeTask();

    /**
     * Pushes the {@link ICancellableTask} context for the computation.
     */
    protected void pushExecutionContext() {
        this.previousTask = CancellationUtils.getCurrentTask();
        CancellationUtils.setCurrentTask(this);
    }

    /**
     * Pops the {@link ICancellableTask} context at the end of the computation.
     */
    protected void popExecutionContext() {
        CancellationUtils.setCurrentTask(this.previousTask);
        this.previousTask = null;
    }

    /**
     * Overrides the cancellation method so that it also interrupts the interruptor when
     * {@code mayInterruptIfRunning} is set.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // cancel(false) marks only this task. cancel(true) also interrupts every task sharing the
        // interruptor.
        if (mayInterruptIfRunning) {
            this.interruptor.interrupt();
        }
        return super.cancel(mayInterruptIfRunning);
    }

    /**
     * Cancelled if a {@link java.util.concurrent.CancellationException} or another exception has
     * occurred.
     * @throws CancellationException If an exception occurred for instance.
     */
    public void checkInterruption() throws CancellationException {
        this.interruptor.checkInterruption();
    }

    @Override
    public IInterruptor getInterruptor() {
        return this.interruptor;
    }

    /**
     * Cancellable interruptor that gets interrupted after a timeout and that interrupts itself if
     * necessary.
     */
    public static class TimedInterruptor extends ExceptionInterruptor {

        /**
         * Absolute time in epoch milliseconds, compared with System.currentTimeMillis. A 5 s limit
         * is now + 5000.
         */
        protected final long interruptionTime;

        public TimedInterruptor(long interruptionTime) {
            this.interruptionTime = interruptionTime;
        }

        @Override
        public void checkInterruption() throws CancellationException {
            // There is no timer. The timeout is only noticed when one of these overridden methods
            // is called.
            this.interruptIfTimeout();
            super.checkInterruption();

        }

        @Override
        public Throwable getException() {
            this.interruptIfTimeout();
            return super.getException();
        }

        @Override
        public boolean isInterrupted() {
            this.interruptIfTimeout();
            return super.isInterrupted();
        }

        protected void interruptIfTimeout() {
            // Once an exception is set, the clock is no longer read and an earlier interruption is
            // not replaced.
            if (this.exception == null) {
                if (System.currentTimeMillis() >= this.interruptionTime) {
                    this.interrupt(TimeoutException::new);
                }
            }
        }

    }
}
