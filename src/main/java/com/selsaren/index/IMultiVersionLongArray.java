package com.selsaren.index;

/**
 * A long array with one version per epoch, changed through transactions.
 */
public interface IMultiVersionLongArray {

	/**
	 * Called on the values that no version holds any more.
	 */
	@FunctionalInterface
	interface IDiscardProcedure {

		/**
		 * @param value a value no version holds any more
		 */
		void execute(long value);

	}

}
