package com.selsaren.vector.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IVector;

/**
 * 
 * A {@link com.selsaren.vector.IVectorAllocator} that uses {@link IBlock blocks} as memory space.
 * 
 * @param <B> The type of the {@link IBlock} that the vectors belong to.
 * 
 *
 */
public abstract class ABlockVectorAllocator<B extends IBlock> extends AVectorAllocator {
	
	
	/** The latest memory chunk from which to allocate vectors*/
	protected B lastBlock;

	/**
	 * First free position in the current block.
	 */
	protected int firstFreePointer;

	/**
	 * What is the size of the vector blocks of the pool.
	 */
	protected int blockSizes;

	protected ABlockVectorAllocator(IAllocationSettings allocationSettings) {
		super(allocationSettings);
		this.blockSizes = allocationSettings.getVectorBlockSize();
		this.firstFreePointer = 0;
	}

	@Override
	public IVector copy(IVector toCopy) {
		if (toCopy == null) {
			return null;
		} else {
			// The clone gets fresh space from this allocator, so it may land in a different block
			// from the source.
			IVector clone = allocateNewVector(toCopy.size());
			clone.copyFrom(toCopy);
			return clone;
		}
	}

	@Override
	public IVector allocateNewVector(int length) {

		// A vector must fit inside one block, so any length above the block size fails here
		// instead of being split across blocks.
		if (length > this.blockSizes) {
			throw new IllegalStateException("One cannot allocate a vector of length " + length + " in a pool with blocks of size "
					+ this.blockSizes + ". Please increase the block size for vectors. ");
		} else if (length == 0) {
			// no need to allocate anything
			return EmptyVector.emptyVector(getComponentType());
		}

		// Example: with 100 slots used and a request of 30, the vector needs slots up to 130; if
		// the block size is 128 a new block is taken.
		final int requiredCapa = this.firstFreePointer + length;

		// allocate a new chunk in which the vector will reside.
		if (this.lastBlock == null || requiredCapa > blockSizes || this.lastBlock.isMostlyGarbage()) {
			// Hands back the unused tail of the current block before replacing it, so its
			// accounting stays balanced.
			reset();
			this.lastBlock = allocateBlock();

			// the allocator keeps its own reference on the block, released in reset()
			this.lastBlock.acquire();
		}

		// create the vector
		IVector vector = createVector(this.lastBlock, this.firstFreePointer, length);
		// keep memory exclusively reserved for this  vector
		this.lastBlock.acquire();

		// move the pointer
		this.firstFreePointer += length;

		// and return it
		return vector;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void reallocateVector(IVector vector) {
		// Vectors of other kinds, or refused by the subclass, are left untouched and the call does
		// nothing.
		if (vector instanceof ABlockVector && isReallocationPermitted((ABlockVector<?>) vector)) {
			final ABlockVector<B> v = (ABlockVector<B>) vector;
			final ABlockVector<B> copy = (ABlockVector<B>) copy(v);
			final B oldBlock = v.getBlock();

			// The vector is pointed at its copy before the old block is released, so it never
			// refers to released memory.
			v.update(copy);

			// now release the old memory
			oldBlock.release(vector.size());
		}
	}

	@Override
	public void release() {
		super.release();
		// Runs after the parent release so the allocator's own hold on the current block is
		// dropped last.
		reset();
	}

	protected void reset() {
		// release the reference to the last allocation slab
		final B oldLastBlock = this.lastBlock;
		// Cleared before releasing, so a failure in release cannot leave a released block as the
		// current one.
		this.lastBlock = null;
		if (oldLastBlock != null) {
			// Releases only the slots never handed out; each allocated vector keeps its own
			// acquire on the block.
			oldLastBlock.release(this.blockSizes - this.firstFreePointer);
		}
		// reset the pointer
		this.firstFreePointer = 0;
	}

	/**
	 * Creates a vector in the allocator.
	 * 
	 * @param block the block containing the vector
	 * @param position the position start of the vector in the store
	 * @param length its length
	 * 
	 * @return The vector
	 */
	protected abstract ABlockVector<B> createVector(B block, int position, int length);

	/**
	 * @return A new {@link IBlock block}.
	 */
	protected abstract B allocateBlock();

	/**
	 * 
	 * @param vectorToReallocate A vector to reallocate.
	 * 
	 * @return true if the given vector can be reallocated by this allocator.
	 */
	protected abstract boolean isReallocationPermitted(ABlockVector<?> vectorToReallocate);
}
