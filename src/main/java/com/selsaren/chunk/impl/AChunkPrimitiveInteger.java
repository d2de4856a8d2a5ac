package com.selsaren.chunk.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.store.IChunkFactory;

/**
 * Base of the chunks storing ints on a fixed number of bits.
 */
public abstract class AChunkPrimitiveInteger extends AChunk<Integer> implements IChunkPrimitiveInteger {

	private static final long serialVersionUID = 1L;

	/**
	 * Whether the given value can be stored in this chunk; a value that cannot be stored is never
	 * found in it. Chunks of fewer bits than an int narrow this.
	 *
	 * @param value the value
	 * @return true when the chunk can hold the value
	 */
	protected boolean inRange(final int value) {
		// Chunks narrower than an int override this so that out-of-range values can be skipped.
		return true;
	}

	@Override
	public boolean equals(final int position, final int value) {
		return readInt(position) == value;
	}

	@Override
	public IChunk<Integer> compress(final IRowMapping mapping, final int[] out, final int newMaxSize,
			final IChunkFactory<Integer> underlyingChunkCreator) {
		// The same shared helper as the native-memory variant is used, so both compress alike.
		return ChunkCompressionUtil.compressChunkInteger(this, mapping, out, newMaxSize, underlyingChunkCreator);
	}

}
