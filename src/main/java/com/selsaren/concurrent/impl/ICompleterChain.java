package com.selsaren.concurrent.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;
import java.util.function.Function;

/**
 * Interface for building complex recursive tasks where each task returns a list of subtasks to run, with possibly
 * loops over the subtasks. The default Java implementation only allows to create pair-wise tasks.
 */
public interface ICompleterChain {
	
	/**
	 * Allows to specify the action of a {@link CountedCompleter}. The action takes as input the compleeter itself and
	 * returns the list of its subtasks.
	 */
	@FunctionalInterface
	public interface ICompleterAction extends Function<CancellableCountedCompleterWithChildren<?>,Collection<CountedCompleter<?>>>{
		
	}
	
	/**
	 * Interface to run a loop over an action: at each iteration, the action returns a list of subtasks to run.
	 */
	@FunctionalInterface
	public interface ICompleterActionLoop {

		/**
		 * Run one iteration of the loop: the action to loop returns the list of subtasks to run.
		 *
		 * @return The list of subtasks to run.
		 */		
		Collection<CountedCompleter<?>> runIteration(CancellableCountedCompleterWithChildren<?> completer);
	}
	
	/**
	 * Interface to run a loop over an action: the action is run repetitively as long as it returns `true`.
	 */
	@FunctionalInterface
	public interface ICompleterWhileLoop {
		
		/**
		 * Run one iteration of the loop: the action is run repetitively as long as it returns `true`.
		 */
		boolean runIteration(CancellableCountedCompleterWithChildren<?> completer);
	}
	
	/**
	 * A "run" step in the chain: either continue the chain with a new {@link Action}, or build the resulting
	 * {@link CancellableCountedCompleterWithChildren}.
	 */
	interface Run {

		/**
		 * Continues the chain with another action step after this one.
		 */
		Action andThen();

		/**
		 * Ends the chain and returns the completer that runs the steps declared so far.
		 */
		CancellableCountedCompleterWithChildren<?> buildChain();
	}
	
	/**
	 * An "action" step in the chain: specifies what the completer runs next.
	 */
	interface Action {
		
		/** Run the given {@link ICompleterActionLoop}.
		 */
		Run runWhile(ICompleterActionLoop loop);

		/** Run the given {@link ICompleterWhileLoop}.
		 */
		Run doWhile(ICompleterWhileLoop loop);

		/**
		 * Invoke a single action on the completer.
		 */
		Run execute(ICompleterAction action);
	}
	
}
