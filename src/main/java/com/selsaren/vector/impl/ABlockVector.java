package com.selsaren.vector.impl;

import com.ixdaro.memory.DiscardedDataException;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.pool.impl.NamedThread;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.util.impl.EnvTest;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IRandomAccessVector;

import java.io.ObjectStreamException;

/**
 * Base abstract class for the block vector.
 * <p>
 * The vector is implemented as a pointer into a block.
 * The block contains data items like a classic array, and
 * the offset is simply the position at which data items are written / read.
 * <p>
 * Using a long, we store the blockID and the offset at the same time.
 * <p>
 * Methods changing the position or block are made volatile, so that when we change the block,
 * other threads see the blockID change.
 * <p>
 * References to the vector are counted and, when the last one is released,
 * the underlying block is released.
 */
public abstract class ABlockVector<B extends IBlock> extends AVector implements IBlockVector<B> {

	private static final long serialVersionUID = 1L;

	/** The underlying block */
	protected IBlock block;
	
	/** The block id and the index in the block from which the data of this vector starts, packed in a long */
	protected long position;

	/** The size of this vector */
	protected final int length;
	
	/** Offset of the field {@link #block} in this class */
	protected static final long BLOCK_FIELD_OFFSET = UnsafeUtil.getFieldOffset(ABlockVector.class, "block");

	/** Offset of the field {@link #position} in this class */
	protected static final long POSITION_FIELD_OFFSET = UnsafeUtil.getFieldOffset(ABlockVector.class, "position");

	/** Number of references to this vector */
	protected volatile int refCount;

	/** Offset of the field {@link #refCount} in this class */
	protected static final long REF_COUNT_FIELD_OFFSET = UnsafeUtil.getFieldOffset(ABlockVector.class, "refCount");

	/**
	 * Constructor
	 *
	 * @param block A block containing data we want to view
	 * @param position The offset of this vector inside the block
	 * @param length The length of this vector
	 */
	protected ABlockVector(B block, int position, int length) {
		this.block = block;
		this.length = length;
		// The block id goes in the high part and the in-block offset in the low part, so a reader
		// can tell whether a position belongs to the block it read.
		this.position = Bits.pack(block.getId(), position);
	}

	@Override
	public long getPosition() {
		return this.position;
	}

	@Override
	public long getPositionVolatile() {
		return UnsafeUtil.getLongVolatile(this, POSITION_FIELD_OFFSET);
	}

	@SuppressWarnings("unchecked")
	@Override
	public B getBlock() {
		// Marks that this access needs fencing before the block field is read.
		ActiveCollector.needsFencing(true);
		final IBlock localBlock = this.block;
		// The tombstone is installed once the last reference is released; reading through it would
		// touch released memory, so it is rejected here.
		if (localBlock instanceof TombStoneBlock) {
			throw new DiscardedDataException();
		}
		return (B) localBlock;
	}

	@Override
	public void acquireReference() {
		// Forbid acquiring an already released vector
		assert block != TombStoneBlock.INSTANCE : "Acquiring an already released vector!";
		// The count is updated atomically through the field offset, so acquires and releases from
		// different threads never lose updates.
		UnsafeUtil.getAndAddInt(this, REF_COUNT_FIELD_OFFSET, 1);
	}

	@Override
	public void releaseReference() {
		// getAndAddInt returns the count before the decrement, so next is the count after this
		// release; only the call that brings it to exactly zero tears the vector down.
		final int prev = UnsafeUtil.getAndAddInt(this, REF_COUNT_FIELD_OFFSET, -1);
		final int next = prev - 1;
		if (next == 0) {
			// All references to this vector have been released.
			// Forbid further references to this vector and release the tracked block.
			final IBlock oldBlock;
			// Swapping in the tombstone under the lock keeps it atomic with collect, so a
			// reallocation cannot install a new block after the tombstone is set.
			synchronized (this) {
				oldBlock = block;
				block = TombStoneBlock.INSTANCE;
			}
			assert oldBlock != TombStoneBlock.INSTANCE : "Releasing an already released vector!";
			// The old block is released for this vector's length only after the tombstone is in
			// place, so later getBlock calls fail with DiscardedDataException instead of reading
			// released memory.
			oldBlock.release(size());
		} else if (next < 0) {
			// A negative count means more releases than acquires; it is reported here, and the
			// decrement has already happened.
			throw new IllegalStateException("Releasing a vector that is never acquired!");
		}
	}

	/** Returns {@link #refCount}, only to be used in the tests */
	public int getRefCount() {
		// Only allowed within tests.
		EnvTest.ensureCalledWithinTests();
		return this.refCount;
	}

	@Override
	public void collect() {
		// Introduce a lock to be sure atomicity is respected when calling collect
		final IBlock blockBeforeSync = getBlockOrTombStoneVolatile();
		// Cheap check without the lock. A dead block, or one that is not mostly garbage, needs no
		// reallocation.
		if (blockBeforeSync.isDead() || !blockBeforeSync.isMostlyGarbage()) {
			return;
		}
		synchronized (this) {
			final IBlock blockAfterSync = block;
			// Checked again under the lock because the block may have been tombstoned or
			// reallocated by another thread between the first check and entering the lock.
			if (blockAfterSync.isDead() || !blockAfterSync.isMostlyGarbage()) {
				return;
			}
			// Reallocation runs under this vector's monitor, the same lock releaseReference uses,
			// so it cannot race with the final release.
			Chunks.allocator().getVectorAllocator(blockAfterSync.getAllocationSettings()).reallocateVector(this);
		}
	}

	/**
	 * Gets the block in a volatile way.
	 * @return the block of this vector
	 */
	@SuppressWarnings("unchecked")
	@Override
	public B getBlockVolatile() {
		ActiveCollector.needsFencing(true);
		final IBlock volatileBlock = getBlockOrTombStoneVolatile();
		if (volatileBlock instanceof TombStoneBlock) {
			throw new DiscardedDataException();
		}
		return (B) volatileBlock;
	}

	protected IBlock getBlockOrTombStoneVolatile() {
		// Returns the tombstone as-is, unlike getBlockVolatile, so callers such as collect can
		// inspect a released vector without it throwing.
		return (IBlock) UnsafeUtil.getObjectVolatile(this, BLOCK_FIELD_OFFSET);
	}

	public void setPositionVolatile(long pos) {
		UnsafeUtil.putLongVolatile(this, POSITION_FIELD_OFFSET, pos);
	}
	
	public void setBlockVolatile(B block) {
		UnsafeUtil.putObjectVolatile(this, BLOCK_FIELD_OFFSET, block);
	}

	@Override
	public int size() {
		return this.length;
	}

	@Override
	public int getComponentType() {
		return block.getComponentType();
	}

	@Override
	public int getBindingId() {
		return block.getBlockBindingId();
	}

	/**
	 * Checks that the id of the block matches the block id packed in the position
	 */
	public static boolean validateBlock(IBlock block, long position) {
		// A mismatch means the block and position were read from different moments of a move.
		return block.getId() == Bits.unpack1(position);
	}

	/**
	 * Same check for a block read through a raw block vector.
	 */
	public static boolean validateBlock(Object block, long position) {
		return validateBlock((IBlock) block, position);
	}
	
	/**
	 * Unpacks the index in the block from the vector position
	 */
	public static int getBlockPosition(long vectorPosition) {
		return Bits.unpack2(vectorPosition);
	}

	/**
	 * Copies the meta-data of a vector into this vector.
	 *
	 * @param v vector to copy from
	 */
	public void update(ABlockVector<B> v) {
		this.setBlockVolatile(v.getBlock());
		// The block id is taken from the block just installed in this vector, and the offset from
		// v's position.
		this.setPositionVolatile(Bits.pack(v.block.getId(), Bits.unpack2(v.position)));
	}

	///////////////////// Reading Methods \\\\\\\\\\\\\\\\\\\\\\\\\\

	@Override
	public Object read(final int index) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			
			B b = getBlock();
			long p = position;
			
			// Fast path: plain reads of block and position. If the block id packed in the position
			// does not match the block, a move is in progress and the volatile spin path is used
			// instead.
			if(b.getId() != Bits.unpack1(p)) {
				return slowRead(index);
			}
			final int position = Bits.unpack2(p);
			return b.read(position + index);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void write(final int index, final Object value) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowWrite(index, value);
				return;
			}
			final int position = Bits.unpack2(p);
			b.write(position + index, value);
		} finally {
			releaseFence(fence);
		}
	}

	private Object slowRead(final int index) {
		B b;
		long p;
		// Re-reads block and position with volatile reads until the block id packed in the
		// position matches the block, so the index is never applied to a block it does not belong
		// to while a reallocation is swapping them.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		return b.read(position + index);
	}

	protected final int slowReadInt(final int index) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		return b.readInt(position + index);
	}

	protected final long slowReadLong(final int index) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		return b.readLong(position + index);
	}

	protected final float slowReadFloat(final int index) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		return b.readFloat(position + index);
	}

	protected final double slowReadDouble(final int index) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		return b.readDouble(position + index);
	}

	private void slowWrite(final int index, final Object value) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.write(position + index, value);
	}

	protected final void slowWriteInt(final int[] src) {
		B b;
		long p;
		// Spinloop to avoid "leaking" writes if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.write(position, src);
	}

	protected final void slowWriteInt(final int index, final int value) {
		B b;
		long p;
		// Spinloop to avoid "leaking" writes if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.writeInt(position + index, value);
	}
	
	protected final void slowWriteLong(final int index, final long value) {
		B b;
		long p;
		// Spinloop to avoid "leaking" writes if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.writeLong(position + index, value);
	}

	protected final void slowWriteLong(final long[] src) {
		B b;
		long p;
		// Spinloop to avoid "leaking" writes if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.write(position, src);
	}

	protected final void slowWriteFloat(final float[] src) {
		B b;
		long p;
		// Spinloop to avoid "leaking" writes if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.write(position, src);
	}
	
	protected final void slowWriteFloat(final int index, final float value) {
		B b;
		long p;
		// Spinloop to avoid "leaking" writes if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.writeFloat(position + index, value);
	}
	
	protected final void slowWriteDouble(final double[] src) {
		B b;
		long p;
		// Spinloop to avoid "leaking" writes if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.write(position, src);
	}

	protected final void slowWriteDouble(final int index, final double value) {
		B b;
		long p;
		// Spinloop to avoid "leaking" writes if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.writeDouble(position + index, value);
	}
	
	protected final void slowTransferInt(final int[] dst) {
		B b;
		long p;
		// Spinloop to avoid copying data and returning them if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.transfer(position, dst);
	}
	
	protected final void slowTransferLong(final long[] dst) {
		B b;
		long p;
		// Spinloop to avoid copying data and returning them if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.transfer(position, dst);
	}
	
	protected final void slowTransferFloat(final float[] dst) {
		B b;
		long p;
		// Spinloop to avoid copying data and returning them if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.transfer(position, dst);
	}
	
	protected final void slowTransferDouble(final double[] dst) {
		B b;
		long p;
		// Spinloop to avoid copying data and returning them if the block has changed.
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		int position = Bits.unpack2(p);
		b.transfer(position, dst);
	}

	@Override
	public void fillInt(final int v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowFill(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.fillInt(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void fillLong(final long v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowFill(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.fillLong(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void fillFloat(final float v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowFill(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.fillFloat(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void fillDouble(final double v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowFill(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.fillDouble(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}
	
	private void slowFill(final int v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.fillInt(position, length, v);
	}
	
	private void slowFill(final long v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.fillLong(position, length, v);
	}
	
	private void slowFill(final float v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.fillFloat(position, length, v);
	}
	
	private void slowFill(final double v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.fillDouble(position, length, v);
	}
	
	@Override
	public void scale(final int v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowScale(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.scale(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void scale(final long v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowScale(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.scale(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void scale(final float v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowScale(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.scale(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void scale(final double v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowScale(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.scale(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}
	
	private void slowScale(final int v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.scale(position, length, v);
	}
	
	private void slowScale(final long v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.scale(position, length, v);
	}
	
	private void slowScale(final float v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.scale(position, length, v);
	}
	
	private void slowScale(final double v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.scale(position, length, v);
	}
	
	@Override
	public void divide(final int v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowDivide(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.divide(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void divide(final long v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowDivide(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.divide(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}
	
	private void slowDivide(final int v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.divide(position, length, v);
	}
	
	private void slowDivide(final long v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.divide(position, length, v);
	}
	
	@Override
	public void translate(final int v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowTranslate(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.translate(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void translate(final long v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowTranslate(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.translate(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void translate(final float v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowTranslate(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.translate(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void translate(final double v) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				slowTranslate(v);
				return;
			}
			final int position = Bits.unpack2(p);
			b.translate(position, length, v);
		} finally {
			releaseFence(fence);
		}
	}
	
	private void slowTranslate(final int v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.translate(position, length, v);
	}
	
	private void slowTranslate(final long v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.translate(position, length, v);
	}
	
	private void slowTranslate(final float v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.translate(position, length, v);
	}
	
	private void slowTranslate(final double v) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		b.translate(position, length, v);
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		// Checks 0..k against the vector's bounds before any fence is taken; k == 0 then returns
		// an empty result without touching the block.
		checkIndex(0, k);
		final Object fence = acquireFence();
		try {
			if (k == 0) {
				return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
			}
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				return slowTopK(k);
			}
			final int position = Bits.unpack2(p);
			return b.topK(position, length, k);
		} finally {
			releaseFence(fence);
		}
	}
	
	private IPrimitiveIterator slowTopK(final int k) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return b.topK(position, length, k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		checkIndex(0, k);
		final Object fence = acquireFence();
		try {
			if (k == 0) {
				return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
			}
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				return slowMinK(k);
			}
			final int position = Bits.unpack2(p);
			return b.bottomK(position, length, k);
		} finally {
			releaseFence(fence);
		}
	}

	private IPrimitiveIterator slowMinK(final int k) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return b.bottomK(position, length, k);
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		final Object fence = acquireFence();
		try {
			// An empty sub-vector is returned before the bounds check, so any start is accepted
			// when length is 0.
			if (length == 0) {
				return EmptyVector.emptyVector(getComponentType());
			}
			checkIndex(start, length);
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				return slowSubVector(start, length);
			}
			final int position = Bits.unpack2(p);
			// The sub-vector is created on the current block at the absolute offset, position +
			// start, within that block.
			return createVector(b, position + start, length);
		} finally {
			releaseFence(fence);
		}
	}

	private IRandomAccessVector slowSubVector(final int start, final int length) {
		if (length == 0) {
			return EmptyVector.emptyVector(getComponentType());
		}
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return createVector(b, position + start, length);
	}

	@Override
	public IRandomAccessVector toRandomAccessVector() {
		// Returns a view over the whole vector through subVector.
		return subVector(0, size());
	}

	@Override
	public int hashCode() {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				return slowHashCode();
			}
			final int position = Bits.unpack2(p);
			return b.hashCode(position, length);
		} finally {
			releaseFence(fence);
		}
	}

	private int slowHashCode() {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return b.hashCode(position, length);
	}

	/**
	 * Creates a sub vector.
	 *
	 * @param block_ The block we want to extract a vector from
	 * @param offset The offset in the block
	 * @param length_ The length of the vector
	 * @return The created vector
	 */
	protected abstract IRandomAccessVector createVector(B block_, int offset, int length_);

	@Override
	public int[] topKIndices(final int k) {
		checkIndex(0, k);
		final Object fence = acquireFence();
		try {
			if (k == 0) {
				return new int[0];
			}
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				return slowTopKIndices(k);
			}
			final int position = Bits.unpack2(p);
			return b.topKIndices(position, length, k);
		} finally {
			releaseFence(fence);
		}
	}
	
	private int[] slowTopKIndices(final int k) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return b.topKIndices(position, length, k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		checkIndex(0, k);
		final Object fence = acquireFence();
		try {
			if (k == 0) {
				return new int[0];
			}
			B b = getBlock();
			long p = position;
			
			if(b.getId() != Bits.unpack1(p)) {
				return slowBottomKIndices(k);
			}
			final int position = Bits.unpack2(p);
			return b.bottomKIndices(position, length, k);
		} finally {
			releaseFence(fence);
		}
	}
	
	private int[] slowBottomKIndices(final int k) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return b.bottomKIndices(position, length, k);
	}

	///////////////////// Util Methods \\\\\\\\\\\\\\\\\\\\\\\\\\

	@Override
	public int sumInt() {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;

			if (b.getId() != Bits.unpack1(p)) {
				// Sums and variance read element by element, so the block and position must first
				// be brought into agreement by this spin.
				while (!validateBlock(b = getBlockVolatile(), p = getPositionVolatile())) {
				}
			}
			final int position = Bits.unpack2(p);

			int sum = 0;
			// Integer sums wrap silently on overflow.
			for(int i = 0; i < length; ++i) {
				sum += b.readInt(position+i);
			}
			return sum;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public long sumLong() {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;

			if (b.getId() != Bits.unpack1(p)) {
				while (!validateBlock(b = getBlockVolatile(), p = getPositionVolatile())) {
				}
			}
			final int position = Bits.unpack2(p);

			long sum = 0;
			for(int i = 0; i < length; ++i) {
				sum += b.readLong(position+i);
			}
			return sum;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public float sumFloat() {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;

			if (b.getId() != Bits.unpack1(p)) {
				while (!validateBlock(b = getBlockVolatile(), p = getPositionVolatile())) {
				}
			}
			final int position = Bits.unpack2(p);

			float sum = 0;
			for(int i = 0; i < length; ++i) {
				sum += b.readFloat(position+i);
			}
			return sum;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public double sumDouble() {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;

			if (b.getId() != Bits.unpack1(p)) {
				while (!validateBlock(b = getBlockVolatile(), p = getPositionVolatile())) {
				}
			}
			final int position = Bits.unpack2(p);

			double sum = 0;
			for(int i = 0; i < length; ++i) {
				sum += b.readDouble(position+i);
			}
			return sum;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public double variance() {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;

			if (b.getId() != Bits.unpack1(p)) {
				while (!validateBlock(b = getBlockVolatile(), p = getPositionVolatile())) {
				}
			}
			final int position = Bits.unpack2(p);

			// average() is called on this vector, not on the local block b.
			final double average = average();

			// Variance is the mean of the squares minus the square of the mean. For example, for
			// {1, 3}: 10 / 2 - 2 * 2 = 1.
			return squaredEuclideanDistance(b, position) / length - average * average;
		} finally {
			releaseFence(fence);
		}
	}

	/**
	 * Computes the sum of the squares of the elements of the vector stored in the block.
	 *
	 * @param b The block we want to view as a vector
	 * @param position The index at which the vector starts in the block
	 * @return The sum of the squares of the elements of the vector
	 */
	protected abstract double squaredEuclideanDistance(B b, int position);

	///////////////////// Quantile Methods \\\\\\\\\\\\\\\\\\\\\\\\\\

	protected final int slowQuantileInt(final double r) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return b.quantileInt(position, length, r);
	}

	protected final long slowQuantileLong(final double r) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return b.quantileLong(position, length, r);
	}

	protected final float slowQuantileFloat(final double r) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return b.quantileFloat(position, length, r);
	}

	protected final double slowQuantileDouble(final double r) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return b.quantileDouble(position, length, r);
	}

	@Override
	public int quantileIndex(final double r) {
		final Object fence = acquireFence();
		try {
			B b = getBlock();
			long p = position;

			if (b.getId() != Bits.unpack1(p)) {
				return slowQuantileIndex(r);
			}
			final int position = Bits.unpack2(p);
			return b.quantileIndex(position, length, r);
		} finally {
			releaseFence(fence);
		}
	}

	private int slowQuantileIndex(final double r) {
		B b;
		long p;
		while (!validateBlock(b = getBlockVolatile(),p = getPositionVolatile())) {
		}
		final int position = Bits.unpack2(p);
		return b.quantileIndex(position, length, r);
	}

	/////////////////// Other Methods \\\\\\\\\\\\\\\\\\\\\\\\\\\

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The reference count is read without a fence, so it is only a snapshot.
		return
			new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(getClass())
				.withAttribute("length", length)
				.withAttribute("vectorOffHeapFootPrint",
					AMemoryStatistic.arrayDirectFootPrint(getComponentType(), this.length)
				).withAttribute("blockReferenceCount", refCount)
				.withChild(block.getMemoryStatistic().setName("VectorBlock"))
				.build();
	}

	/** A <code>writeReplace</code> implementation: converts this vector to a heap-memory vector for serialization. */
	protected Object writeReplace() throws ObjectStreamException {
		// Serialization writes a heap copy in place of the block-backed vector.
		return this.cloneOnHeap();
	}

	@Override
	public String toString(int maxPrintNumber) {
		// toString uses the fast fence from ActiveCollector instead of the per-thread nesting used
		// by the other accessors.
		final Object f = ActiveCollector.acquireFastFence();
		try {
			return super.toString(maxPrintNumber);
		} finally {
			ActiveCollector.releaseFastFence(f);
		}
	}
	/**
	 * Acquire a fence only if needed.
	 */
	protected Object acquireFence() {
		//Get the current thread
		Thread t = Thread.currentThread();
		//try to cast it in a NamedThread
		if(t instanceof NamedThread namedThread) {
			// Fences nest per NamedThread: only the outermost call acquires one and records it,
			// inner calls get null so their release is a no-op and the fence stays open until the
			// outermost call returns.
			Object currentFence = namedThread.getLocalFence();
			//We already opened a fence
			if(currentFence != null) {
				// It's not the closer to open it => return null
				return null;
			}
			// It's the closer to do it, create a fence
			Object newFence = ActiveCollector.INSTANCE.acquireFence();
			//record it
			namedThread.setLocalFence(newFence);
			return newFence;
		}
		//We are not in a NamedThread => always open a new fence
		return ActiveCollector.INSTANCE.acquireFence();
	}

	/**
	 * Release a fence.
	 */
	protected void releaseFence(Object fence) {
		if(fence != null) {
			// The thread that opened this fence is in its closer to close it
			Thread t = Thread.currentThread();
			if(t instanceof NamedThread namedThread) {
				// The thread-local fence slot must hold exactly the fence being released; clearing
				// it lets the next outermost call on this thread open a fresh fence.
				assert namedThread.getLocalFence() == fence : "Trying to fast release a fence that is not the one of the local thread! " + namedThread.getLocalFence() + " - " + fence;
				namedThread.setLocalFence(null);
			}
			// Only a non-null fence is released, so each acquired fence is released exactly once
			// by the call that opened it.
			ActiveCollector.INSTANCE.releaseFence(fence);
		} else {
			// The thread that opened this fence should still need it in previous in the stack (or the code is weirdly structured !)
			assert Thread.currentThread() instanceof NamedThread && ((NamedThread) Thread.currentThread()).getLocalFence() != null : "An unexpected part of the code released the fence while it was still needed!";
		}
	}
}
