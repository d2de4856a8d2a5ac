/*
 * Exercises fork-join completers that can be cancelled through an interruptor shared by a whole
 * task tree, run on a four-thread pool that is stopped after each test. Sum splits an int array
 * into halves, forks two children per split and adds single values to a shared total; a negative
 * value throws, and the tests expect that failure to interrupt the whole tree. Node only links
 * children so that a tree can be printed. Multi lets one completer have several parents, and leaf
 * builds the parents it needs.
 */
package com.selsaren.concurrent.cancellable.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.pool.IThreadPoolSelector;

/** Cancellable fork-join tasks. */
public class CancellableCountedCompleterTest {

	/**
	 * Stopped by shutdown after each test, so tasks still forked or queued do not outlive the
	 * test.
	 */
	private final ForkJoinPool pool = new ForkJoinPool(4);

	@AfterEach
	public void shutdown() {
		this.pool.shutdownNow();
	}

	/** Sums values by splitting the range in two until single values. */
	private static final class Sum extends CancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 1L;

		/**
		 * A root and all its children share the array, the total and the counter; from and to
		 * bound the half-open range of values one task covers.
		 */
		final int[] values;
		final int from;
		final int to;
		/**
		 * Counts every computeSafely call, for leaves and splits alike, so a test can show that a
		 * cancelled root ran none.
		 */
		final AtomicLong sum;
		final AtomicInteger computed;

		/** A root task, with its interruptor. */
		Sum(final IInterruptor interruptor, final int[] values, final AtomicLong sum, final AtomicInteger computed) {
			super(interruptor);
			this.values = values;
			this.from = 0;
			this.to = values.length;
			this.sum = sum;
			this.computed = computed;
		}

		/** A child task, sharing the interruptor of its parent. */
		Sum(final Sum parent, final int from, final int to) {
			super(parent);
			this.values = parent.values;
			this.from = from;
			this.to = to;
			this.sum = parent.sum;
			this.computed = parent.computed;
		}

		@Override
		protected void computeSafely() throws Throwable {
			this.computed.incrementAndGet();
			if (this.to - this.from == 1) {
				// Only leaves check, and they check before adding. Once the interruptor holds a
				// failure, checkInterruption throws it, as the failure test shows on the root.
				checkInterruption();
				if (this.values[this.from] < 0) {
					throw new IllegalArgumentException("negative value at " + this.from);
				}
				this.sum.addAndGet(this.values[this.from]);
			} else {
				// The unsigned shift keeps the midpoint right even if from + to goes past the int
				// range; for 0 and 1000 it gives 500, and splitting goes on until every range
				// holds one value.
				final int mid = (this.from + this.to) >>> 1;
				// The count is set before either fork, so the parent completes only after both
				// children have completed.
				setPendingCount(2);
				new Sum(this, this.from, mid).fork();
				new Sum(this, mid, this.to).fork();
			}
		}
	}

	/** A completer that only lists its children, to be printed. */
	private static final class Node extends CancellableCountedCompleterWithChildren<Void> {

		private static final long serialVersionUID = 1L;

		Node(final Node parent) {
			super(parent);
			if (parent != null) {
				// Registers the new node with its parent, which is how the parent lists it when
				// printing.
				parent.addChild(this);
			}
		}

		@Override
		protected void computeSafely() {
			// Never run
		}
	}

	/** A multi completer with no work of its own. */
	private static final class Multi extends MultiCancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 1L;

		Multi(final CancellableCountedCompleter<?> parent, final IThreadPoolSelector poolSelector) {
			super(parent, poolSelector);
		}

		@Override
		protected void computeSafely() {
			// Nothing to do
		}
	}

	/**
	 * Builds a completer with an interruptor of its own and no work, used as a parent of the Multi
	 * tasks.
	 */
	private static CancellableCountedCompleter<Void> leaf() {
		return new CancellableCountedCompleter<>(new ExceptionInterruptor()) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void computeSafely() {
				// Only completed
			}
		};
	}

	private Sum root(final int[] values, final AtomicLong sum, final AtomicInteger computed) {
		return new Sum(new ExceptionInterruptor(), values, sum, computed);
	}

	@Test
	public void childrenShareTheInterruptorAndCompleteTheRoot() {
		final int[] values = IntStream.range(0, 1000).toArray();
		final AtomicLong sum = new AtomicLong();
		final Sum root = root(values, sum, new AtomicInteger());
		this.pool.invoke(root);
		// 0 + 1 + ... + 999 = 999 * 1000 / 2 = 499500, and the interruptor stays clear because no
		// leaf failed.
		assertEquals(999L * 1000 / 2, sum.get());
		assertTrue(root.isDone() && !root.isCompletedAbnormally());
		assertFalse(root.getInterruptor().isInterrupted());
	}

	@Test
	public void aFailingChildInterruptsTheWholeTree() {
		final int[] values = IntStream.range(0, 1000).toArray();
		// Index 500 is the first value of the right half at the first split of 0 to 1000.
		values[500] = -1;
		final Sum root = root(values, new AtomicLong(), new AtomicInteger());
		assertThrows(IllegalArgumentException.class, () -> this.pool.invoke(root));
		// The interruptor keeps the very exception that was thrown, and checkInterruption on the
		// root rethrows it even though the root never ran a leaf itself.
		assertTrue(root.getInterruptor().getException() instanceof IllegalArgumentException);
		assertThrows(IllegalArgumentException.class, root::checkInterruption);
	}

	@Test
	public void aCancelledTaskDoesNotRun() {
		final AtomicInteger computed = new AtomicInteger();
		final Sum root = root(new int[] { 1, 2 }, new AtomicLong(), computed);
		final AtomicInteger callbacks = new AtomicInteger();
		root.getInterruptor().registerCallbackOnInterruption(callbacks::incrementAndGet);
		// Cancelling goes through the interruptor. The first call returns true and runs the
		// registered callback, the second returns false and does not run it again, so the callback
		// count stays 1.
		assertTrue(root.cancel(true));
		assertFalse(root.cancel(true), "interrupted once only");
		assertEquals(1, callbacks.get());

		// Invoking a task that is already cancelled throws CancellationException and never calls
		// computeSafely, so computed stays 0.
		assertThrows(CancellationException.class, () -> this.pool.invoke(root));
		assertEquals(0, computed.get());
	}

	@Test
	public void printingClosesEveryBlockItLeaves() {
		// Visited as root, a, b, c (depth 3), then x (depth 1): the blocks of b and a both close before x
		final Node root = new Node(null);
		new Node(root);
		final Node a = new Node(root);
		new Node(new Node(a));
		final String printed = root.printPendingCompleters();
		// The text between the headings of completer #3 (c) and #4 (x) must hold exactly two
		// closing braces, those of b and a. The whole printed text is the failure message.
		final String beforeX = printed.substring(printed.indexOf("Completer #3"), printed.indexOf("Completer #4"));
		assertEquals(2, beforeX.chars().filter(c -> c == '}').count(), printed);
	}

	@Test
	public void aMultiCompleterReachedOnTheWayUpCompletesAllItsParents() throws Exception {
		// Every NUMA node is mapped to the test's pool.
		final IThreadPoolSelector selector = numaNode -> this.pool;
		final CancellableCountedCompleter<Void> second = leaf();
		// shared has two parents, its own leaf and second, which is added afterwards; child sits
		// under shared. The test passes only if completing child completes second through shared
		// within five seconds; otherwise get throws a TimeoutException.
		final Multi shared = new Multi(leaf(), selector);
		shared.addParent(second);
		final Multi child = new Multi(leaf(), selector);
		child.addParent(shared);
		this.pool.submit(child);
		second.get(5, TimeUnit.SECONDS);
	}
}
