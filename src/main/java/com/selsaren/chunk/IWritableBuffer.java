package com.selsaren.chunk;

import com.selsaren.vector.IVector;

/**
 * Writable version of the {@link IArrayReader} and {@link IArrayWriter}.
 *
 */
public interface IWritableBuffer extends IArrayReader, IArrayWriter {

	/**
	 * Allocates a new vector with the selected position and size.
	 *
	 * @param position Chunk position of the allocated vector.
	 * @param vectorLength Size of the allocated vector in rows.
	 * @return Allocated vector.
	 */
	IVector allocateVector(int position, int vectorLength);

	/**
	 * Checks whether the vector at the selected chunk position can be modified in place.
	 *
	 * @param position Chunk position of the vector to check.
	 * @return true if the vector is writable.
	 */
	boolean isVectorWritable(int position);

	/**
	 * Reads the vector at the given position.
	 *
	 * @param position Desired vector position.
	 * @return The vector at that position.
	 */
	@Override
	default IVector readVector(int position) {
		return IArrayReader.super.readVector(position);
	}

	/**
	 * Provides access to the vector at the given position provided the input vector is writable. If the input vector is not writable, will return a copy of
	 * the input vector. If the input vector is non-existent, does not allocate a new vector and simply return the origin vector associated with the
	 * position.
	 *
	 * @param position position to read from.
	 * @return Writable version of the Vector at that position if it exists and is writable, or a copy if it is not writable, otherwise
	 *         returns the original vector (could be null).
	 *
	 */
	default IVector readWritableVector(int position) {
		// A null vector is returned as it is, without allocating a new vector.
		IVector target = readVector(position);
		// A non-writable vector is never changed in place. Its contents are copied into a newly
		// allocated vector of the same size at that position, and the copy is returned.
		if (null != target && !isVectorWritable(position)) {
			final IVector source = allocateVector(position, target.size());

			// The copy is needed because the allocated vector does not hold the old values.
			// Returning it without the copy would lose the existing contents.
			source.copyFrom(target);
			target = source;
		}
		return target;
	}

	/**
	 * Writes the given chunk value to the given position.
	 *
	 * @param position the position to write to
	 * @param value the value to write
	 */
	void write(int position, IVector value);

	@Override
	void write(int position, Object value);
}
