package com.selsaren.chunk;

/**
 * Vector array writer.
 *
 */
public interface IVectorArrayWriter extends IArrayWriter {

	/**
	 * Returns {@code true} if this writer will write transient vectors. Transient vectors cannot be republished and live for the duration of the
	 * message they are used in.
	 *
	 * @return {@code true} if this writer will write transient vectors; {@code false} otherwise
	 */
	boolean isTransient();

	/**
	 * Returns the vector allocation settings in use by this writer.
	 *
	 * @return the vector allocation settings
	 */
	IAllocationSettings getAllocationSettings();

}
