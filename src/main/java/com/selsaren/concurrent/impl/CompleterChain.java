package com.selsaren.concurrent.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Builds a chain of steps run one after the other under a parent completer: a step runs again or gives way to
 * the next one only once all the subtasks it started have completed.
 * <p>
 * The chain does not add itself to the pending count of its parent: the caller does it before running the
 * chain, which completes into its parent once its last step is done.
 */
public class CompleterChain implements ICompleterChain {

	/**
	 * One step of the chain.
	 */
	@FunctionalInterface
	protected interface IStep {

		/**
		 * Runs one iteration of the step.
		 *
		 * @param completer the completer of the iteration, parent of the subtasks it starts
		 * @return <code>true</code> if the step must run again once the started subtasks completed
		 */
		boolean run(CancellableCountedCompleterWithChildren<?> completer);
	}

	/** The parent of the chain */
	protected final CountedCompleter<?> parent;

	/** The steps of the chain */
	protected final List<IStep> steps = new ArrayList<>();

	/**
	 * @param parent the parent of the chain
	 */
	protected CompleterChain(final CountedCompleter<?> parent) {
		this.parent = parent;
	}

	/**
	 * Starts a chain.
	 *
	 * @param parent the completer into which the chain completes
	 * @return the first action step of the chain
	 */
	public static Action from(final CountedCompleter<?> parent) {
		// The builders are inner classes, so all the steps added through them go into the list of
		// this one chain.
		return new CompleterChain(parent).new ChainAction();
	}

	/**
	 * Adds and starts the given subtasks under a completer.
	 *
	 * @return <code>true</code> if there was any subtask
	 */
	protected static boolean fork(
			final CancellableCountedCompleterWithChildren<?> completer,
			final Collection<CountedCompleter<?>> subtasks) {
		// A null or empty collection starts nothing and returns false, which ends a runWhile loop.
		if (subtasks == null || subtasks.isEmpty()) {
			return false;
		}
		for (final CountedCompleter<?> subtask : subtasks) {
			// The subtask is added under the completer before it is forked, so it cannot run and
			// complete before it is added.
			CancellableCountedCompleterWithChildren.addChild(completer, subtask);
			subtask.fork();
		}
		return true;
	}

	/** The action step builder */
	protected class ChainAction implements Action {

		@Override
		public Run runWhile(final ICompleterActionLoop loop) {
			// The step runs again as long as an iteration starts at least one subtask.
			steps.add(completer -> fork(completer, loop.runIteration(completer)));
			return new ChainRun();
		}

		@Override
		public Run doWhile(final ICompleterWhileLoop loop) {
			// The loop itself decides, by its return value, whether the step runs again.
			steps.add(loop::runIteration);
			return new ChainRun();
		}

		@Override
		public Run execute(final ICompleterAction action) {
			steps.add(completer -> {
				// Runs once, whatever subtasks it starts.
				fork(completer, action.apply(completer));
				return false;
			});
			return new ChainRun();
		}
	}

	/** The run step builder */
	protected class ChainRun implements Run {

		@Override
		public Action andThen() {
			return new ChainAction();
		}

		@Override
		public CancellableCountedCompleterWithChildren<?> buildChain() {
			// The steps are copied, so steps added to the builder later do not change a chain
			// already built.
			return new StepCompleter(parent, Collections.unmodifiableList(new ArrayList<>(steps)), 0);
		}
	}

	/**
	 * Runs one iteration of a step; once its subtasks completed, it starts the completer of the next iteration,
	 * which takes over its place in the pending count of the parent.
	 */
	protected static class StepCompleter extends CancellableCountedCompleterWithChildren<Void> {

		private static final long serialVersionUID = 1L;

		/** The steps of the chain */
		protected final transient List<IStep> steps;

		/** The index of the step run by this completer */
		protected final int stepIndex;

		/** Whether the step must run again */
		protected boolean again;

		/**
		 * @param parent the parent of the chain
		 * @param steps the steps of the chain
		 * @param stepIndex the index of the step run by this completer
		 */
		protected StepCompleter(final CountedCompleter<?> parent, final List<IStep> steps, final int stepIndex) {
			super(parent);
			this.steps = steps;
			this.stepIndex = stepIndex;
		}

		@Override
		protected void computeSafely() {
			// A chain without steps computes nothing and completes straight into its parent.
			if (stepIndex < steps.size()) {
				again = steps.get(stepIndex).run(this);
			}
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			// With steps A and B, A returning true twice runs A, A, A, then B.
			final int next = again ? stepIndex : stepIndex + 1;
			if (next < steps.size()) {
				final CountedCompleter<?> parent = getCompleter();
				if (parent != null) {
					// The next iteration replaces this one in the pending count of the parent
					parent.addToPendingCount(1);
				}
				new StepCompleter(parent, steps, next).fork();
			}
			// Comes after the next iteration was counted in the parent, so the parent's pending
			// count cannot drop to zero between two iterations.
			super.onRegularCompletion(caller);
		}

		@Override
		public Void getRawResult() {
			return null;
		}
	}

}
