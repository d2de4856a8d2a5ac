/*
 * Checks QFSBitmap, Bitmap and ChunkedBitmap against java.util.BitSet. Seeded random fills go into
 * a bitmap and a BitSet side by side. Then the bits, the cardinality, the last bit and the results
 * of and, or, xor, andNot and not are compared as sorted int arrays built by the two bits helpers.
 * Smaller cases built by hand cover get, forward and reverse iterator jumps, logic written into a
 * given result, bits that must not come back when a bitmap grows, and the equality and hash of a
 * cleared bitmap.
 */
package com.selsaren.bitmap.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIterator;

/** Bitmaps and their logic. */
public class QFSBitmapTest {

	private static int[] bits(final IBitmap bitmap) {
		final List<Integer> list = new ArrayList<>();
		// The array is compared element by element with BitSet.stream, which is in increasing
		// order, so forEachBit must visit the bits in that order too.
		bitmap.forEachBit(list::add);
		return list.stream().mapToInt(Integer::intValue).toArray();
	}

	private static int[] bits(final BitSet set) {
		return set.stream().toArray();
	}

	/** Sets increasing bits: sparse ones, dense literals and long fills of ones and zeroes. */
	private static void fill(final Random random, final IBitmap bitmap, final BitSet expected) {
		// The start is below 100 and the loop runs while i is below 20 000, so at least one bit is
		// always set. Bits only ever go up, so each set extends the bitmap at its end.
		int i = random.nextInt(100);
		while (i < 20_000) {
			bitmap.set(i);
			expected.set(i);
			// Kind 0 jumps up to 3000 bits ahead, which leaves a long run of zeroes. Kind 1 sets a
			// run of consecutive bits up to 700 positions long. Kinds 2 and 3 step 1 to 70 bits
			// ahead, which gives sparse words.
			final int kind = random.nextInt(4);
			if (kind == 0) {
				i += 1 + random.nextInt(3000);
			} else if (kind == 1) {
				final int end = i + random.nextInt(700);
				while (++i < end) {
					bitmap.set(i);
					expected.set(i);
				}
			} else {
				i += 1 + random.nextInt(70);
			}
		}
	}

	@Test
	public void testLogicMatchesBitSet() {
		// The fixed seed makes the 30 rounds the same on every run, so a failure can be
		// reproduced.
		final Random random = new Random(42);
		for (int round = 0; round < 30; round++) {
			final QFSBitmap a = new QFSBitmap();
			final QFSBitmap b = new QFSBitmap();
			final BitSet ea = new BitSet();
			final BitSet eb = new BitSet();
			fill(random, a, ea);
			fill(random, b, eb);

			assertArrayEquals(bits(ea), bits(a));
			assertEquals(ea.cardinality(), a.cardinality());
			// BitSet.length is the highest set bit plus one, hence the minus one.
			assertEquals(ea.length() - 1, a.getLast());

			final BitSet and = (BitSet) ea.clone();
			and.and(eb);
			assertArrayEquals(bits(and), bits(a.and(b)));
			// The static FastLogicalQFSBitmap path must agree with the instance and.
			assertArrayEquals(bits(and), bits(FastLogicalQFSBitmap.and(a, b)));
			final BitSet or = (BitSet) ea.clone();
			or.or(eb);
			assertArrayEquals(bits(or), bits(a.or(b)));
			final BitSet xor = (BitSet) ea.clone();
			xor.xor(eb);
			assertArrayEquals(bits(xor), bits(a.xor(b)));
			final BitSet andNot = (BitSet) ea.clone();
			andNot.andNot(eb);
			assertArrayEquals(bits(andNot), bits(a.andNot(b)));

			// size ranges from 5 000 to 24 999, so it can fall on either side of the highest set
			// bit.
			final int size = 5_000 + random.nextInt(20_000);
			final QFSBitmap not = a.clone();
			not.not(size);
			final BitSet enot = (BitSet) ea.clone();
			// not(size) is modelled as flipping bits 0 to size-1 and dropping every bit at or
			// above size.
			enot.flip(0, size);
			enot.clear(size, Integer.MAX_VALUE);
			assertArrayEquals(bits(enot), bits(not));
		}
	}

	@Test
	public void testIteratorAndGet() {
		final QFSBitmap bitmap = new QFSBitmap();
		final int[] set = {3, 64, 65, 1000, 1001, 70_000};
		for (final int i : set) {
			bitmap.set(i);
		}
		assertTrue(bitmap.get(1000));
		assertFalse(bitmap.get(999));
		assertFalse(bitmap.get(-1));
		final IBitmapIterator it = bitmap.getIterator();
		// jumpTo(900) moves to the first set bit at or after 900, so next returns 1000, and peek
		// then shows 1001 without moving on.
		it.jumpTo(900);
		assertEquals(1000, it.next());
		assertEquals(1001, it.peek());
		// A backward jump to 5 lands on 64, the first set bit at or after 5; rewind then goes back
		// to the first set bit, 3.
		it.jumpTo(5);
		assertEquals(64, it.next());
		it.rewind();
		assertEquals(3, it.next());
	}

	@Test
	public void testPlainBitmaps() {
		final Bitmap a = new Bitmap();
		// A cardinality of 127 shows that the range includes both ends: bits 3 to 130 are 128
		// bits, less the cleared bit 64. Adding 500 from b gives 128.
		a.setRange(3, 130);
		a.clear(64);
		final Bitmap b = new Bitmap();
		b.set(100);
		b.set(500);
		assertEquals(127, a.cardinality());
		assertArrayEquals(new int[] {100}, bits(a.and(b)));
		assertEquals(128, a.or(b).cardinality());
		assertArrayEquals(new int[] {500}, bits(b.andNot(a)));

		// Only bit 100 000 is in both bitmaps, so and keeps it and xor keeps 5.
		final ChunkedBitmap c = new ChunkedBitmap(1024);
		c.set(5);
		c.set(100_000);
		final ChunkedBitmap d = new ChunkedBitmap(1024);
		d.set(100_000);
		assertArrayEquals(new int[] {100_000}, bits(c.and(d)));
		assertArrayEquals(new int[] {5}, bits(c.xor(d)));
	}

	@Test
	public void testPlainBitmapLogicIntoNewResult() {
		final Random random = new Random(7);
		final Bitmap a = new Bitmap();
		final Bitmap b = new Bitmap();
		final BitSet ea = new BitSet();
		final BitSet eb = new BitSet();
		fill(random, a, ea);
		fill(random, b, eb);

		final Bitmap and = new Bitmap();
		// The two-argument forms write the result into the bitmap passed second, here a new empty
		// one.
		a.and(b, and);
		final BitSet eand = (BitSet) ea.clone();
		eand.and(eb);
		assertArrayEquals(bits(eand), bits(and));
		final Bitmap xor = new Bitmap();
		a.xor(b, xor);
		final BitSet exor = (BitSet) ea.clone();
		exor.xor(eb);
		assertArrayEquals(bits(exor), bits(xor));
		final Bitmap andNot = new Bitmap();
		a.andNot(b, andNot);
		// ea is changed in place here, since it is not used again.
		ea.andNot(eb);
		assertArrayEquals(bits(ea), bits(andNot));
	}


	@Test
	public void testPlainBitmapsForgetClearedWords() {
		// Bits negated away or left out of an intersection do not come back once the bitmap grows
		final Bitmap a = new Bitmap();
		a.set(70);
		// not(0) negates an empty range and clears every bit above it, so bit 70 is gone. Setting
		// 200 then grows the bitmap, and 70 must not come back.
		a.not(0);
		a.set(200);
		assertArrayEquals(new int[] {200}, bits(a));
		final Bitmap b = new Bitmap();
		b.set(1);
		b.set(130);
		final Bitmap one = new Bitmap();
		one.set(1);
		// b is both operand and result. Bit 130 drops out of the intersection with {1} and stays
		// out when setting 64 writes to b again.
		b.and(one, b);
		b.set(64);
		assertArrayEquals(new int[] {1, 64}, bits(b));

		// The reverse iterator finds the highest bit at or below the target
		final Bitmap c = new Bitmap();
		c.set(10);
		c.set(63);
		c.set(120);
		final IBitmapIterator reverse = c.getReverseIterator();
		// The reverse iterator moves to the highest set bit at or below the target: 1000 finds
		// 120, and 63 finds 63 itself.
		reverse.jumpTo(1000);
		assertEquals(120, reverse.next());
		reverse.jumpTo(63);
		assertEquals(63, reverse.next());
	}

	@Test
	public void testChunkedBitmapNotAndHash() {
		// Negating a range clears the bits after it in its chunk
		final ChunkedBitmap a = new ChunkedBitmap(1024);
		a.set(500);
		// not(100) flips bits 0 to 99 and clears 500, which leaves 100 bits. not(64) then flips 0
		// to 63 to zero and clears 64 to 99, which leaves none.
		a.not(100);
		assertEquals(100, a.cardinality());
		assertFalse(a.get(500));
		a.not(64);
		assertEquals(0, a.cardinality());

		// A bitmap whose only bit was cleared equals an empty one, and hashes alike
		final ChunkedBitmap cleared = new ChunkedBitmap(1024);
		cleared.set(5);
		cleared.clear(5);
		final ChunkedBitmap empty = new ChunkedBitmap(1024);
		// Equality and hash must match even though cleared was once written to and empty never
		// was.
		assertEquals(empty, cleared);
		assertEquals(empty.hashCode(), cleared.hashCode());
	}
}
