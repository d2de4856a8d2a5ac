package com.selsaren.vector;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.impl.Vectors;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A block is a vector that has an absolute position independent from any IVector.
 *
 */
public interface IBlock extends IArrayWriter, IMemoryMonitored, IArrayReader {
	/** Id generator for all blocks. */
	AtomicInteger ID_GENERATOR = new AtomicInteger(Integer.MIN_VALUE);

	/** Returns true if the block contains a lot of deleted entries */
	default boolean isMostlyGarbage() {
		// A block whose garbage share equals the factor already counts as mostly garbage, because
		// the comparison is inclusive.
		return this.getPercentGarbage() >= Vectors.GARBAGE_COLLECTION_FACTOR;
	}

	/** Returns the percent of blocks that could be recycled */
	double getPercentGarbage();

	/**
	 * Whether this block is not referenced anymore by any block manager and can now be released.
	 *
	 * @return whether this block is not referenced anymore and can be released.
	 */
	default boolean isDead() {
		// By default a block is never reported as releasable. Implementations that track
		// references must override this.
		return false;
	}

	/**
	 * Get the {@link IAllocationSettings entry forge allocation settings}.
	 *
	 * @return the {@link IAllocationSettings entry forge allocation settings}.
	 */
	IAllocationSettings getAllocationSettings();

	/**
	 * Get the block size in bytes for a specific {@link IAllocationSettings entry forge allocation settings}.
	 *
	 * @param allocationSettings the {@link IAllocationSettings entry forge allocation settings}.
	 * @return int the block size in bytes.
	 */
	static int getBlockSizeInBytes(IAllocationSettings allocationSettings) {
		// This is a count of entries, not bytes. The shift below converts it to bytes.
		final int size = allocationSettings.getVectorBlockSize();

		// Content type 48 or 80 uses 4 bytes per entry, and 64 or 96 uses 8. For example, 1024
		// entries become 4096 or 8192 bytes.
		return switch (Types.getContentType(allocationSettings.getComponentType())) {
		case 48 -> size << 2;
		case 64 -> size << 3;
		case 80 -> size << 2;
		case 96 -> size << 3;
		// Any other content type has no block layout here and fails at once instead of returning a
		// size.
		default -> throw new IllegalStateException("Unexpected type: " + Types.getTypeString(allocationSettings.getComponentType()));
		};
	}


	/**
	 * Returns the id of the block. This local identifier is used by the
	 * PagingManager to keep track of the block.
	 *
	 * @return the local identifier of the block
	 */
	int getId();

	/**
	 * Returns the id of the binding
	 * @return the id of the binding
	 */
	int getBlockBindingId();

	/**
	 * Returns the size of the block.
	 * @return the size of the block
	 */
	int capacity();

	/**
	 * Returns the type of the entries in the block.
	 * @return the type of the entries in the block
	 */
	int getComponentType();

	/**
	 * Increments the reference counter of the block.
	 *
	 */
	void acquire();

	/**
	 * Decrements the reference counter of the block.
	 *
	 * @param version the current transaction version
	 */
	void release(int version);

	/**
	 * Transfers the content of the block into a native qfs vector.
	 *
	 * @param idx the index in the block
	 * @param v the vector write in
	 */
	void transfer(int idx, double[] v);

	/**
	 * Transfers the content of the block into a native qfs vector.
	 *
	 * @param idx the index in the block
	 * @param v the vector write in
	 */
	void transfer(int idx, float[] v);

	/**
	 * Transfers the content of the block into a native qfs vector.
	 *
	 * @param idx the index in the block
	 * @param v the vector write in
	 */
	void transfer(int idx, long[] v);

	/**
	 * Transfers the content of the block into a native qfs vector.
	 *
	 * @param idx the index in the block
	 * @param v the vector write in
	 */
	void transfer(int idx, int[] v);

	/**
	 * These writer and arithmetic methods are redeclared so that they apply to a range of this
	 * block's entries.
	 */
	void write(int idx, double[] v);

	void write(int idx, float[] v);

	void write(int idx, long[] v);

	void write(int idx, int[] v);

	@Override
	public void fillDouble(int start, int len, double d);

	@Override
	public void fillFloat(int start, int len, float f);

	@Override
	public void fillLong(int start, int len, long l);

	@Override
	public void fillInt(int start, int len, int i);

	@Override
	public void scale(int start, int len, double v);

	@Override
	public void scale(int start, int len, float v);

	@Override
	public void scale(int start, int len, long v);

	@Override
	public void scale(int start, int len, int v);

	@Override
	public void divide(int start, int len, long v);

	@Override
	public void divide(int start, int len, int v);

	@Override
	public void translate(int start, int len, double v);

	@Override
	public void translate(int start, int len, float v);

	@Override
	public void translate(int start, int len, long v);

	@Override
	public void translate(int start, int len, int v);

	// Additional stats relative to the representation and not to the block content
	int hashCode(int offset, int length);

	/**
	 * These range statistics work on the slice [offset, offset + length) of the block, not on the
	 * whole block.
	 */
	@Override
	IPrimitiveIterator topK(int offset, int length, int k);

	@Override
	IPrimitiveIterator bottomK(int offset, int length, int k);

	@Override
	int[] topKIndices(int offset, int length, int k);

	@Override
	int[] bottomKIndices(int offset, int length, int k);

	@Override
	double quantileDouble(int offset, int length, double q);

	@Override
	float quantileFloat(int offset, int length, double q);

	@Override
	long quantileLong(int offset, int length, double q);

	@Override
	int quantileInt(int offset, int length, double quantile);

	@Override
	int quantileIndex(int offset, int length, double q);

	/**
	 * Returns the type of allocation used for the block.
	 *
	 * @return the type of allocation
	 */
	AllocationType getAllocation();
}
