package com.selsaren.dic.impl;

import com.selsaren.concurrent.impl.BoundedTask;

/**
 * Moves, in parallel, the positions held by a hash table into a larger, concurrent one. Each range of slots of the
 * previous table is handled by one task; the slots of the new table are claimed with compare-and-set.
 */
public class ParallelRehash extends BoundedTask<Integer> {

	/** The number of slots of the previous table a task handles without splitting. */
	protected static final int THRESHOLD = 4096;

	/** The hash owning the tables, which gives the hash codes of the keys. */
	protected final AbstractHash hash;

	/** The table whose entries are moved. */
	protected final AbstractHash.HashTable previousTable;

	/** The table receiving the entries. */
	protected final AbstractHash.HashTable newTable;

	/**
	 * @param hash the hash owning the tables
	 * @param previousTable the table whose entries are moved
	 * @param newTable the concurrent table receiving the entries
	 */
	public ParallelRehash(final AbstractHash hash, final AbstractHash.HashTable previousTable, final AbstractHash.HashTable newTable) {
		// A task covers every slot of the previous table, capped at Integer.MAX_VALUE, and is
		// split into ranges of THRESHOLD slots.
		super((int) Math.min(previousTable.length(), Integer.MAX_VALUE), THRESHOLD);
		this.hash = hash;
		this.previousTable = previousTable;
		this.newTable = newTable;
	}

	@Override
	protected Integer execute(final int from, final int to) {
		final int first = this.previousTable.first();
		final int mask = this.newTable.mask();
		int relocated = 0;
		for (int h = from; h < to; h++) {
			final int address = this.previousTable.read(first + h);
			if (address != AbstractHash.FREE_ADDRESS) {
				relocated++;
				// Linear probing with wrap-around, as in the sequential rehash
				for (int i = this.hash.readHashCode(address);; ++i) {
					i &= mask;
					// The volatile read skips occupied slots without a compare-and-set. The
					// compare-and-set stops two tasks from taking the same slot: a task that loses
					// moves on to the next slot.
					if (this.newTable.readVolatile(i) == AbstractHash.FREE_ADDRESS
							&& this.newTable.compareAndSet(i, AbstractHash.FREE_ADDRESS, address)) {
						break;
					}
				}
			}
		}
		// Adding up the counts of all ranges gives the number of positions moved.
		return relocated;
	}

	@Override
	protected Integer merge(final Integer result1, final Integer result2) {
		return result1 + result2;
	}

}
