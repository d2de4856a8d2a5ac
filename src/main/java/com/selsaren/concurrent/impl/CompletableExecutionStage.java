package com.selsaren.concurrent.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.ExceptionInterruptor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;

/**
 * A completer that computes nothing itself: it completes once {@link #tryComplete()} was called and all the
 * children added to it completed. Its completion is also exposed as a {@link CompletionStage}.
 *
 * @param <T> the type of the result
 */
public abstract class CompletableExecutionStage<T> extends CancellableCountedCompleterWithChildren<T> {

	private static final long serialVersionUID = 1L;

	/** The completion of this stage */
	protected final transient CompletableFuture<T> future = new CompletableFuture<>();

	/** The result of the stage */
	protected T result;

	/**
	 * Constructor of a root stage, with its own interruptor.
	 */
	protected CompletableExecutionStage() {
		// A stage built this way has no parent; it gets its own interruptor.
		super(new ExceptionInterruptor());
	}

	/**
	 * @return a stage without result, completed when its children are
	 */
	public static CompletableExecutionStage<Void> justComplete() {
		return new CompletableExecutionStage<>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected void computeSafely() {
				// Nothing to compute
			}
		};
	}

	/**
	 * @param <T> the type of the result
	 * @return a stage completed when its single child is, with the result of that child
	 */
	public static <T> CompletableExecutionStage<T> singleChildIdentity() {
		return new CompletableExecutionStage<>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected void computeSafely() {
				// Nothing to compute
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
				// When the stage completes without a child the caller is the stage itself, and the
				// result stays null. The child's result is copied before the super call, which
				// completes the future with it.
				if (caller != this) {
					this.result = (T) caller.getRawResult();
				}
				super.onRegularCompletion(caller);
			}
		};
	}

	/**
	 * @return the completion of this stage, with its result or its failure
	 */
	public CompletionStage<T> toCompletableStage() {
		return future;
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		// The future only completes once the completion logic of the superclass has run.
		future.complete(result);
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		// The future fails before the superclass decides, by the returned value, whether the
		// failure goes on to the parent.
		future.completeExceptionally(ex);
		return super.onExceptionalCompletion(ex, caller);
	}

	@Override
	public T getRawResult() {
		return result;
	}

	@Override
	protected void setRawResult(T value) {
		result = value;
	}
}
