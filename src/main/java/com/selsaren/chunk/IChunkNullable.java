package com.selsaren.chunk;

import com.selsaren.store.IChunkFactory;

/**
 * An chunk that contains extra information about nullity of its elements.
 */
public interface IChunkNullable<K> extends IChunk<K>, IArrayNullable {

	/**
	 * It is necessary to override interface
	 * {@link IChunk#compress(IRowMapping, int[], int, IChunkFactory)} to have a dedicated method
	 * for nullable chunks compression. That way, we preserve the fact that those chunks can contain null values of
	 * their wrapped type, even when the wrapped getChunk is not nullable.
	 *
	 * @see IChunk#compress(IRowMapping, int[], int, IChunkFactory)
	 */
	IChunk<K> compressAsNotNullable(final IRowMapping mapping, final int[] out, final int newMaxSize, final IChunkFactory<K> underlyingChunkCreator);

	/**
	 * Destroy null flags for that getChunk.
	 *
	 * @return the cleanup action.
	 * @throws IllegalStateException when chunk is already destroyed.
	 */
	Runnable destroyNullFlags();

}
