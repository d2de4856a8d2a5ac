/*
 * Wraps a primitive integer chunk whose width, its order, is chosen by newChunk, and builds a
 * wider one through upgrade when a larger order is asked for. The allocator supplies buffers for
 * each new inner chunk and is serialized by class name so readExternal can rebuild it.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.impl.AChunkPositiveInteger;
import com.selsaren.chunk.impl.ChunkSingleInteger;
import com.selsaren.chunk.impl.Chunks;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Primitive chunk that uses a {@link java.nio.Buffer} as storage.
 * The order of the buffer will grow to be able to contain the provided objects.
 */
public class BufferChunkPositiveInteger extends AChunkPositiveInteger {

	protected IBufferAllocator allocator;
	
	public BufferChunkPositiveInteger() {
		super();
	}
	
	public BufferChunkPositiveInteger(int capacity, IBufferAllocator allocator) {
		this(capacity, 0, allocator);
	}
	
	public BufferChunkPositiveInteger(int capacity, int order, IBufferAllocator allocator) {
		this(newChunk(capacity, order, allocator), allocator);
	}
	
	public BufferChunkPositiveInteger(IChunkPrimitiveInteger chunk, IBufferAllocator allocator) {
		super(chunk);
		this.allocator = allocator;
	}
	
	/**
	 * Picks the first chunk type whose order bound holds the request: order 0 or below gives a
	 * single-value chunk, 3 gives the hexa chunk, 12 gives the shorts chunk, and anything above 31
	 * throws.
	 */
	public static IChunkPrimitiveInteger newChunk(int capacity, int order, IBufferAllocator allocator) {
		if (order <= 0) {
			return new ChunkSingleInteger(capacity, 0);
		} else if (order <= 1) {
			return new BufferChunkPrimitiveBits(capacity, allocator);
		} else if (order <= 2) {
			return new BufferChunkPrimitiveQuad(capacity, allocator);
		} else if (order <= 4) {
			return new BufferChunkPrimitiveHexa(capacity, allocator);
		} else if (order <= 8) {
			return new BufferChunkPrimitiveBytes(capacity, allocator);
		} else if (order <= 16) {
			return new BufferChunkPrimitiveShorts(capacity, allocator);
		} else if (order <= 24) {
			return new BufferChunkPrimitiveTriBytes(capacity, allocator);
		} else if (order <= 31) {
			return new BufferChunkPrimitiveInts(capacity, allocator);
		} else {
			throw new IllegalArgumentException("The maximum order for primitive chunks is 31: " + order);
		}
	}

	@Override
	public IChunkPrimitiveInteger upgrade(int order) {
		final IChunkPrimitiveInteger previous = getInternalChunk();

		// Returns the wider chunk without installing it; a same or lower order returns the current
		// chunk unchanged.
		if (order > previous.getOrder()) {
			// Upgrade
			final IChunkPrimitiveInteger newChunk = newChunk(capacity(), order, allocator);
			// An order-0 previous chunk is not copied, so the new chunk keeps its freshly
			// allocated contents. Otherwise all capacity() rows are copied, starting at row 0.
			if (previous.getOrder() > 0) {
				final IChunkBinding binding = Chunks.bind(previous, newChunk);
				binding.copy(0, 0, capacity());
			}

			return newChunk;
		} else {
			// Didn't need to upgrade
			return previous;
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The allocator class name follows the superclass state, and readExternal reads the two in
		// the same order.
		out.writeUTF(allocator.getClass().getName());
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		final String allocatorClassName = in.readUTF();
		allocator = Buffers.createAllocator(allocatorClassName);
	}
}
