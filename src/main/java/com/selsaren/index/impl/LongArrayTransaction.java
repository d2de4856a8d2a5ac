package com.selsaren.index.impl;

import com.selsaren.index.ILongArrayTransaction;
import com.selsaren.multiversion.IEpoch;

import gnu.trove.map.TIntLongMap;

/**
 * A transaction for {@link LongArray}.
 */
public class LongArrayTransaction implements ILongArrayTransaction {
	/** Value for the key used to indicate an empty slot. */
	protected static final int DELTA_KEY_NULL_VALUE = 0x7FFFFFFE;
	/** Value for the value used to indicate an empty slot. */
	protected static final long DELTA_VALUE_NULL_VALUE = 0x7FFFFFFFFFFFFFFEl;
	/** The previous base (that was the base when the transaction was created) */
	protected final ALongArray previousBase;
	/** The base */
	protected ALongArray base;
	/** Map tracking modifications of values in the delta */
	protected final TIntLongMap oldDelta;
	/** Map tracking modifications of values in the new delta */
	protected final TIntLongMap newDelta;
	/** The size of the transaction */
	protected int size;
	/** The initial size of the transaction */
	protected final int initialSize;

	@SuppressWarnings("javadoc")
	public LongArrayTransaction(ALongArray base) {
		this.previousBase = base;
		this.base = base;
		this.oldDelta = LongArrayVersion.createEmptyDelta(10);
		this.newDelta = LongArrayVersion.createEmptyDelta(10);

		this.initialSize = base.size();
		this.size = initialSize;
	}

	@Override
	public void set(int index, long value) {
		if (index >= base.largestSize) {
			this.base.quickSet(index, value);
		} else {
			final long baseValue = base.getValue(index);
			// Each repeated set re-reads the unchanged base, so oldDelta keeps the value from
			// before the transaction.
			this.oldDelta.put(index, baseValue);
			this.newDelta.put(index, value);
		}

		maintainSize(index, value);
	}

	/**
	 * Maintains the size of the transaction according to the new value set in the transaction.
	 *
	 * @param changedRow the row being set
	 * @param newValue the new value to set
	 */
	protected void maintainSize(int changedRow, long newValue) {
		final long emptyValue = getEmptyValue();
		final int oldSize = this.size;
		// Size grows only for a non-empty value. For example, size 5 and a set at index 8 give
		// size 9. Emptying index 8 then shrinks the size past any trailing empty values.
		if (changedRow >= oldSize && newValue != emptyValue) {
			this.size = changedRow + 1;
		} else if (changedRow < (oldSize - 1)) {
			return; // Not at the end of the array, the size does not change
		} else if (changedRow == (oldSize - 1) && newValue == emptyValue) {
			// The size decreases, it may decrease further if preceding values are empty
			int newSize = changedRow;
			while (newSize > 0 && isEmptyValue(newSize - 1)) {
				newSize--;
			}
			this.size = newSize;
		}
	}

	@Override
	public void reset() {
		// Swaps to a fresh empty base. previousBase still refers to the original one, cleared of
		// the rows written directly past the initial size.
		base.fill(initialSize, size, getEmptyValue());
		this.base = base.spawnEmpty();
		this.size = 0;
		this.oldDelta.clear();
		this.newDelta.clear();
	}

	/**
	 * @return true if the given row is the empty value, i.e. if, within this transaction, the row has
	 *         been modified to be equal to the empty value, whether or not the original empty value is
	 *         the same as the empty value declared when creating the transaction
	 */
	protected boolean isEmptyValue(final int key) {
		// Beyond largestSize no delta entry exists, so the base holds the value.
		if (key >= base.largestSize) {
			// If the key is out of limits it is equivalent to not be present
			return base.isEmptyValue(key);
		}

		final long newValue = this.newDelta.get(key);

		// The sentinel means the index was never set in this transaction.
		if (newValue == DELTA_VALUE_NULL_VALUE) {
			// not modified in this transaction, use base's value instead
			return base.isEmptyValue(key);
		}

		return newValue == getEmptyValue();
	}

	@Override
	public long getValue(final int key) {
		if (key >= base.largestSize) {
			// Reads beyond largestSize are bounded by the transaction's size.
			return base.readInLimits(key, size);
		}

		final long newValue = this.newDelta.get(key);

		if (newValue == DELTA_VALUE_NULL_VALUE) {
			// not modified in this transaction, use base's value instead
			return base.getValue(key);
		}

		return newValue;
	}

	@Override
	public void transferValues(int[] keys, long[] valuesBuffer, int numKeys) {
		for (int i = 0; i < numKeys; i++) {
			valuesBuffer[i] = getValue(keys[i]);
		}
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public TIntLongMap getDelta() {
		return oldDelta;
	}

	@Override
	public TIntLongMap getNewDelta() {
		return newDelta;
	}

	@Override
	public long getEmptyValue() {
		return this.base.getEmptyValue();
	}

	@Override
	public boolean isEmpty() {
		// Checking modifications on common positions
		return this.oldDelta.isEmpty() &&
				this.initialSize == this.size;
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// Nothing to do here
	}

	@Override
	public void commit(IEpoch epoch) {
		base.merge(this);
	}

	@Override
	public void rollback() {
		oldDelta.clear();
		newDelta.clear();

		// Direct writes from initialSize up to size are reset to empty before the size is
		// restored.
		base.fill(initialSize, size, getEmptyValue());
		base = previousBase;
		size = initialSize;
	}

	@Override
	public String toString() {
		return "LongArrayTransaction [base=" + base + ", oldDelta=" + oldDelta + ", newDelta=" + newDelta + ", size=" + size
				+ ", initialSize="
				+ initialSize + "]";
	}
}
