/*
 * Stores one block of double values in a DoubleBuffer and implements block operations on it. These
 * cover single and bulk reads and writes, in-place add, fill, scale and translate over a range, a
 * hash over a range, top-k and bottom-k selection, and nearest-rank quantiles. Every access uses
 * absolute get(index) and put(index, v), so the buffer's position and limit are never moved, and
 * each range is given as a start pointer plus a length. Methods that read existing values call
 * ActiveCollector.needsFencing(true) before reading; pure writes and fills do not. Inputs of other
 * numeric types are widened to double before being stored.
 */
package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.heap.impl.MaxHeapDouble;
import com.selsaren.heap.impl.MaxHeapDoubleWithIndices;
import com.selsaren.heap.impl.MinHeapDouble;
import com.selsaren.heap.impl.MinHeapDoubleWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.nio.DoubleBuffer;

/**
 * Implementation of {@link IBlock} for block of primitive values backed by a {@link DoubleBuffer}.
 * Methods reading from the buffer have a fenced call to {@link ActiveCollector#needsFencing(boolean)}.
 *
 */
public class BufferDoubleVectorBlock extends ABufferVectorBlock<DoubleBuffer> {
    public BufferDoubleVectorBlock(IAllocationSettings allocationSettings, DoubleBuffer buffer){
        super(allocationSettings, buffer);
    }

    /**
     * Returns the backing buffer itself, so changes made through it are seen by this block.
     */
    public DoubleBuffer getBuffer(){
        return this.buffer;
    }

    @Override
    public int getComponentType() {
        return Types.TYPE_DOUBLE;
    }

    @Override
    public void transfer(int p, double[] d) {
		ActiveCollector.needsFencing(true);
		final int lgth = d.length;
		final DoubleBuffer b = this.buffer;
		// Copies d.length values starting at p into d; for example p=5 with a 3-slot array reads
		// indices 5, 6 and 7. A range past the buffer end makes get throw
		// IndexOutOfBoundsException.
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			d[i] = b.get(pos);
		}
    }


	@Override
	public Object read(int pointer){
		// The double is boxed as a Double.
		return this.readDouble(pointer);
	}

	@Override
	public double readDouble(int pointer) {
		ActiveCollector.needsFencing(true);
		return this.buffer.get(pointer);
	}

	@Override
	public void write(int p, int[] d) {
		final int lgth = d.length;
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, d[i]);
		}
	}

	@Override
	public void write(int p, long[] d) {
		final int lgth = d.length;
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 // Each long is widened to double, so values beyond 2^53 in magnitude may be rounded.
			 b.put(pos, d[i]);
		}
	}

	@Override
	public void write(int p, float[] d) {
		final int lgth = d.length;
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, d[i]);
		}
	}

	@Override
	public void write(int p, double[] d) {
		final int lgth = d.length;
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, d[i]);
		}
	}


	@Override
	public void write(int pointer, Object value){
		// Any Number is stored through its doubleValue; null or a non-numeric value is ignored and
		// leaves the slot unchanged.
		if(value instanceof Number){
			this.writeDouble(pointer, ((Number) value).doubleValue());
		}
	}

	@Override
	public void writeInt(int pointer, int v) {
		this.writeDouble(pointer, v);
	}

	@Override
	public void writeLong(int pointer, long v) {
		this.writeDouble(pointer, v);
	}


	@Override
	public void writeFloat(int pointer, float v) {
		this.writeDouble(pointer, v);
	}

	@Override
	public void writeDouble(int pointer, double v) {
		this.buffer.put(pointer, v);
	}

	@Override
	public void addInt(int pointer, int addedValue) {
		this.addDouble(pointer, addedValue);
	}

	@Override
	public void addLong(int pointer, long addedValue) {
		this.addDouble(pointer, addedValue);
	}

	@Override
	public void addFloat(int pointer, float addedValue) {
		this.addDouble(pointer, addedValue);
	}

	@Override
	public void addDouble(int pointer, double addedValue) {
		ActiveCollector.needsFencing(true);
		// This is a read-modify-write on one slot, and the fence above comes before the read of
		// the current value.
		this.buffer.put(pointer,  this.buffer.get(pointer) + addedValue );
	}



	@Override
	public void fillDouble(int p, int lgth, double v) {
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 // Writes v into lgth slots starting at p; a length of zero or less writes nothing.
			 b.put(pos, v);
		}
	}

	@Override
	public void fillFloat(int p, int lgth, float v) {
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 // Each float is widened to double exactly.
			 b.put(pos, v);
		}
	}

	@Override
	public void fillLong(int p, int lgth, long v) {
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, v);
		}
	}

	@Override
	public void fillInt(int p, int lgth, int v) {
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, v);
		}
	}

	@Override
	public void scale(int p, int lgth, int v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 // The int factor is promoted to double before multiplying; for example v=3 on 2.5
			 // stores 7.5.
			 b.put(pos, v * b.get(pos));
		}
	}



	@Override
	public void scale(int p, int lgth, long v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, v * b.get(pos));
		}
	}

	@Override
	public void scale(int p, int lgth, float v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, v * b.get(pos));
		}
	}

	@Override
	public void scale(int p, int lgth, double v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, v * b.get(pos));
		}
	}

	@Override
	public void translate(int p, int lgth, int v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 // Adds v to each slot in place; for example v=-1 turns 2.5 into 1.5.
			 b.put(pos, v + b.get(pos));
		}
	}



	@Override
	public void translate(int p, int lgth, long v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, v + b.get(pos));
		}
	}

	@Override
	public void translate(int p, int lgth, float v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, v + b.get(pos));
		}
	}

	@Override
	public void translate(int p, int lgth, double v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = p; i < lgth; i++, pos++) {
			 b.put(pos, v + b.get(pos));
		}
	}

	@Override public int hashCode(int begin, int length){
		ActiveCollector.needsFencing(true);
		int result = 1;
		final DoubleBuffer b = this.buffer;
		for(int i = 0, pos = begin; i < length; i++, pos++){
			// This is the same formula as java.util.Arrays.hashCode for a double array, so a range
			// hashes like an array holding the same values, wherever the range starts.
			final long bits = Double.doubleToLongBits(b.get(pos));
    		result = 31 * result + (int)(bits ^ (bits >>> 32));
		}
		return result;
	}

	@Override
	public IPrimitiveIterator topK(int p, int lgth, int k) {
		// Returns the heap itself, which holds the k largest values of the range.
		return this.topKMinHeapDouble(p, lgth, k);
	}

	protected MinHeapDouble topKMinHeapDouble(int p, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		MinHeapDouble h = new MinHeapDouble(k);
		final int end = p + lgth;
		for (int i = p; i < end; i++) {
            int s = h.size();
            final double item = b.get(i);
            // The heap keeps the k largest values seen so far, with the smallest on top. A new
            // item enters while the heap is not full, or when it beats that smallest value, which
            // is polled first. Ties with the top do not enter, so equal values seen earlier are
            // kept. For example, k=2 over 4,1,7,5: 4 and 1 fill the heap, 7 evicts 1 and 5 evicts
            // 4, leaving 5 and 7.
            if (s < k || item > h.peek()) {
                if (s == k) {
                    h.poll();
                }
                h.add(item);
            }
        }
		return h;
	}

	protected MinHeapDoubleWithIndices topKMinHeapWithIndicesDouble(int p, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		MinHeapDoubleWithIndices h = new MinHeapDoubleWithIndices(k);
		final int end = p + lgth;
		for (int i = p; i < end; i++) {
            int s = h.size();
            final double item = b.get(i);
            if (s < k || item > h.peek()) {
                if (s == k) {
                    h.poll();
                }
                // Indices are stored relative to p, so the first value of the range has index 0.
                h.add(item, i - p);
            }
        }
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(int p, int lgth, int k) {
		return this.bottomKMaxHeapDouble(p, lgth, k);
	}

	protected MaxHeapDouble bottomKMaxHeapDouble(int p, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		MaxHeapDouble h = new MaxHeapDouble(k);
		final int end = p + lgth;
		for (int i = p; i < end; i++) {
            int s = h.size();
            final double item = b.get(i);
            // This mirrors the top-k loop with a max heap: it keeps the k smallest values with the
            // largest of them on top, and that top is replaced only by a strictly smaller item.
            if (s < k || item < h.peek()) {
                if (s == k) {
                    h.poll();
                }
                h.add(item);
            }
        }
		return h;
	}

	protected MaxHeapDoubleWithIndices bottomKMaxHeapWithIndicesDouble(int p, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer b = this.buffer;
		MaxHeapDoubleWithIndices h = new MaxHeapDoubleWithIndices(k);
		final int end = p + lgth;
		for (int i = p; i < end; i++) {
            int s = h.size();
            final double item = b.get(i);
            if (s < k || item < h.peek()) {
                if (s == k) {
                    h.poll();
                }
                h.add(item, i - p);
            }
        }
		return h;
	}

	@Override
	public int[] topKIndices(int p, int lgth, int k) {
		MinHeapDoubleWithIndices h = this.topKMinHeapWithIndicesDouble(p, lgth, k);
		// The heap is sorted before its indices are read; the returned indices are offsets from p.
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(int p, int lgth, int k) {
		MaxHeapDoubleWithIndices h = this.bottomKMaxHeapWithIndicesDouble(p, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public double quantileDouble(int p, int lgth, double r) {
		// Only orders in (0, 1] are accepted; zero, negatives and values above 1 throw.
		if (r <= 0.0 || r > 1.0) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}
		// The side chosen keeps the heap small. With rank n from nearestRank, the n-th smallest
		// equals the smallest of the lgth - n + 1 largest; for example lgth=10 and n=9 keeps the
		// two largest and peeks the smaller. Below one half, the max heap of the n smallest has
		// that value on top.
		if (r >= 0.5) {
			return this.topKMinHeapDouble(p, lgth, lgth - nearestRank(lgth, r) + 1).peek();
		}
		else {
			return this.bottomKMaxHeapDouble(p, lgth, nearestRank(lgth, r)).peek();
		}
	}

	@Override
	public int quantileIndex(int p, int lgth, double r) {
		if (r <= 0.0 || r > 1.0) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}
		if (r >= 0.5) {
			// Uses the same selection as quantileDouble, but returns the position of the chosen
			// value as an offset from p.
			return this.topKMinHeapWithIndicesDouble(p, lgth, lgth - nearestRank(lgth, r) + 1).peekIndex();
		}
		else {
			return this.bottomKMaxHeapWithIndicesDouble(p, lgth, nearestRank(lgth, r)).peekIndex();
		}
	}

	/**
	 * The id is registered once when the class is initialized, and every instance reports the same
	 * id.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(BufferDoubleVectorBlock.class);
	@Override
	public int getBlockBindingId() {
		return BINDING_ID;
	}
}
