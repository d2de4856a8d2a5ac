package com.selsaren.store.part;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * A function from a partitioning value to a partition value, such as a modulo.
 */
public interface IntIntFunction extends Serializable {

	/**
	 * @return true if the input can be recovered from the output
	 */
	boolean isInvertible();

	/**
	 * @param output an output of the function
	 * @return the input giving that output
	 * @throws UnsupportedOperationException if the function is not invertible
	 */
	int inverse(int output);

	/**
	 * @return the number of distinct outputs, negative if it is not known
	 */
	int getCardinality();

	/**
	 * @param other another function
	 * @return true if the output of this function can be computed from the output of the other one
	 */
	boolean isFunctionOf(IntIntFunction other);

	/**
	 * @param input a partitioning value
	 * @return the output of the function
	 */
	int compute(int input);

	/**
	 * @param other a function of which this one {@link #isFunctionOf(IntIntFunction) is a function}
	 * @param otherOutput an output of the other function
	 * @return the output of this function for the same input
	 */
	int compute(IntIntFunction other, int otherOutput);

	/**
	 * @param fields the names of the fields the function applies to
	 * @return a readable form of the function applied to them
	 */
	String toHumanString(Collection<String> fields);

	/**
	 * @param fields the names of the fields the function applies to
	 * @return a readable form of the function applied to them
	 */
	default String toHumanString(String... fields) {
		// Wraps the varargs so both overloads give the same text.
		return toHumanString(Arrays.asList(fields));
	}

	/**
	 * Partitioning values are positions in dictionaries, never negative.
	 *
	 * @param value an input of the function
	 */
	default void checkInputPartitioningValue(int value) {
		// Checked only when assertions are enabled; otherwise a negative value goes through
		// unchecked.
		assert value >= 0 : "Negative partitioning value: " + value;
	}

	/**
	 * @return the description of the function
	 */
	IPartitioningFunctionDescription getDescription();

}
