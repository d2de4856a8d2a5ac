/*
 * Hands out heap-array implementations of each chunk type, and array vector allocators chosen by
 * the component type of the allocation settings. Each primitive allocate method builds one
 * concrete array chunk class. The boolean flag chooses between a Nullable subclass and a plain
 * one, and the initial-value overloads always build the plain class. Buffer and native memory
 * allocation are left to the base class, which receives the two allocators passed in the
 * constructor.
 */
package com.selsaren.chunk.array.allocator.impl;

import com.selsaren.buf.impl.HeapBufferAllocator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.array.impl.ArrayChunkBoolean;
import com.selsaren.chunk.array.impl.ArrayChunkDouble;
import com.selsaren.chunk.array.impl.ArrayChunkDoubleNullable;
import com.selsaren.chunk.array.impl.ArrayChunkFloat;
import com.selsaren.chunk.array.impl.ArrayChunkFloatNullable;
import com.selsaren.chunk.array.impl.ArrayChunkInteger;
import com.selsaren.chunk.array.impl.ArrayChunkIntegerNullable;
import com.selsaren.chunk.array.impl.ArrayChunkLong;
import com.selsaren.chunk.array.impl.ArrayChunkLongNullable;
import com.selsaren.chunk.array.impl.ArrayChunkPositiveInteger;
import com.selsaren.chunk.direct.allocator.impl.UnsafeNativeMemoryAllocator;
import com.selsaren.chunk.impl.AChunkAllocator;
import com.selsaren.chunk.impl.ChunkObject;
import com.selsaren.store.Types;
import com.selsaren.vector.IVectorAllocator;
import com.selsaren.vector.array.impl.AArrayVectorAllocator;

/**
 * Chunk allocator that allocates array backed chunks.
 * @see ArrayChunkInteger
 */
public class ArrayChunkAllocator extends AChunkAllocator {
	/**
	 * The base class gets a heap buffer allocator and an UnsafeNativeMemoryAllocator, so this
	 * allocator creates array chunks but still has native memory available through its parent.
	 */
	public ArrayChunkAllocator() {
		super(new HeapBufferAllocator(), new UnsafeNativeMemoryAllocator());
	}

	@Override
	public <K> IChunk<K> allocateChunkObject(final int chunkSize) {
		// Object chunks ignore the array family and always use ChunkObject.
		return new ChunkObject<>(chunkSize);
	}

	@Override
	public IChunkBoolean allocateChunkBoolean(final int chunkSize) {
		return new ArrayChunkBoolean(chunkSize);
	}

	@Override
	public IChunkDouble allocateChunkDouble(final int chunkSize, final boolean nullable) {
		// The nullable flag only picks the class; both are sized by chunkSize alone.
		return nullable ? new ArrayChunkDoubleNullable(chunkSize) : new ArrayChunkDouble(chunkSize);
	}

	@Override
	public IChunkFloat allocateChunkFloat(final int chunkSize, final boolean nullable) {
		return nullable ? new ArrayChunkFloatNullable(chunkSize) : new ArrayChunkFloat(chunkSize);
	}

	@Override
	public IChunkInteger allocateChunkInteger(final int chunkSize, final boolean nullable) {
		return nullable ? new ArrayChunkIntegerNullable(chunkSize) : new ArrayChunkInteger(chunkSize);
	}

	/**
	 * Supplying an initial value always gives the non-nullable class, so a chunk built this way
	 * has no null tracking.
	 */
	@Override
	public IChunkInteger allocateChunkInteger(final int chunkSize, final int initialValue) {
		return new ArrayChunkInteger(chunkSize, initialValue);
	}

	@Override
	public IConcurrentChunkInteger allocateConcurrentChunkInteger(final int chunkSize, final int initialValue) {
		// The concurrent variant returns the same ArrayChunkInteger class as the plain one, so
		// that class must satisfy both interfaces.
		return new ArrayChunkInteger(chunkSize, initialValue);
	}

	@Override
	public IChunkLong allocateChunkLong(final int chunkSize, final boolean nullable) {
		return nullable ? new ArrayChunkLongNullable(chunkSize) : new ArrayChunkLong(chunkSize);
	}

	@Override
	public IChunkLong allocateChunkLong(final int chunkSize, final long initialValue) {
		return new ArrayChunkLong(chunkSize, initialValue);
	}

	@Override
	public IConcurrentChunkLong allocateConcurrentChunkLong(final int chunkSize, final long initialValue) {
		// As with integers, the concurrent long chunk is the ordinary ArrayChunkLong.
		return new ArrayChunkLong(chunkSize, initialValue);
	}

	@Override
	public IChunkPositiveInteger allocateChunkPositiveInteger(final int chunkSize, final int order) {
		// The order is passed through unchanged to the positive-integer chunk.
		return new ArrayChunkPositiveInteger(chunkSize, order);
	}

	/**
	 * Creates an array {@link IVectorAllocator} for the component type of the given settings.
	 *
	 * @param allocationSettings The settings of the vector
	 * @return A new array vector allocator
	 */
	@Override
	protected IVectorAllocator createInMemoryVectorAllocator(final IAllocationSettings allocationSettings) {
		// Content types: 48 = int, 64 = long, 80 = float, 96 = double
		switch (Types.getContentType(allocationSettings.getComponentType())) {
		case 48:
			return new AArrayVectorAllocator.ArrayIntegerVectorAllocator(allocationSettings);
		case 64:
			return new AArrayVectorAllocator.ArrayLongVectorAllocator(allocationSettings);
		case 80:
			return new AArrayVectorAllocator.ArrayFloatVectorAllocator(allocationSettings);
		case 96:
			return new AArrayVectorAllocator.ArrayDoubleVectorAllocator(allocationSettings);
		// Any content type outside the four cases fails here, so each new vector component type
		// needs its own case.
		default:
			throw new IllegalStateException("Unexpected type: " + Types.toString(allocationSettings.getComponentType()));
		}
	}
}
