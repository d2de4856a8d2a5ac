package com.selsaren.bitmap.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.bitmap.IBitmap;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Helper methods to validate the result of bitmap arithmetic operations
 */
public class BitmapChecks {

	/**
	 * Levels in increasing cost. Each check method switches on the current value.
	 */
	public static enum CheckLevel {
		/**
		 * No checks. This can be used for maximum execution speed in a production
		 * environment.
		 */
		NONE,
		/**
		 * Fast checks, without recomputing the arithmetic operations with reference
		 * implementation {@link Bitmap}. These checks can be safely activated in a
		 * staging environment.
		 */
		FAST,
		/**
		 * Full checks will recompute the result of any bitmap arithmetic operation
		 * using the simple reference implementation {@link Bitmap}. If the results are
		 * different this will throw an exception.
		 * <p>
		 * Note: This will hugely impact performance so it should only be used in
		 * non-production environment.
		 */
		ALL
	}

	/**
	 * The current level of checks applied to the results of bitmap operations.
	 */
	static volatile CheckLevel shouldCheckBitmaps = CheckLevel.NONE;

	/**
	 * Process-wide id source for matching the log lines of one operation. The AtomicLong starts at
	 * 0, so the first id is 1, and concurrent callers never get the same id.
	 */
	final static LongSupplier ID_GENERATOR = new Supplier<LongSupplier>() {

		private final AtomicLong al = new AtomicLong(0);

		@Override
		public LongSupplier get() {
			return () -> al.incrementAndGet();
		}

	}.get();

	/**
	 * If checking of bitmaps is turned on, will throw an exception if incorrect
	 * results of AND operations are detected. If checks are set to
	 * {@link CheckLevel#ALL} then the AND done here will be a full simple AND
	 * operator on each bit, with no overhead and obvious correctness. If checks are
	 * set to {@link CheckLevel#FAST}, then some sanity check on the resulting
	 * sparse set, to ensure its consistency. If checks are set to
	 * {@link CheckLevel#NONE}, no checks will be done.
	 */
	static void checkAnd(long logId, final QFSBitmap result, IBitmap... bitmaps) {
		// With no inputs there is nothing to compare against, so the result is not validated at
		// any level, not even by the FAST structural check.
		if (null == bitmaps || bitmaps.length == 0) {
			return;
		}
		switch (shouldCheckBitmaps) {
		// No break at the end of this case: after the reference comparison, execution falls
		// through to the FAST structural check, so ALL always includes FAST.
		case ALL:
			// Compute the result of this and using a slower, older version of the bitmap
			// algorithm
			Bitmap andBitmap = toSimpleBitmap(bitmaps[0]);
			// Inputs are folded left to right into reference bitmaps rebuilt from each input's
			// bits, so the comparison does not depend on how an input is encoded.
			for (int i = 1; i < bitmaps.length; i++) {
				andBitmap = (Bitmap) andBitmap.and(toSimpleBitmap(bitmaps[i]));
			}
			// Converted back to a QFSBitmap so equals compares it with the checked result as the
			// same type.
			final QFSBitmap expected = toQfsSimple(andBitmap);
			if (!expected.equals(result)) {
				throw new IxdaRoRuntimeException(
						logId + " - An incorrect result was computed in a logical 'and' operation between QFSBitmaps.");
			}
		case FAST:
			QFSBitmap.checkMalformedBitmap(logId, result);
			break;
		case NONE:
			break;
		default:
			// Only reached if a constant is added to CheckLevel without a matching case here.
			throw new IxdaRoRuntimeException("Unknown CheckLevel: " + BitmapChecks.shouldCheckBitmaps);
		}
	}

	/**
	 * If checking of bitmaps is turned on, will throw an exception if incorrect
	 * results of AND NOT operations are detected. If checks are set to
	 * {@link CheckLevel#ALL} then the AND NOT done here will be a full simple AND
	 * NOT operator on each bit, with no overhead and obvious correctness. If checks
	 * are set to {@link CheckLevel#FAST}, then some sanity check on the resulting
	 * sparse set, to ensure its consistency. If checks are set to
	 * {@link CheckLevel#NONE}, no checks will be done.
	 */
	static void checkAndNot(long logId, final QFSBitmap result, IBitmap... bitmaps) {

		if (null == bitmaps || bitmaps.length == 0) {
			return;
		}
		switch (shouldCheckBitmaps) {
		case ALL:
			// Compute the result of this and not using a slower, older version of the
			// bitmap algorithm
			Bitmap andNotBitmap = toSimpleBitmap(bitmaps[0]);
			// Folded left to right: the first bitmap minus every later one, e.g. A andNot B andNot
			// C. Unlike and, or and xor, input order changes the result.
			for (int i = 1; i < bitmaps.length; i++) {
				andNotBitmap = (Bitmap) andNotBitmap.andNot(toSimpleBitmap(bitmaps[i]));
			}
			final QFSBitmap expected = toQfsSimple(andNotBitmap);
			if (!expected.equals(result)) {
				throw new IxdaRoRuntimeException(
						logId + " - An incorrect result was computed in a logical 'andNot' operation between QFSBitmaps.");
			}
		case FAST:
			QFSBitmap.checkMalformedBitmap(logId, result);
			break;
		case NONE:
			break;
		default:
			throw new IxdaRoRuntimeException("Unknown CheckLevel: " + BitmapChecks.shouldCheckBitmaps);
		}

	}

	/**
	 * If checking of bitmaps is turned on, will throw an exception if incorrect
	 * results of OR operations are detected. If checks are set to
	 * {@link CheckLevel#ALL} then the OR done here will be a full simple OR
	 * operator on each bit, with no overhead and obvious correctness. If checks are
	 * set to {@link CheckLevel#FAST}, then some sanity check on the resulting
	 * sparse set, to ensure its consistency. If checks are set to
	 * {@link CheckLevel#NONE}, no checks will be done.
	 */
	static void checkOr(long logId, final QFSBitmap result, QFSBitmap... bitmaps) {

		if (null == bitmaps || bitmaps.length == 0) {
			return;
		}
		switch (shouldCheckBitmaps) {
		case ALL:
			// Compute the result of this or using a slower, older version of the bitmap
			// algorithm
			Bitmap orBitmap = new Bitmap();
			// The accumulator is filled in place rather than reassigned, so it stays effectively
			// final for the lambda; returning true keeps forEachBit iterating over every bit.
			for (QFSBitmap bitmap : bitmaps) {
				bitmap.forEachBit(r -> {
					orBitmap.set(r);
					return true;
				});
			}
			final QFSBitmap expected = toQfsSimple(orBitmap);
			if (!expected.equals(result)) {
				throw new IxdaRoRuntimeException(
						logId + " - An incorrect result was computed in a logical 'or' operation between QFSBitmaps.");
			}

		case FAST:
			QFSBitmap.checkMalformedBitmap(logId, result);
			break;
		case NONE:
			break;
		default:
			throw new IxdaRoRuntimeException("Unknown CheckLevel: " + BitmapChecks.shouldCheckBitmaps);
		}

	}

	/**
	 * If checking of bitmaps is turned on, will throw an exception if incorrect
	 * results of XOR operations are detected. If checks are set to
	 * {@link CheckLevel#ALL} then the XOR done here will be a full simple XOR
	 * operator on each bit, with no overhead and obvious correctness. If checks are
	 * set to {@link CheckLevel#FAST}, then some sanity check on the resulting
	 * sparse set, to ensure its consistency. If checks are set to
	 * {@link CheckLevel#NONE}, no checks will be done.
	 */
	static void checkXor(final long logId, QFSBitmap result, QFSBitmap... bitmaps) {

		if (null == bitmaps || bitmaps.length == 0) {
			return;
		}
		switch (shouldCheckBitmaps) {
		case ALL:
			// Compute the result of this xor using a slower, older version of the bitmap
			// algorithm
			Bitmap xorBitmap = toSimpleBitmap(bitmaps[0]);
			for (int i = 1; i < bitmaps.length; i++) {
				xorBitmap = (Bitmap) xorBitmap.xor(toSimpleBitmap(bitmaps[i]));
			}
			final QFSBitmap expected = toQfsSimple(xorBitmap);
			if (!expected.equals(result)) {
				throw new IxdaRoRuntimeException(
						logId + " - An incorrect result was computed in a logical 'xor' operation between QFSBitmaps.");
			}

		case FAST:
			QFSBitmap.checkMalformedBitmap(logId, result);
			break;
		case NONE:
			break;
		default:
			throw new IxdaRoRuntimeException("Unknown CheckLevel: " + BitmapChecks.shouldCheckBitmaps);
		}

	}

	/**
	 * If checking of bitmaps is turned on, will throw an exception if incorrect
	 * results of NOT operations are detected. If checks are set to
	 * {@link CheckLevel#ALL} then the NOT done here will be a full simple NOT
	 * operator on each bit, with no overhead and obvious correctness. If checks are
	 * set to {@link CheckLevel#FAST}, then some sanity check on the resulting
	 * sparse set, to ensure its consistency. If checks are set to
	 * {@link CheckLevel#NONE}, no checks will be done.
	 */
	static void checkNot(long logId, int sizeInBits, QFSBitmap result, QFSBitmap original) {
		// A missing original skips every check, including the FAST one.
		if (null == original) {
			return;
		}
		switch (shouldCheckBitmaps) {
		case ALL:
			// Compute the result of this lognot using a slower, older version of the bitmap
			// algorithm
			Bitmap notBitmap = toSimpleBitmap(original);
			// The reference NOT is given the sizeInBits passed by the caller, which sets the bit
			// range it works over.
			notBitmap.not(sizeInBits);
			final QFSBitmap expected = toQfsSimple(notBitmap);
			if (!expected.equals(result)) {
				throw new IxdaRoRuntimeException(
						logId + " - An incorrect result was computed in a logical 'not' operation of a QFSBitmap.");
			}

		case FAST:
			QFSBitmap.checkMalformedBitmap(logId, result);
			break;
		case NONE:
			break;
		default:
			throw new IxdaRoRuntimeException("Unknown CheckLevel: " + BitmapChecks.shouldCheckBitmaps);
		}

	}

	/**
	 * Copies bit by bit through forEachBit, so any IBitmap implementation can be fed to the
	 * reference Bitmap.
	 */
	protected static Bitmap toSimpleBitmap(IBitmap other) {
		final Bitmap result = new Bitmap();
		other.forEachBit(l -> {
			result.set(l);
			return true;
		});
		return result;

	}

	/**
	 * Builds a new QFSBitmap with the same buffer length by setting each bit, instead of calling
	 * clone.
	 */
	protected static QFSBitmap safeClone(QFSBitmap other) {
		final QFSBitmap result = new QFSBitmap(other.buffer.length);
		other.forEachBit(i -> {
			result.set(i);
			return true;
		});
		return result;

	}

	/**
	 * Turns the reference result back into a QFSBitmap so it can be compared with
	 * QFSBitmap.equals.
	 */
	static QFSBitmap toQfsSimple(final Bitmap other) {
		final QFSBitmap result = new QFSBitmap();
		other.forEachBit(row -> {
			result.set(row);
			return true;
		});

		return result;
	}

	/**
	 * @param bitmap A bitmap, hopefully a {@link QFSBitmap}.
	 * @return If it is a {@link QFSBitmap}, returns its {@link QFSBitmap#buffer}'s
	 *         {@link Arrays#toString(long[])}. Otherwise just
	 *         {@link IBitmap#toString()}.
	 */
	static String getBufferString(IBitmap bitmap) {
		// Raw words are logged for a QFSBitmap so its encoding can be inspected; other types fall
		// back to toString.
		return bitmap instanceof QFSBitmap ? Arrays.toString(((QFSBitmap) bitmap).buffer) : bitmap.toString();
	}

	/**
	 * @param shouldCheckBitmaps the new level of checks when manipulating bitmaps.
	 * @see #shouldCheckBitmaps
	 * @see CheckLevel
	 */
	public static void setShouldCheckBitmaps(CheckLevel shouldCheckBitmaps) {
		// The field is volatile, so checks started afterwards on any thread see the new level; a
		// check already past its switch keeps the old one.
		BitmapChecks.shouldCheckBitmaps = shouldCheckBitmaps;
	}

	/** @return the {@link #shouldCheckBitmaps} value. */
	public static CheckLevel getShouldCheckBitmaps() {
		return BitmapChecks.shouldCheckBitmaps;
	}

}
