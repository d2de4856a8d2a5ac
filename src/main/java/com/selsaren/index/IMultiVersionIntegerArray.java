package com.selsaren.index;

/**
 * An integer array with one version per epoch, changed through transactions.
 */
public interface IMultiVersionIntegerArray {

	/**
	 * @param procedure called on each value no version holds any more
	 */
	void setDiscardProcedure(IDiscardProcedure procedure);

	/**
	 * Drops the versions and the pending transaction.
	 */
	void drop();

	/**
	 * @return true if the array is transient
	 */
	boolean isTransient();

	/**
	 * Destroys the memory of the array.
	 *
	 * @return the task that frees the memory, to run once no reader uses it
	 */
	Runnable destroy();

	/**
	 * Called on the values that no version holds any more.
	 */
	@FunctionalInterface
	interface IDiscardProcedure {

		/**
		 * @param value a value no version holds any more
		 */
		void execute(int value);

	}

}
