package com.selsaren.multiversion;

import com.selsaren.memory.ICompressible;
import com.selsaren.monitoring.memory.IMemoryMonitored;

/**
 * Interface for objects that keep data in a chunk component that can be discarded.
 * Discarding the data frees its memory consumption so it's used when discarding versions.
 *
 */
public interface IDiscardableChunkComponent extends IMemoryMonitored,ICompressible {

	/**
	 * Discards the data stored in the specified chunk component.
	 * <br><b>The data can't be retrieved </b>
	 * 
	 * @param chunkIndex
	 *            - The index of the chunk to discard
	 * @return a task that will be executed after all discards and that needs to be execute on each DiscardableChunkComponent before the data can actually be garbage collected.
	 */	
	abstract Runnable discardChunk(final int chunkIndex);

	/**
	 * This method might be useful to see if a chunk is already discarded.
	 * In this case you might not want to execute lengthy operation such as {@link #compress()} that usually happen on all chunk.
	 *
	 * @param chunkIndex the chunk component index to test
	 *
	 * @return true if the chunk at the given index is already discarded
	 */
	boolean isChunkDiscarded(int chunkIndex);

}
