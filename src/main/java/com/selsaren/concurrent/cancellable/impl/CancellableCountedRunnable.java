package com.selsaren.concurrent.cancellable.impl;

import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A {@link CancellableCountedCompleter} that will execute the function passed in its constructor.
 */
public class CancellableCountedRunnable<T> extends CancellableCountedCompleter<T> {

    private static final long serialVersionUID = 51100L;

    /** Function to execute computations. */
    private final transient Function<CancellableCountedCompleter<T>, T> action;

    /** Result of the computation. */
    private transient T result;

    /**
     * Constructor with parent completer and the action to compute.
     */
    private CancellableCountedRunnable(
            CountedCompleter<?> parent,
            Function<CancellableCountedCompleter<T>, T> action
    ) {
        // Shares the parent's interruptor when the parent is cancellable.
        super(parent);
        this.action = action;
    }

    /**
     * Static factory allowing for a more readable construction, for an action returning a result.
     */
    public static <T> CancellableCountedRunnable<T> computing(
            CountedCompleter<?> completer,
            Function<CancellableCountedCompleter<T>, T> action
    ) {
        // The parent's pending count is not raised here. The caller must still call addChild or
        // addToPendingCount(1) before forking.
        return new CancellableCountedRunnable<>(completer, action);
    }

    /**
     * Static factory allowing for a more readable construction, for an action without result.
     */
    public static CancellableCountedRunnable<Void> running(
            CountedCompleter<?> completer,
            Consumer<CancellableCountedCompleter<?>> action
    ) {
        // The consumer is wrapped so that it yields a null result.
        return new CancellableCountedRunnable<>(completer, self -> {
            action.accept(self);
            return null;
        });
    }

    @Override
    protected void computeSafely() throws Throwable {
        // The result is stored in a transient field, so it is not kept through serialization.
        final T result = action.apply(this);
        setRawResult(result);
    }

    @Override
    protected void setRawResult(T result) {
        this.result = result;
    }

    @Override
    public T getRawResult() {
        return result;
    }

}
