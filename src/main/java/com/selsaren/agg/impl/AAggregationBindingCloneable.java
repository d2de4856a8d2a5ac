package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

/**
 * Aggregation binding whose output aggregates are flagged as writable or read only; read only aggregates are cloned
 * before being modified.
 *
 */
public abstract class AAggregationBindingCloneable<K> extends AAggregationBinding {
	/** Storage the aggregates are read from. */
	private final IArrayReader input;
	/** Storage the aggregate are saved into. It must contain an IArrayReader. */
	private final IArrayWriter output;
	/** Output cast as an IArrayReader. */
	private final IArrayReader outputReader;

	/**
	 * @param input     Storage the aggregates are read from.
	 * @param output    Storage the aggregate are saved into. It must contain an IArrayReader
	 */
	protected AAggregationBindingCloneable(final IArrayReader input, final IArrayWriter output) {
		super();
		this.input = input;
		this.output = output;
		// The output must also implement IArrayReader, otherwise construction fails with a
		// ClassCastException.
		this.outputReader = (IArrayReader) output;
	}

	/**
	 * Clones a read only aggregate to make it writable.
	 * @param aggregate the original aggregate
	 * @return a writable clone of the aggregate
	 */
	protected abstract K cloneAggregate(K aggregate);

	/**
	 * Test, from the output vector, if a cell is writable.
	 * @param position the position of the value to read
	 * @return <code>true</code> if the value is flagged as writable
	 */
	final boolean isWritable(int position) {
		// The boolean column beside each aggregate flags whether this binding may mutate that
		// aggregate in place.
		return outputReader.readBoolean(position);
	}

	/**
	 * Writes a new read only aggregate. The stored value is flagged as writable only if the output storage holds a
	 * different instance than the given aggregate.
	 * @param position the position of the value to write
	 * @param aggregate the new aggregate to write
	 */
	protected final void writeReadOnlyAggregate(int position, K aggregate) {
		// The write may store a copy rather than the given instance, so the value is read back to
		// see which one was kept.
		output.write(position, aggregate);
		K aggregateValue = readOutput(position);
		boolean foundSelf = aggregate == aggregateValue;
		// A copy made by the storage can be modified freely.
		output.writeBoolean(position, !foundSelf);
	}

	/**
	 * Writes a new writable aggregate and flags it as writable on the output.
	 * @param position the position of the value to write
	 * @param aggregate the new aggregate to write
	 */
	protected final void writeWritableAggregate(int position, K aggregate) {
		output.write(position, aggregate);
		output.writeBoolean(position, true);
	}

	/**
	 * Removes the aggregate and flag it as read only.
	 * @param toPosition the position of the value to remove
	 */
	protected final void removeAggregate(int toPosition) {
		// Clears the slot and marks it read only, so a later readWritableAggregate clones before
		// any mutation.
		output.write(toPosition, null);
		output.writeBoolean(toPosition, false);
	}

	/**
	 * Reads the aggregate without changing its mutability status.
	 * This explicit method (instead of using readOutput) allows to make the code intention obvious.
	 * @param position the position of the value
	 * @return the aggregate
	 */
	protected K readReadOnlyAggregate(int position) {
		return readOutput(position);
	}

	/**
	 * Reads the writable aggregate, can clone read only aggregate to make them writable.
	 * @param position the position of the value to read
	 * @return the writable aggregate
	 */
	protected final K readWritableAggregate(int position) {
		// A read-only aggregate may be shared with other storage, so it is cloned and the clone
		// stored before being handed out for mutation.
		if (!outputReader.readBoolean(position)) {
			final K newValue = cloneAggregate(readOutput(position));
			output.write(position, newValue);
			output.writeBoolean(position, true);
			// The clone must be stored as the same instance, or later mutations would not reach
			// the storage.
			assert newValue == readOutput(position);
			return newValue;
		} else {
			return readOutput(position);
		}
	}

	/**
	 * Read the position from the input storage.
	 * @param position the position to read the value from.
	 * @return the value read at this position.
	 */
	protected final K readInput(int position) {
		// Unchecked cast: the input storage must hold values of type K.
		return (K) input.read(position);
	}

	/**
	 * Read the position from the output storage.
	 * @param position the position to read the values from.
	 * @return the value read at that position.
	 */
	final K readOutput(int position) {
		return (K) outputReader.read(position);
	}

}
