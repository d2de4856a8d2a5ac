/*
 * Stands in for a block whose data has been discarded, as one shared instance behind the IBlock
 * interface. Every read, write, in-place arithmetic, bulk transfer, ranking, quantile and metadata
 * method throws DiscardedDataException, so code that still holds a reference fails at once instead
 * of seeing stale values. Only three methods return normally: getMemoryStatistic, isDead and
 * getAllocation. A caller can therefore use isDead to tell that a block is discarded before it
 * touches the data.
 */
package com.selsaren.vector.impl;

import com.ixdaro.memory.DiscardedDataException;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IBlock;

/**
 * A block whose data has been discarded: every data access throws a {@link DiscardedDataException}.
 *
 */
public class TombStoneBlock implements IBlock {

	/** The block instance */
	public static final IBlock INSTANCE = new TombStoneBlock();

	/**
	 * Private so that INSTANCE stays the only tombstone, and holders of the shared block can test
	 * for it by reference.
	 */
	private TombStoneBlock() {
		// Only instance
	}
	
	/**
	 * Even asking whether a position holds null throws, so no position can be probed, including
	 * position 0 or an out-of-range index.
	 */
	@Override
	public boolean isNull(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public Object read(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public double readDouble(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public float readFloat(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public long readLong(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public int readInt(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public boolean readBoolean(int position) {
		throw new DiscardedDataException();
	}

	/**
	 * Writes are refused like reads, so a late writer fails instead of filling a block that no
	 * longer has storage.
	 */
	@Override
	public void writeDouble(int position, double value) {
		throw new DiscardedDataException();
	}

	@Override
	public void writeFloat(int position, float value) {
		throw new DiscardedDataException();
	}

	@Override
	public void writeLong(int position, long value) {
		throw new DiscardedDataException();
	}

	@Override
	public void writeInt(int position, int value) {
		throw new DiscardedDataException();
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		throw new DiscardedDataException();
	}

	/**
	 * The add methods read and then store in place, and they throw before either step.
	 */
	@Override
	public void addDouble(int position, double addedValue) {
		throw new DiscardedDataException();
	}

	@Override
	public void addFloat(int position, float addedValue) {
		throw new DiscardedDataException();
	}

	@Override
	public void addLong(int position, long addedValue) {
		throw new DiscardedDataException();
	}

	@Override
	public void addInt(int position, int addedValue) {
		throw new DiscardedDataException();
	}

	/**
	 * Identity and binding ids are refused too, so this block cannot be matched back to the block
	 * it replaced.
	 */
	@Override
	public int getId() {
		throw new DiscardedDataException();
	}

	@Override
	public int getBlockBindingId() {
		throw new DiscardedDataException();
	}

	/**
	 * The capacity is also unavailable, so a caller cannot size a copy of this block from it.
	 */
	@Override
	public int capacity() {
		throw new DiscardedDataException();
	}

	@Override
	public int getComponentType() {
		throw new DiscardedDataException();
	}

	/**
	 * Reference counting throws as well, so a caller that acquires a block before reading it fails
	 * at acquire rather than at the first read.
	 */
	@Override
	public void acquire() {
		throw new DiscardedDataException();
	}

	/**
	 * Releasing also throws, whatever the count passed in, even zero.
	 */
	@Override
	public void release(int v) {
		throw new DiscardedDataException();
	}

	/**
	 * Bulk transfers throw before anything is copied, so the destination array is left exactly as
	 * it was.
	 */
	@Override
	public void transfer(int position, double[] dest) {
		throw new DiscardedDataException();
	}

	@Override
	public void transfer(int position, float[] dest) {
		throw new DiscardedDataException();
	}

	@Override
	public void transfer(int position, long[] dest) {
		throw new DiscardedDataException();
	}

	@Override
	public void transfer(int position, int[] dest) {
		throw new DiscardedDataException();
	}

	@Override
	public void write(int position, Object value) {
		throw new DiscardedDataException();
	}

	@Override
	public void write(int position, double[] src) {
		throw new DiscardedDataException();
	}

	@Override
	public void write(int position, float[] src) {
		throw new DiscardedDataException();
	}

	@Override
	public void write(int position, long[] src) {
		throw new DiscardedDataException();
	}

	@Override
	public void write(int position, int[] src) {
		throw new DiscardedDataException();
	}

	/**
	 * The fill, scale, divide and translate range operations all throw for any position and
	 * length, including a length of zero.
	 */
	@Override
	public void fillDouble(int position, int lgth, double v) {
		throw new DiscardedDataException();

	}

	@Override
	public void fillFloat(int position, int lgth, float v) {
		throw new DiscardedDataException();

	}

	@Override
	public void fillLong(int position, int lgth, long v) {
		throw new DiscardedDataException();

	}

	@Override
	public void fillInt(int position, int lgth, int v) {
		throw new DiscardedDataException();

	}

	@Override
	public void scale(int position, int lgth, double v) {
		throw new DiscardedDataException();

	}

	@Override
	public void scale(int position, int lgth, float v) {
		throw new DiscardedDataException();
	}

	@Override
	public void scale(int position, int lgth, long v) {
		throw new DiscardedDataException();

	}

	@Override
	public void scale(int position, int lgth, int v) {
		throw new DiscardedDataException();

	}

	@Override
	public void divide(int position, int lgth, long v) {
		throw new DiscardedDataException();

	}

	@Override
	public void divide(int position, int lgth, int v) {
		throw new DiscardedDataException();

	}

	@Override
	public void translate(int position, int lgth, double v) {
		throw new DiscardedDataException();
	}

	@Override
	public void translate(int position, int lgth, float v) {
		throw new DiscardedDataException();

	}

	@Override
	public void translate(int position, int lgth, long v) {
		throw new DiscardedDataException();

	}

	@Override
	public void translate(int position, int lgth, int v) {
		throw new DiscardedDataException();

	}

	/**
	 * This throws only for the range hash; the no-argument hashCode inherited from Object still
	 * works, so the singleton can sit in hash-based collections.
	 */
	@Override
	public int hashCode(int position, int length) {
		throw new DiscardedDataException();
	}

	/**
	 * The top/bottom-k and quantile queries throw before they look at k or r, so invalid arguments
	 * are never reported here.
	 */
	@Override
	public IPrimitiveIterator topK(int position, int lgth, int k) {
		throw new DiscardedDataException();

	}

	@Override
	public IPrimitiveIterator bottomK(int position, int lgth, int k) {
		throw new DiscardedDataException();

	}

	@Override
	public int[] topKIndices(int position, int lgth, int k) {
		throw new DiscardedDataException();

	}

	@Override
	public int[] bottomKIndices(int position, int lgth, int k) {
		throw new DiscardedDataException();

	}

	@Override
	public double quantileDouble(int position, int lgth, double r) {
		throw new DiscardedDataException();

	}

	@Override
	public float quantileFloat(int position, int lgth, double r) {
		throw new DiscardedDataException();

	}

	@Override
	public long quantileLong(int position, int lgth, double r) {
		throw new DiscardedDataException();

	}

	@Override
	public int quantileInt(int position, int lgth, double r) {
		throw new DiscardedDataException();

	}

	@Override
	public int quantileIndex(int position, int lgth, double r) {
		throw new DiscardedDataException();

	}

	/**
	 * Does not throw, so memory monitoring can walk over discarded blocks without failing. Each
	 * call builds a new statistic that records only this class as the creator.
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder().withCreatorClasses(getClass()).build();
	}

	/**
	 * The garbage ratio throws even though the block holds no data.
	 */
	@Override
	public double getPercentGarbage() {
		throw new DiscardedDataException();
	}

	/**
	 * The one way to detect the tombstone without catching an exception.
	 */
	@Override
	public boolean isDead() {
		return true;
	}
	
	/**
	 * Always reports DIRECT, whatever allocation the discarded block had.
	 */
	@Override
	public AllocationType getAllocation() {
		return AllocationType.DIRECT;
	}

	/**
	 * The settings are refused, so a caller cannot allocate a replacement block from them.
	 */
	@Override
	public IAllocationSettings getAllocationSettings() {
		throw new DiscardedDataException();
	}
}
