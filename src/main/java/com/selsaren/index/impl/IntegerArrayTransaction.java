package com.selsaren.index.impl;

import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.multiversion.IEpoch;

import gnu.trove.map.TIntIntMap;

/**
 * Implementation of an array of integers that accepts transactions.
 *
 */
public class IntegerArrayTransaction implements IIntegerArrayTransaction {

	/** Key used for null values in the intermediate delta. */
	protected static final int DELTA_KEY_NULL_VALUE = Integer.MAX_VALUE - 1;

	/** Values used for null values in the intermediate delta. */
	protected static final int DELTA_VALUE_NULL_VALUE = Integer.MAX_VALUE - 1;

	/** The array in the state before the array transaction began. */
	protected final AIntegerArray previousBase;
	/** The base array. This array is mutable. */
	protected AIntegerArray base;
	/** The deltas that will be applied to the base-version. */
	protected final TIntIntMap oldDelta;
	/** The delta that will be applied to new versions. */
	protected final TIntIntMap newDelta;
	/** The size of the base array after applying this transaction. */
	protected int size;
	/** The size of the base array before executing the transaction. */
	protected final int initialSize;

	/**
	 * Creates a transactional version of a given array.
	 *
	 * @param base underlying array
	 */
	public IntegerArrayTransaction(AIntegerArray base) {
		// previousBase keeps the array as it was when the transaction began; base may be swapped
		// out by reset.
		previousBase = base;
		this.base = base;
		this.oldDelta = IntegerArrayVersion.createEmptyDelta(10);
		this.newDelta = IntegerArrayVersion.createEmptyDelta(10);
		this.initialSize = base.size();
		this.size = this.initialSize;
	}

	@Override
	public void set(int row, int value) {
		// Rows at or past largestSize have never been written, so they are set directly in base
		// with no old value to record.
		if (row >= this.base.largestSize) {
			// this position has never been set before, no need to set the delta
			this.base.quickSet(row, value);
		} else {
			int oldValue = this.base.getValue(row);
			// Rows that were written before keep their base value unchanged; the old and new
			// values go into the deltas for merge to apply on commit.
			this.oldDelta.put(row, oldValue);
			this.newDelta.put(row, value);
		}
		maintainSize(row, value);
	}

	/** Updates the size of the array after a set operation. */
	protected void maintainSize(int changedRow, int newValue) {
		int emptyValue = getEmptyValue();
		final int oldSize = this.size;
		// A non-empty value at or past the size grows it to changedRow + 1; an empty value written
		// there leaves it unchanged.
		if (changedRow >= oldSize && newValue != emptyValue) {
			// array got bigger
			this.size = changedRow + 1;
		} else if (changedRow < oldSize - 1) {
			// The size doesn't change, the array was already at the right size
		} else if (changedRow == oldSize - 1 && newValue == emptyValue) {
			// The last value was emptied: shrink past the trailing empty values
			int newSize = changedRow;
			// Walks back over trailing empty values, for example size 5 with rows 3 and 4 now
			// empty gives 3.
			while (newSize > 0 && isEmptyValue(newSize - 1)) {
				newSize -= 1;
			}
			this.size = newSize;
		}
	}

	@Override
	public void reset() {
		this.base.fill(this.initialSize, this.size, getEmptyValue());
		this.base = this.base.spawnEmpty();
		this.size = 0;
		this.oldDelta.clear();
		this.newDelta.clear();
	}

	/** Returns true if the given key is mapped to an empty value in this array, considering the array transaction. */
	protected boolean isEmptyValue(int key) {
		if (key >= this.base.largestSize) {
			return this.base.isEmptyValue(key);
		} else {
			long newValue = this.newDelta.get(key);
			// DELTA_VALUE_NULL_VALUE is what the delta returns for a missing key, so the value
			// comes from base; a real value equal to it cannot be told apart from no entry.
			if (newValue == DELTA_VALUE_NULL_VALUE) {
				return this.base.isEmptyValue(key);
			} else {
				return newValue == getEmptyValue();
			}
		}
	}

	@Override
	public int getValue(int key) {
		if (key >= this.base.largestSize) {
			// Beyond largestSize no delta entry can exist, and reads are bounded by the size of
			// the transaction.
			return this.base.readInLimits(key, this.size);
		} else {
			int newValue = this.newDelta.get(key);
			if (newValue == DELTA_VALUE_NULL_VALUE) {
				return this.base.getValue(key);
			} else {
				return newValue;
			}
		}
	}

	@Override
	public void transferValues(int[] keys, int[] valuesBuffer, int numKeys) {
		for (int i = 0; i < numKeys; ++i) {
			valuesBuffer[i] = getValue(keys[i]);
		}
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public TIntIntMap getDelta() {
		return this.oldDelta;
	}

	@Override
	public TIntIntMap getNewDelta() {
		return this.newDelta;
	}

	@Override
	public int getEmptyValue() {
		return base.getEmptyValue();
	}

	@Override
	public boolean isEmpty() {
		// Growth or shrinking with no overwritten rows still makes the transaction non-empty.
		return oldDelta.isEmpty() && this.initialSize == this.size;
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// Nothing to do
	}

	@Override
	public void commit(IEpoch epoch) {
		this.base.merge(this);
	}

	@Override
	public void rollback() {
		this.oldDelta.clear();
		this.newDelta.clear();
		// Rows appended directly into base past the initial size are reset to empty; rows that
		// were overwritten only live in the deltas, so clearing those is enough.
		this.base.fill(this.initialSize, this.size, getEmptyValue());
		this.base = this.previousBase;
		this.size = this.initialSize;
	}

	@Override
	public String toString() {
		return "IntegerArrayTransaction [base="
				+ base
				+ ", oldDelta="
				+ oldDelta
				+ ", newDelta="
				+ newDelta
				+ ", size="
				+ size
				+ ", initialSize="
				+ initialSize + "]";
	}
}
