/*
 * Supplies four typed allocators for block vectors backed by native memory. Each subclass creates
 * its own direct block from the shared allocation settings and the native allocator given at
 * construction. It wraps a block, a pointer and a length into the matching typed block vector. It
 * permits reallocation only for vectors whose block is an instance of its own direct block class.
 * These three steps are overrides of hooks declared by ABlockVectorAllocator.
 */
package com.selsaren.vector.direct.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.selsaren.vector.impl.ABlockVectorAllocator;
import com.selsaren.vector.impl.DoubleBlockVector;
import com.selsaren.vector.impl.FloatBlockVector;
import com.selsaren.vector.impl.IntegerBlockVector;
import com.selsaren.vector.impl.LongBlockVector;

/**
 * Utility class for allocating ABlockVector
 */
public abstract class ADirectVectorAllocator<B extends IBlock> extends ABlockVectorAllocator<B> {
	/** Allocator used to get native chunks*/
	protected final INativeMemoryAllocator allocator;
	
	/**
	 * Protected constructor.
	 * @param allocationSettings allocation settings
	 * @param allocator allocator used on native chunks
	 */
	protected ADirectVectorAllocator(final IAllocationSettings allocationSettings, INativeMemoryAllocator allocator) {
		super(allocationSettings);
		// Kept for subclasses, which pass it to every block they create, so all blocks from one
		// allocator draw on the same native allocator.
		this.allocator = allocator;
	}
	
	/** {@link IntegerBlockVector} Allocator */
	public static class DirectIntegerVectorAllocator extends ADirectVectorAllocator<DirectIntegerVectorBlock> {
		
		/**
		 * Constructor.
		 * @param allocationSettings allocation settings
		 * @param allocator allocator used on native chunks
		 */
		public DirectIntegerVectorAllocator(final IAllocationSettings allocationSettings, INativeMemoryAllocator allocator) {
			super(allocationSettings, allocator);
		}

		@Override
		protected IntegerBlockVector<DirectIntegerVectorBlock> createVector(DirectIntegerVectorBlock chunk, int pointer,
				int length) {
			// Pairs the block with the pointer and length in an IntegerBlockVector typed to the
			// direct integer block.
			return new IntegerBlockVector<DirectIntegerVectorBlock>(chunk, pointer, length);
		}

		@Override
		protected DirectIntegerVectorBlock allocateBlock() {
			// Each call creates a new block from the current allocation settings and the shared
			// native allocator.
			return new DirectIntegerVectorBlock(getAllocationSettings(), allocator);
		}

		@Override
		protected boolean isReallocationPermitted(ABlockVector<?> vector) {
			// Vectors backed by any other block class, or by a null block since instanceof is
			// false for null, are refused.
			return (vector.getBlock() instanceof DirectIntegerVectorBlock);
		}
	}

	/** {@link DoubleBlockVector} Allocator */
	public static class DirectDoubleVectorAllocator extends ADirectVectorAllocator<DirectDoubleVectorBlock> {
		
		/**
		 * Constructor.
		 * @param allocationSettings allocation settings
		 * @param allocator allocator used on native chunks
		 */
		public DirectDoubleVectorAllocator(final IAllocationSettings allocationSettings, INativeMemoryAllocator allocator) {
			super(allocationSettings, allocator);
		}

		@Override
		protected DoubleBlockVector<DirectDoubleVectorBlock> createVector(DirectDoubleVectorBlock chunk, int pointer,
				int length) {
			// Same pairing as the integer allocator, producing a DoubleBlockVector.
			return new DoubleBlockVector<DirectDoubleVectorBlock>(chunk, pointer, length);
		}

		@Override
		protected DirectDoubleVectorBlock allocateBlock() {
			// Creates a fresh direct double block on every call.
			return new DirectDoubleVectorBlock(getAllocationSettings(), allocator);
		}

		@Override
		protected boolean isReallocationPermitted(ABlockVector<?> vector) {
			// Only vectors on a direct double block qualify for reallocation.
			return (vector.getBlock() instanceof DirectDoubleVectorBlock);
		}
	}

	/** {@link LongBlockVector} Allocator */
	public static class DirectLongVectorAllocator extends ADirectVectorAllocator<DirectLongVectorBlock> {
		
		/**
		 * Constructor.
		 * @param allocationSettings allocation settings
		 * @param allocator allocator used on native chunks
		 */
		public DirectLongVectorAllocator(final IAllocationSettings allocationSettings, INativeMemoryAllocator allocator) {
			super(allocationSettings, allocator);
		}

		@Override
		protected LongBlockVector<DirectLongVectorBlock> createVector(DirectLongVectorBlock chunk, int pointer, int length) {
			// Same pairing, producing a LongBlockVector.
			return new LongBlockVector<DirectLongVectorBlock>(chunk, pointer, length);
		}

		@Override
		protected DirectLongVectorBlock allocateBlock() {
			// Creates a fresh direct long block on every call.
			return new DirectLongVectorBlock(getAllocationSettings(), allocator);
		}

		@Override
		protected boolean isReallocationPermitted(ABlockVector<?> vector) {
			// Only vectors on a direct long block qualify for reallocation.
			return (vector.getBlock() instanceof DirectLongVectorBlock);
		}
	}

	/** {@link FloatBlockVector} Allocator */
	public static class DirectFloatVectorAllocator extends ADirectVectorAllocator<DirectFloatVectorBlock> {
		
		/**
		 * Constructor.
		 * @param allocationSettings allocation settings
		 * @param allocator allocator used on native chunks
		 */
		public DirectFloatVectorAllocator(final IAllocationSettings allocationSettings, INativeMemoryAllocator allocator) {
			super(allocationSettings, allocator);
		}

		@Override
		protected FloatBlockVector<DirectFloatVectorBlock> createVector(DirectFloatVectorBlock block, int pointer, int length) {
			// Same pairing, producing a FloatBlockVector.
			return new FloatBlockVector<DirectFloatVectorBlock>(block, pointer, length);
		}

		@Override
		protected DirectFloatVectorBlock allocateBlock() {
			// Creates a fresh direct float block on every call.
			return new DirectFloatVectorBlock(getAllocationSettings(), allocator);
		}

		@Override
		protected boolean isReallocationPermitted(ABlockVector<?> vector) {
			// Only vectors on a direct float block qualify for reallocation.
			return (vector.getBlock() instanceof DirectFloatVectorBlock);
		}
	}
}
