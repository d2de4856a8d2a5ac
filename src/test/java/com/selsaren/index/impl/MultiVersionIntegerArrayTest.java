package com.selsaren.index.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;

/** Multi-version integer and long arrays, changed through transactions. */
public class MultiVersionIntegerArrayTest {

	static IEpoch epoch(final long id) {
		return new Epoch(id, id, IEpoch.MASTER_BRANCH_NAME, false);
	}

	static void commit(final MultiVersionIntegerArray array, final long epochId) {
		// prepareCommit comes before commit, and both get an epoch with the same id.
		array.prepareCommit(epoch(epochId));
		array.commit(epoch(epochId));
	}

	@Test
	public void testTransactionsAndVersionIsolation() {
		// Unset indexes read -1.
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(4, -1, false);
		final IntegerArrayVersion v0 = array.getMostRecentVersion();

		// Writes past the capacity grow the array; the transaction sees them, the versions do not
		final IntegerArrayTransaction t1 = array.getOrCreateTransaction();
		t1.set(0, 10);
		t1.set(1, 11);
		t1.set(5, 15);
		assertEquals(15, t1.getValue(5));
		// The size is the highest written index plus one: index 5 gives 6.
		assertEquals(6, t1.size());
		assertEquals(-1, v0.getValue(0));
		commit(array, 1);
		final IntegerArrayVersion v1 = array.getMostRecentVersion();
		assertEquals(1, v1.getEpochId());
		assertEquals(6, v1.size());
		assertEquals(-1, v1.getValue(3));
		// v0 was taken before the first commit and stays empty.
		assertEquals(0, v0.size());

		// Overwriting and emptying the last index shrinks the new version; the older one keeps its values
		final IntegerArrayTransaction t2 = array.getOrCreateTransaction();
		t2.set(0, 20);
		t2.set(5, -1);
		// Setting index 5 back to -1 drops the trailing empty slots, so the size falls to 1 + 1 =
		// 2.
		assertEquals(2, t2.size());
		assertEquals(10, v1.getValue(0));
		commit(array, 2);
		final IntegerArrayVersion v2 = array.getMostRecentVersion();
		assertEquals(20, v2.getValue(0));
		assertEquals(2, v2.size());
		assertEquals(-1, v2.getValue(5));
		final int[] read = new int[3];
		// The three given indexes are read into read in one call.
		v1.transferValues(new int[] { 0, 1, 5 }, read, 3);
		assertArrayEquals(new int[] { 10, 11, 15 }, read);
		v2.transferValues(new int[] { 0, 1, 5 }, read, 3);
		assertArrayEquals(new int[] { 20, 11, -1 }, read);
		assertEquals(-1, v0.getValue(0));
		// Indexes outside the version read as empty
		assertEquals(-1, v1.getValue(-1));
		assertEquals(-1, v1.getValue(100));

		// A rolled back transaction leaves nothing behind, not even the values it wrote past the largest size
		final IntegerArrayTransaction t3 = array.getOrCreateTransaction();
		t3.set(0, 30);
		t3.set(7, 37);
		array.rollback();
		assertEquals(20, v2.getValue(0));
		final IntegerArrayTransaction t4 = array.getOrCreateTransaction();
		// After a rollback, getOrCreateTransaction gives a new transaction.
		assertNotSame(t3, t4);
		assertEquals(2, t4.size());
		t4.set(8, 48);
		// Index 7, written by t3, reads as empty even after t4 grows the array past it.
		assertEquals(-1, t4.getValue(7));

		// A reset starts a new base: the new version is the oldest of it, the previous one still reads the old base
		t4.reset();
		t4.set(0, 99);
		commit(array, 3);
		final IntegerArrayVersion v3 = array.getMostRecentVersion();
		assertEquals(99, v3.getValue(0));
		assertEquals(1, v3.size());
		// v3 starts the new base, so it is its own oldest version.
		assertSame(v3, v3.getBase().getOldestVersion());
		assertEquals(20, v2.getValue(0));
		assertEquals(11, v2.getValue(1));
	}

	@Test
	public void testRollbackAfterReset() {
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(4, -1, false);
		array.getOrCreateTransaction().set(0, 10);
		commit(array, 1);

		// A rolled back reset gives back the original values, and drops what was written before and after the reset
		final IntegerArrayTransaction t1 = array.getOrCreateTransaction();
		t1.set(5, 15);
		t1.reset();
		t1.set(100, 1);
		array.rollback();
		// Reading through the rolled back transaction gives the committed value again.
		assertEquals(10, t1.getValue(0));
		final IntegerArrayTransaction t2 = array.getOrCreateTransaction();
		t2.set(6, 16);
		// Index 5, written before the reset, is gone as well.
		assertEquals(-1, t2.getValue(5));
	}

	@Test
	public void testSquashDiscardsOlderVersions() {
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(4, -1, false);
		final List<Integer> discarded = new ArrayList<>();
		array.setDiscardProcedure(discarded::add);
		final IntegerArrayVersion v0 = array.getMostRecentVersion();
		array.getOrCreateTransaction().set(0, 10);
		// Both writes go into the same open transaction, so epoch 1 commits them together.
		array.getOrCreateTransaction().set(1, 11);
		commit(array, 1);
		final IntegerArrayVersion v1 = array.getMostRecentVersion();
		array.getOrCreateTransaction().set(0, 20);
		commit(array, 2);
		final IntegerArrayVersion v2 = array.getMostRecentVersion();
		array.getOrCreateTransaction().set(1, 31);
		commit(array, 3);
		final IntegerArrayVersion v3 = array.getMostRecentVersion();

		// Squashing the versions between v1 and v3 away: v1 and v3 keep their values, v2's own value goes
		v3.squash(v1, new HashSet<>());
		// After the squash, v1 moves straight on to v3.
		assertSame(v3, v1.getTransition().getVersion());
		assertEquals(10, v1.getValue(0));
		assertEquals(11, v1.getValue(1));
		assertEquals(20, v3.getValue(0));
		assertEquals(31, v3.getValue(1));
		// Nothing is discarded yet, because v1 still holds 10 and 11.
		assertEquals(List.of(), discarded);
		assertThrows(DiscardedEpochException.class, () -> v2.getValue(0));

		// Squashing everything before v3: the values only older versions held are handed to the discard procedure
		v3.squash(null, new HashSet<>());
		assertSame(v3, v3.getBase().getOldestVersion());
		// 10 and 11 were held only by older versions; 20 and 31 live on in v3.
		assertEquals(List.of(10, 11), discarded.stream().sorted().toList());
		assertThrows(DiscardedEpochException.class, () -> v1.getValue(0));
		assertEquals(20, v3.getValue(0));
		// v0 was not squashed and still reads without error.
		assertEquals(-1, v0.getValue(0));
	}

	@Test
	public void testLongArrayTransaction() {
		final ChunkedLongArray base = new ChunkedLongArray(2, -1L, false);
		final LongArrayTransaction t1 = new LongArrayTransaction(base);
		t1.set(0, 10L);
		t1.set(4, 14L);
		t1.commit(epoch(1));
		// Committing writes straight into the base: writing index 4 gives a size of 5.
		assertEquals(5, base.size());
		assertEquals(14L, base.getValue(4));

		// Overwrites stay in the transaction until commit; a rollback drops them and the values written past the end
		final LongArrayTransaction t2 = new LongArrayTransaction(base);
		t2.set(0, 20L);
		t2.set(6, 16L);
		assertEquals(20L, t2.getValue(0));
		assertEquals(10L, base.getValue(0));
		// The delta keeps the base's old value for index 0, which is 10, so a rollback can restore
		// it.
		assertEquals(10L, t2.getDelta().get(0));
		t2.rollback();
		// The size goes back to the base's 5, not the 7 that writing index 6 gave.
		assertEquals(5, t2.size());
		assertEquals(-1L, base.readInLimits(6, 7));
		final LongArrayTransaction t3 = new LongArrayTransaction(base);
		t3.set(4, -1L);
		t3.set(0, 30L);
		t3.commit(epoch(2));
		// Emptying index 4 shrinks the base to the last non-empty index plus one: 0 + 1 = 1.
		assertEquals(1, base.size());
		assertEquals(30L, base.getValue(0));
		assertEquals(-1L, base.getValue(4));

		// A rolled back reset gives back the original values and drops what was written past the end
		final LongArrayTransaction t4 = new LongArrayTransaction(base);
		t4.set(8, 18L);
		t4.reset();
		t4.rollback();
		assertEquals(30L, t4.getValue(0));
		assertEquals(-1L, base.readInLimits(8, 9));
	}

}
