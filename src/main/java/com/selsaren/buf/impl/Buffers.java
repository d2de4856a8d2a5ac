package com.selsaren.buf.impl;

import com.selsaren.buf.IBufferAllocator;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Helpers on the buffers of buffer chunks: bit flags stored in long buffers, and serialization.
 * <p>
 * A buffer is serialized as whether it is direct, its capacity, then its elements from index 0;
 * it is read back as a buffer of the same kind.
 */
public final class Buffers {

	/** Allocator of the deserialized heap buffers */
	private static final IBufferAllocator HEAP = new HeapBufferAllocator();

	/** Allocator of the deserialized direct buffers */
	private static final IBufferAllocator DIRECT = new DirectBufferAllocator();

	/**
	 * This class only holds static helpers and has no instances.
	 */
	private Buffers() {}

	/**
	 * Reads a bit: bit {@code position % 64} of the long at index {@code position / 64}.
	 *
	 * @param buffer the bits
	 * @param position the position of the bit
	 * @return the bit, 0 or 1
	 */
	public static int readBit(final LongBuffer buffer, final int position) {
		// position >>> 6 selects the long and position & 63 the bit. Position 130 reads bit 2 of
		// long 2.
		return (int) ((buffer.get(position >>> 6) >>> (position & 63)) & 1L);
	}

	/**
	 * Writes a bit, read by {@link #readBit(LongBuffer, int)}.
	 *
	 * @param buffer the bits
	 * @param position the position of the bit
	 * @param bit 0 to clear the bit, anything else to set it
	 */
	public static void writeBit(final LongBuffer buffer, final int position, final int bit) {
		final int index = position >>> 6;
		// The shift is done on 1L, not 1. An int shift would wrap modulo 32 and never reach bits
		// 32 to 63.
		final long mask = 1L << (position & 63);
		final long word = buffer.get(index);
		// This is a read then a put, not an atomic update. Two writers on bits of the same long
		// must not run concurrently.
		buffer.put(index, bit == 0 ? word & ~mask : word | mask);
	}

	/**
	 * Sets all the longs of a buffer to 0.
	 *
	 * @param buffer the buffer
	 */
	public static void zeroize(final LongBuffer buffer) {
		// This goes by capacity with absolute puts, so the whole buffer is cleared whatever its
		// position and limit.
		final int capacity = buffer.capacity();
		for (int i = 0; i < capacity; i++) {
			buffer.put(i, 0L);
		}
	}

	/**
	 * Creates an allocator from the name of its class, which has a public constructor without
	 * argument.
	 *
	 * @param allocatorClassName the name of the allocator class
	 * @return the allocator
	 * @throws ClassNotFoundException if the class cannot be found
	 */
	public static IBufferAllocator createAllocator(final String allocatorClassName) throws ClassNotFoundException {
		final Class<?> allocatorClass = Class.forName(allocatorClassName);
		try {
			// The class needs a public constructor without arguments. A class that does not
			// implement IBufferAllocator fails with a ClassCastException, which is not caught
			// here.
			return (IBufferAllocator) allocatorClass.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			// Reflective failures become an unchecked IllegalArgumentException, keeping the cause.
			// Only ClassNotFoundException stays checked.
			throw new IllegalArgumentException("Cannot create a buffer allocator of class " + allocatorClassName, e);
		}
	}

	/**
	 * @param direct whether the buffer to allocate is direct
	 * @return the allocator of that kind of buffer
	 */
	private static IBufferAllocator allocator(final boolean direct) {
		// Deserialization always uses these two fixed allocators, not any allocator created by
		// name, so only the direct flag is kept.
		return direct ? DIRECT : HEAP;
	}

	/**
	 * Writes a buffer.
	 *
	 * @param buffer the buffer
	 * @param out the output
	 * @throws IOException if the output fails
	 */
	public static void writeExternal(final ByteBuffer buffer, final ObjectOutput out) throws IOException {
		// The whole capacity is written, whatever the position and limit. Those are not kept, and
		// neither is the byte order: values go out through DataOutput, not as raw buffer bytes.
		out.writeBoolean(buffer.isDirect());
		out.writeInt(buffer.capacity());
		for (int i = 0; i < buffer.capacity(); i++) {
			out.writeByte(buffer.get(i));
		}
	}

	/**
	 * Writes a buffer.
	 *
	 * @param buffer the buffer
	 * @param out the output
	 * @throws IOException if the output fails
	 */
	public static void writeExternal(final ShortBuffer buffer, final ObjectOutput out) throws IOException {
		out.writeBoolean(buffer.isDirect());
		out.writeInt(buffer.capacity());
		for (int i = 0; i < buffer.capacity(); i++) {
			out.writeShort(buffer.get(i));
		}
	}

	/**
	 * Writes a buffer.
	 *
	 * @param buffer the buffer
	 * @param out the output
	 * @throws IOException if the output fails
	 */
	public static void writeExternal(final IntBuffer buffer, final ObjectOutput out) throws IOException {
		out.writeBoolean(buffer.isDirect());
		out.writeInt(buffer.capacity());
		for (int i = 0; i < buffer.capacity(); i++) {
			out.writeInt(buffer.get(i));
		}
	}

	/**
	 * Writes a buffer.
	 *
	 * @param buffer the buffer
	 * @param out the output
	 * @throws IOException if the output fails
	 */
	public static void writeExternal(final LongBuffer buffer, final ObjectOutput out) throws IOException {
		out.writeBoolean(buffer.isDirect());
		out.writeInt(buffer.capacity());
		for (int i = 0; i < buffer.capacity(); i++) {
			out.writeLong(buffer.get(i));
		}
	}

	/**
	 * Writes a buffer.
	 *
	 * @param buffer the buffer
	 * @param out the output
	 * @throws IOException if the output fails
	 */
	public static void writeExternal(final FloatBuffer buffer, final ObjectOutput out) throws IOException {
		out.writeBoolean(buffer.isDirect());
		out.writeInt(buffer.capacity());
		for (int i = 0; i < buffer.capacity(); i++) {
			out.writeFloat(buffer.get(i));
		}
	}

	/**
	 * Writes a buffer.
	 *
	 * @param buffer the buffer
	 * @param out the output
	 * @throws IOException if the output fails
	 */
	public static void writeExternal(final DoubleBuffer buffer, final ObjectOutput out) throws IOException {
		out.writeBoolean(buffer.isDirect());
		out.writeInt(buffer.capacity());
		for (int i = 0; i < buffer.capacity(); i++) {
			out.writeDouble(buffer.get(i));
		}
	}

	/**
	 * Reads a buffer written by {@link #writeExternal(ByteBuffer, ObjectOutput)}.
	 *
	 * @param in the input
	 * @return the buffer
	 * @throws IOException if the input fails
	 */
	public static ByteBuffer readExternalByte(final ObjectInput in) throws IOException {
		final boolean direct = in.readBoolean();
		// The flag must be read before the capacity, matching the write order. A negative capacity
		// makes the allocation throw IllegalArgumentException.
		final ByteBuffer buffer = allocator(direct).allocateByteBuffer(in.readInt());
		// The allocated capacity equals the count that was written, so the loop reads exactly the
		// stored elements.
		for (int i = 0; i < buffer.capacity(); i++) {
			buffer.put(i, in.readByte());
		}
		return buffer;
	}

	/**
	 * Reads a buffer written by {@link #writeExternal(ShortBuffer, ObjectOutput)}.
	 *
	 * @param in the input
	 * @return the buffer
	 * @throws IOException if the input fails
	 */
	public static ShortBuffer readExternalShort(final ObjectInput in) throws IOException {
		final boolean direct = in.readBoolean();
		final ShortBuffer buffer = allocator(direct).allocateShortBuffer(in.readInt());
		for (int i = 0; i < buffer.capacity(); i++) {
			buffer.put(i, in.readShort());
		}
		return buffer;
	}

	/**
	 * Reads a buffer written by {@link #writeExternal(IntBuffer, ObjectOutput)}.
	 *
	 * @param in the input
	 * @return the buffer
	 * @throws IOException if the input fails
	 */
	public static IntBuffer readExternalInt(final ObjectInput in) throws IOException {
		final boolean direct = in.readBoolean();
		final IntBuffer buffer = allocator(direct).allocateIntBuffer(in.readInt());
		for (int i = 0; i < buffer.capacity(); i++) {
			buffer.put(i, in.readInt());
		}
		return buffer;
	}

	/**
	 * Reads a buffer written by {@link #writeExternal(LongBuffer, ObjectOutput)}.
	 *
	 * @param in the input
	 * @return the buffer
	 * @throws IOException if the input fails
	 */
	public static LongBuffer readExternalLong(final ObjectInput in) throws IOException {
		final boolean direct = in.readBoolean();
		final LongBuffer buffer = allocator(direct).allocateLongBuffer(in.readInt());
		for (int i = 0; i < buffer.capacity(); i++) {
			buffer.put(i, in.readLong());
		}
		return buffer;
	}

	/**
	 * Reads a buffer written by {@link #writeExternal(FloatBuffer, ObjectOutput)}.
	 *
	 * @param in the input
	 * @return the buffer
	 * @throws IOException if the input fails
	 */
	public static FloatBuffer readExternalFloat(final ObjectInput in) throws IOException {
		final boolean direct = in.readBoolean();
		final FloatBuffer buffer = allocator(direct).allocateFloatBuffer(in.readInt());
		for (int i = 0; i < buffer.capacity(); i++) {
			buffer.put(i, in.readFloat());
		}
		return buffer;
	}

	/**
	 * Reads a buffer written by {@link #writeExternal(DoubleBuffer, ObjectOutput)}.
	 *
	 * @param in the input
	 * @return the buffer
	 * @throws IOException if the input fails
	 */
	public static DoubleBuffer readExternalDouble(final ObjectInput in) throws IOException {
		final boolean direct = in.readBoolean();
		final DoubleBuffer buffer = allocator(direct).allocateDoubleBuffer(in.readInt());
		for (int i = 0; i < buffer.capacity(); i++) {
			buffer.put(i, in.readDouble());
		}
		return buffer;
	}
}
