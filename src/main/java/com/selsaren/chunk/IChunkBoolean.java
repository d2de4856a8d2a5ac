package com.selsaren.chunk;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;

/**
 * Boolean chunk.
 */
public interface IChunkBoolean extends IChunk<Boolean> {

	/**
	 * Fills the chunk with the value.
	 * @param value
	 */
	void fill(final boolean value);

	/**
	 * Returns true if the given position contains the given value.
	 *
	 * @param position The index of the value inside the chunk (0-based)
	 * @param value The value to compare to.
	 * @return True if the value is at the chunk position boolValue.
	 */
	boolean equals(int position, boolean value);

	@Override
	default boolean isPrimitive() {
		return true;
	}

	@Override
	default int getBindingType() {
		// Binding type code for boolean chunks; each typed chunk interface returns a distinct
		// fixed code.
		return 0;
	}

	/**
	 * Goes through readBoolean to avoid boxing a Boolean for each copied cell.
	 */
	@Override
	default void copyInto(final int position, final IWritableCell cell) {
		// Optimized boolean chunk to chunk copy
		cell.writeBoolean(this.readBoolean(position));
	}

	@Override
	default void writeFromCell(final int position, final IReadableCell cell) {
		// Optimized boolean chunk to chunk copy
		this.writeBoolean(position, cell.readBoolean());
	}

}
