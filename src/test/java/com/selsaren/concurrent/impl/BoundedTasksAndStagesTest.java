/*
 * Tests tasks that run over an index range in bounded pieces and merge the results of those
 * pieces, a queue that runs such a task, failures kept from every piece, and completers that form
 * stages, loops and chains and report to a blocking holder or a completion sync. Sum adds the
 * indices of its range. ValueTask completes with its value, or throws when it has none.
 */
package com.selsaren.concurrent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Bounded tasks split over a range, completion stages, completer chains and completion syncs. */
public class BoundedTasksAndStagesTest {

	/** Sums the indices of the range. */
	static class Sum extends BoundedTask<Long> {

		Sum(int size) {
			super(size, 10);
		}

		@Override
		protected Long execute(int from, int to) {
			long sum = 0;
			// from is inclusive and to is exclusive. Because merge only adds partial sums, the
			// total does not depend on where the range is split.
			for (int i = from; i < to; ++i) {
				sum += i;
			}
			return sum;
		}

		@Override
		protected Long merge(Long result1, Long result2) {
			return result1 + result2;
		}
	}

	@Test
	public void testBoundedTasks() {
		// Sum(1000) covers 0 to 999, which gives 999 * 1000 / 2 = 499500.
		assertEquals(999L * 1000 / 2, RecursiveBoundedTask.execute(new Sum(1000)));

		// The queue runs on the common pool. After invoke, getRawResult holds the sum of 0 to 499,
		// which is 124750.
		final SharedTaskQueue<Long> queue = new SharedTaskQueue<>(ForkJoinPool.commonPool());
		queue.submit(new SharedBoundedTask<>(queue, new Sum(500)));
		queue.invoke();
		assertEquals(499L * 500 / 2, queue.getRawResult());

		// The failures of both halves are kept
		final BoundedAction failing = new BoundedAction(4, 1) {

			@Override
			protected void execute(int from, int to) {
				throw new IllegalStateException("range " + from);
			}
		};
		final RuntimeException e = assertThrows(RuntimeException.class, () -> RecursiveBoundedAction.execute(failing));
		assertTrue(e instanceof BoundedAction.BoundedActionException || e.getCause() instanceof BoundedAction.BoundedActionException, e.toString());
	}

	/** A task completing with a value, or failing. */
	static class ValueTask extends CancellableCountedCompleter<String> {

		/**
		 * A null value makes computeSafely throw; otherwise the value is copied into result, which
		 * stays null until then.
		 */
		final String value;
		String result;

		ValueTask(CountedCompleter<?> parent, String value) {
			super(parent);
			this.value = value;
		}

		@Override
		protected void computeSafely() {
			if (value == null) {
				throw new IllegalArgumentException("no value");
			}
			result = value;
		}

		@Override
		public String getRawResult() {
			return result;
		}

		@Override
		protected void onSuppressedException(Throwable ex) {
			// Expected failures
		}
	}

	@Test
	public void testStagesAndSyncs() throws Exception {
		// The factory builds the task under a parent of its own. Forking the task completes the
		// holder's future with "done", and the second lambda turns a failure into an Exception.
		final QfsConcurrency.BlockingQueryHolder<String, ValueTask> holder =
				QfsConcurrency.createBlockingTask(parent -> new ValueTask(parent, "done"), (t, err) -> new Exception(err));
		holder.getQueryTask().fork();
		assertEquals("done", holder.getResult().get(10, TimeUnit.SECONDS));

		// A failure reaches the sync
		final CompletableExecutionStage<Void> stage = CompletableExecutionStage.justComplete();
		// The failing task is given the stage as its parent and is added as a child of the stage
		// before tryComplete, and it is only forked once the sync exists.
		final ValueTask failing = new ValueTask(stage, null);
		CancellableCountedCompleterWithChildren.addChild(stage, failing);
		stage.tryComplete();
		final QfsConcurrency.BlockingQueryHolder<Void, CompletableExecutionStage<Void>> stageHolder =
				QfsConcurrency.createBlockingQueryHolder(stage, (t, err) -> new Exception(err));
		// awaitCompletion rethrows the child's IllegalArgumentException. After that the sync
		// reports done and the stage's interruptor is interrupted.
		final ICompletionSync sync = new ForkJoinPoolNonStealableCompletionSync<>(stageHolder.getResult(), stage.getInterruptor());
		failing.fork();
		assertThrows(IllegalArgumentException.class, sync::awaitCompletion);
		assertTrue(sync.isDone());
		assertTrue(stage.getInterruptor().isInterrupted());
	}

	@Test
	public void testCompleterChain() throws Exception {
		final List<Integer> steps = Collections.synchronizedList(new ArrayList<>());
		final CompletableExecutionStage<Void> root = CompletableExecutionStage.justComplete();
		final CountedCompleter<?> chain = CompleterChain.from(root)
				.doWhile(new ICompleterChain.ICompleterWhileLoop() {

					// Loop counter: runIteration returns false at 3, so iterations 0, 1 and 2 run
					// and then the loop ends.
					int iteration = 0;

					@Override
					public boolean runIteration(CancellableCountedCompleterWithChildren<?> completer) {
						if (iteration == 3) {
							return false;
						}
						// The value is taken before the increment and captured, because iteration
						// has moved on by the time the forked task runs.
						final int current = iteration++;
						// Asynchronous work under the completer of the iteration
						final ValueTask task = new ValueTask(completer, "x") {

							@Override
							protected void computeSafely() {
								steps.add(current);
							}
						};
						// The asserted order 0, 1, 2, -1 needs each iteration's task to finish
						// before the next iteration and before the final step. The task is made a
						// child of the iteration's completer before it is forked.
						completer.addChild(task);
						task.fork();
						return true;
					}
				})
				.andThen()
				.execute(completer -> {
					steps.add(-1);
					return List.of();
				})
				.buildChain();
		// The extra pending count keeps root from completing while the chain is forked.
		// tryComplete then drops it, and the wait on root's stage returns once the chain, whose
		// completer is root, has finished.
		root.addToPendingCount(1);
		chain.fork();
		root.tryComplete();
		root.toCompletableStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		assertEquals(List.of(0, 1, 2, -1), steps);
		assertSame(root, chain.getCompleter());
	}
}
