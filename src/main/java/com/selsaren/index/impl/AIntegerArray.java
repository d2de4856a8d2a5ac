package com.selsaren.index.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.multiversion.IVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;

import gnu.trove.map.TIntIntMap;

/**
 * The base of a multi-version integer array: it holds the values of the most recent version. Indexes at or past the
 * {@link #size() size} hold the empty value, except those a pending transaction wrote past {@link #largestSize}.
 */
public abstract class AIntegerArray implements IIntegerArray, ITransactionalBase {

	/** The value of the indexes holding no value. */
	protected final int emptyValue;

	/** The size of the most recent version. */
	protected volatile int size;

	/** The largest size any version had: no version ever wrote at or past it. */
	protected int largestSize;

	/** Called on the values no version holds any more, null if there is none. */
	protected IMultiVersionIntegerArray.IDiscardProcedure discardProcedure;

	/** The oldest version reading this base. */
	protected volatile IntegerArrayVersion oldestVersion;

	/**
	 * @param emptyValue the value of the indexes holding no value
	 */
	protected AIntegerArray(final int emptyValue) {
		this.emptyValue = emptyValue;
	}

	/**
	 * Writes a value, growing the array if needed.
	 *
	 * @param index the index
	 * @param value the value
	 */
	protected abstract void quickSet(int index, int value);

	/**
	 * Writes a value in a range of indexes.
	 *
	 * @param from the first index
	 * @param to the index after the last one
	 * @param value the value
	 */
	protected abstract void fill(int from, int to, int value);

	/**
	 * Reads the values at several indexes; the indexes outside [0, limit) read as the empty value.
	 *
	 * @param keys the indexes
	 * @param valuesBuffer receives the values
	 * @param numKeys the number of indexes
	 * @param limit the first index read as empty
	 */
	public abstract void transferValuesInLimits(int[] keys, int[] valuesBuffer, int numKeys, int limit);

	/**
	 * @param key an index
	 * @param limit the first index read as empty
	 * @return the value at the index, the empty value outside [0, limit)
	 */
	public abstract int readInLimits(int key, int limit);

	/**
	 * @return the number of indexes the array can hold without growing
	 */
	protected abstract int getCapacity();

	/**
	 * @param capacity a number of indexes
	 * @return the capacity of the array, grown to at least that number
	 */
	protected abstract int ensureCapacity(int capacity);

	/**
	 * @param key an index within the capacity
	 * @return true if the index holds the empty value
	 */
	public abstract boolean isEmptyValue(int key);

	/**
	 * @return the task that frees the memory of the array
	 */
	public abstract Runnable destroy();

	/**
	 * @return true if the array uses transient memory
	 */
	public abstract boolean isTransient();

	/**
	 * @return a new empty array of the same kind
	 */
	public abstract AIntegerArray spawnEmpty();

	/**
	 * @param version the version being described, may be null
	 * @return the memory statistic of the array alone
	 */
	protected abstract IMemoryStatistic getBaseMemoryStatistic(IntegerArrayVersion version);

	@Override
	public int getValue(final int index) {
		// Reads stop at the size, so values a pending transaction wrote past the largest size read
		// as empty until it is merged.
		return readInLimits(index, this.size);
	}

	@Override
	public void transferValues(final int[] indexes, final int[] values, final int numIndexes) {
		transferValuesInLimits(indexes, values, numIndexes, this.size);
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int getEmptyValue() {
		return this.emptyValue;
	}

	/**
	 * Truncates the array: the indexes at or past the new size get the empty value.
	 *
	 * @param size the new size
	 */
	protected void setSize(final int size) {
		if (size < this.size) {
			// Only indexes below the capacity are written; the ones past it read as empty anyway.
			// For example, size 10, capacity 8 and new size 3 fill [3, 8).
			fill(size, Math.min(this.size, getCapacity()), this.emptyValue);
		}
		this.size = size;
	}

	/**
	 * Writes the changes of a transaction. The indexes it wrote past the largest size are already in the array.
	 *
	 * @param transaction the transaction
	 */
	protected void merge(final IntegerArrayTransaction transaction) {
		// The values are written before the volatile size. A reader that sees the new size also
		// sees the values below it.
		transaction.getNewDelta().forEachEntry((index, value) -> {
			quickSet(index, value);
			return true;
		});
		final int newSize = transaction.size();
		// largestSize only grows: a smaller transaction leaves it as is, so the indexes between
		// the two sizes are not treated as unwritten.
		if (newSize > this.largestSize) {
			this.largestSize = newSize;
		}
		this.size = newSize;
	}

	/**
	 * Copies the selected indexes below a size into another array, packed in their order.
	 *
	 * @param target the array receiving the values
	 * @param selectedRows the indexes to copy
	 * @param oldSize the index after the last one to copy
	 * @param oldToNewMapping receives the index in the target of each copied index
	 */
	protected void transferTo(final AIntegerArray target, final ChunkedBitmap selectedRows, final int oldSize,
			final TIntIntMap oldToNewMapping) {
		int newIndex = 0;
		// newIndex counts the selected indexes met so far. For example, with indexes 2, 5 and 9
		// selected and oldSize 10, they go to 0, 1 and 2 and the target size is 3.
		for (int index = 0; index < oldSize; ++index) {
			if (selectedRows.get(index)) {
				target.quickSet(newIndex, getValue(index));
				oldToNewMapping.put(index, newIndex);
				++newIndex;
			}
		}
		// The size is set after all values are written, as in merge.
		target.size = newIndex;
		target.largestSize = Math.max(target.largestSize, newIndex);
	}

	/**
	 * @return the oldest version reading this base
	 */
	public IntegerArrayVersion getOldestVersion() {
		return this.oldestVersion;
	}

	@Override
	public void setOldestVersion(final IVersion version) {
		this.oldestVersion = (IntegerArrayVersion) version;
	}

	/**
	 * @param procedure called on the values no version holds any more
	 */
	public void setDiscardProcedure(final IMultiVersionIntegerArray.IDiscardProcedure procedure) {
		this.discardProcedure = procedure;
	}

	/**
	 * Forgets the versions from the oldest one up to a newer one, which becomes the oldest. The values only those
	 * versions held go to the discard procedure.
	 *
	 * @param oldest the oldest version
	 * @param newOldest the version that becomes the oldest
	 */
	protected void discardAllBefore(final IntegerArrayVersion oldest, final IntegerArrayVersion newOldest) {
		final IMultiVersionIntegerArray.IDiscardProcedure procedure = this.discardProcedure;
		if (procedure != null) {
			// newOldest must be reached by following the transitions from the oldest version. Each
			// delta holds the values its transaction replaced, which no later version holds.
			for (IntegerArrayVersion version = oldest; version != newOldest; version = version.getTransition().getVersion()) {
				version.getTransition().getDelta().forEachValue(value -> {
					// The empty value holds nothing to discard.
					if (value != this.emptyValue) {
						procedure.execute(value);
					}
					return true;
				});
			}
		}
		// The oldest version moves even with no discard procedure, so later discards start from
		// the new one.
		this.oldestVersion = newOldest;
	}

	/**
	 * Forgets the versions between two versions. The values only those versions held go to the discard procedure.
	 *
	 * @param before the version kept before
	 * @param after the version kept after
	 * @param mergedDelta the delta from the version before to the version after
	 */
	protected void discardBetween(final IntegerArrayVersion before, final IntegerArrayVersion after, final TIntIntMap mergedDelta) {
		final IMultiVersionIntegerArray.IDiscardProcedure procedure = this.discardProcedure;
		if (procedure == null) {
			return;
		}
		// The delta of the version before holds its own values: only the deltas of the discarded versions are dropped
		for (IntegerArrayVersion version = before.getTransition().getVersion(); version != after; version = version.getTransition().getVersion()) {
			version.getTransition().getDelta().forEachEntry((index, value) -> {
				// A replaced value is still in use if the version after reads it at that index, or
				// if the merged delta keeps it there for the version before. Only values neither
				// keeps are discarded.
				if (value != this.emptyValue && after.getValue(index) != value
						&& !(mergedDelta.containsKey(index) && mergedDelta.get(index) == value)) {
					procedure.execute(value);
				}
				return true;
			});
		}
	}

	/**
	 * @param destroyOnly true to only destroy what is no longer used
	 * @return the tasks compressing the array: none, the values are already packed
	 */
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return TasksPerNumaNode.empty();
	}

	/**
	 * @param version the version being described, may be null
	 * @return the memory statistic of the array and of the transitions of its versions
	 */
	public IMemoryStatistic getMemoryStatistic(final IntegerArrayVersion version) {
		// Transitions are counted once, from the oldest version, whatever version is described.
		final IMemoryStatistic statistic = getBaseMemoryStatistic(version);
		final IntegerArrayVersion oldest = this.oldestVersion;
		if (oldest != null) {
			statistic.append(oldest.getTransitionMemoryStatistic());
		}
		return statistic;
	}

}
