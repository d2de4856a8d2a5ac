package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.syvirel.biz.pivot.query.QueryCancellationException;
import com.syvirel.biz.pivot.query.QueryInterruptionException;
import com.syvirel.biz.pivot.query.QueryTimeoutException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Intersection (AND) and union (OR) operations for Fast logical QFSBitmap implementation.
 */
public class FastLogicalQFSBitmap {
	
	/** Class logger */
	private final static Logger LOGGER = Logger.getLogger(QFSBitmap.class.getSimpleName());

	public static final long ZEROES = 0L;
	/**
	 * All 64 bits set, the identity for AND. Each word of the literal cache starts from it before
	 * the inputs are AND'ed in.
	 */
	public static final long ONES = ~ZEROES;

	/**
	 * 63: (i & mask) == mask holds at i = 63, 127, 191 and so on, once every 64 iterations.
	 */
	protected static final int INTERRUPTION_MASK = (1<< 6) - 1; // Interruption mask, to get every 64 steps and check if interrupted.

	/**
	 * Perform an AND operation between a list of bitmaps and use a
	 * {@link IMatchProcedure} to consume the result.
	 * @param procedure procedure to run for each element of the resulting bitmap.
	 * @param bitmaps bitmaps
	 */
	public static void and(IMatchProcedure procedure, QFSBitmap... bitmaps) {

		// No inputs match nothing. A single input is streamed as is, without the run merge.
		final int length = bitmaps.length;
		if (length > 1) {
			// Create compressed bitmap iterators
			QFSRun[] runs = new QFSRun[length];

			for (int i = 0; i < length; ++i) {
				// Any empty input makes the AND empty, so the procedure is never called.
				if (bitmaps[i].isEmpty()) {
					// If the i-th is empty, the result is empty
					return;
				}
				runs[i] = bitmaps[i].getRunIterator();
			}

			// Full literal AND
			int[] literals = new int[length]; // The literals of each run
			// Cache for the literal words of one full literal AND, grown when more than
			// 64 words are aligned
			long[] literalCache = new long[64];

			// Word index of the next aligned block. A row is word * 64 + bit, e.g. word 3, bit 5
			// gives row 197.
			int currentWord = 0;
			for (;;) {
				int max0fillLength = 0, onlyOnes = 0;
				// alignedWordCount ends as the smallest number of words every run can supply in
				// its current state, so one step never crosses a run boundary in any input.
				int alignedWordCount = Integer.MAX_VALUE;
				int i = length - 1;

				// determine run types (by looking to the last run), discard first all
				// previous fills 0
				for (; i >= 0; --i) {
					// A zero fill of positive length makes the AND zero over its whole span, so
					// the longest such fill among the remaining inputs is skipped in one go.
					// Inputs with a higher index were already seen and were not such fills.
					if (runs[i].isFill & !runs[i].fillBit) {
						// got an 0-fill
						if (runs[i].fillLength > 0) // the whole literal will be flushes out
						{
							// update max0fill
							max0fillLength = runs[i].fillLength;

							// and take the longest 0-fill among the others
							for (--i; i >= 0; --i) {
								if (runs[i].isFill & !runs[i].fillBit && runs[i].fillLength > max0fillLength) {
									max0fillLength = runs[i].fillLength;
								}
							}
							break;
						}
						// the whole literal might be flushed
						literals[i] = -1;
						// A zero fill of length 0 is read as one sparse literal word followed by
						// literalCount plain words, hence the + 1. literals[i] = -1 marks this
						// layout for the literal AND.
						if (runs[i].literalCount < alignedWordCount) {
							alignedWordCount = runs[i].literalCount + 1;
						}
					} else if (runs[i].isFill) {
						// A one fill leaves the AND unchanged, so it only limits alignedWordCount.
						// literals[i] = 1 makes the literal AND skip this input.
						if (runs[i].fillLength != 0) {
							// got an 1-fill
							++onlyOnes;
							// a problem if the the last run does not match
							if (runs[i].fillLength < alignedWordCount) {
								alignedWordCount = runs[i].fillLength;
							}
							literals[i] = 1;
						} else {
							// there is a 0-literal
							literals[i] = -1;
							if (runs[i].literalCount < alignedWordCount) {
								alignedWordCount = runs[i].literalCount + 1;
							}
						}
					} else {
						// there is a literal
						literals[i] = 0;
						if (runs[i].literalCount < alignedWordCount) {
							alignedWordCount = runs[i].literalCount;
						}
					}
				}

				// flush all 0-bits
				if (max0fillLength > 0) {
					for (i = 0; i < length; ++i) {
						// Every input advances by the same number of words. Once discard2 returns
						// true for any input, the AND ends and no more rows are reported.
						if (runs[i].discard2(max0fillLength)) {
							return;
						}
					}
					currentWord += max0fillLength;
					continue;
				}

				// dump for all 1-fills
				if (onlyOnes == length) {
					// All inputs are one fills here, so every bit of the aligned words matches, 64
					// per word.
					for (int w = 0; w < alignedWordCount; ++w) {
						int w64p = (currentWord + w) * 64;
						for (int b = 0; b < 64; ++b) {
							// A procedure returning false ends the whole AND at once.
							if (!procedure.match(w64p + b)) {
								return;
							}
						}
					}
					// discard data from all runs, add 1-fills, continue
					for (i = 0; i < length; ++i) {
						if (runs[i].discard2(alignedWordCount)) {
							return;
						}
					}
					currentWord += alignedWordCount;
					continue;
				}

				// All 0-fill entries have been discarded.
				// Do a full literal AND.

				// Use cache
				if (literalCache.length < alignedWordCount) {
					// The cache only grows. Entries past alignedWordCount may be stale and are
					// never read.
					literalCache = new long[alignedWordCount];
				}

				Arrays.fill(literalCache, 0, alignedWordCount, ONES);

				for (i = 0; i < length; ++i) {
					if (literals[i] == 0) {
						// A, literal
						int nextLiteral = runs[i].nextLiteral;
						final long[] buffer = runs[i].buffer;
						for (int w = 0; w < alignedWordCount; ++w) {
							literalCache[w] &= buffer[nextLiteral++];
						}
					} else if (literals[i] < 0) {
						int nextLiteral = runs[i].nextLiteral;
						final long[] buffer = runs[i].buffer;
						// Once word 0 is already zero, AND cannot bring bits back, so fetching the
						// sparse word is skipped.
						if (literalCache[0] != 0) {// inlined optim
							// opt with a sparse long
							literalCache[0] &= runs[i].getSparseLiteral();
						}
						for (int w = 1; w < alignedWordCount; ++w) {
							literalCache[w] &= buffer[nextLiteral++];
						}
					}
				}

				// Flush
				for (int w = 0; w < alignedWordCount; ++w) {
					if (literalCache[w] != 0L) {
						// count lets the scan stop after the last set bit; both branches report
						// the bit. E.g. word 0b1010 reports bits 1 and 3 and stops at bit 3.
						int count = Long.bitCount(literalCache[w]);
						int w64p = (currentWord + w) * 64;
						for (int b = 0; b < 64; ++b) {
							if ((QFSBitmap.SINGLE_BIT_LONGS[b] & literalCache[w]) != 0) {
								// dump the current index
								if (--count == 0) {
									if (!procedure.match(w64p + b)) {
										return;
									}
								} else if (!procedure.match(w64p + b)) {
									return;
								}
								if (count == 0) {
									break;
								}
							}
						}
					}
				}
				currentWord += alignedWordCount;

				for (i = 0; i < length; ++i) // add literal runs
				{
					if (runs[i].discard2(alignedWordCount)) {
						return;
					}
				}

			}
		} else if (length == 1) {
			bitmaps[0].forEachBit(procedure);
		}
	}

	/** @see #and(IBitmap[]) */
	public static QFSBitmap and(QFSBitmap... bitmaps) {
		// The cast selects the IBitmap overload; without it this call would resolve to this same
		// method and recurse without end.
		return and((IBitmap[]) bitmaps);
	}

	/**
	 * Perform an AND operation between a list of bitmaps.
	 * @param bitmaps The list of bitmaps AND'ed together.
	 * @return Result of the AND operation between the list of bitmaps.
	 * @throws AssertionError if something went wrong.
	 */
	public static QFSBitmap and(IBitmap... bitmaps) {
		// Non imposed final value of id for logging.
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		
		// The operation and its check share one logId, so all log lines of a failing call can be
		// matched.
		try {

			final QFSBitmap result = doAnd(bitmaps);
			BitmapChecks.checkAnd(logId, result, bitmaps);
			return result;
		} catch (final CancellationException e) {
			// Cancellations are logged without dumping the inputs and are rethrown unchanged.
			LOGGER.log(Level.SEVERE, e, () -> logId + " - FastLogical#and error caused by:");
			throw e;
		} catch (final Exception | AssertionError t) {
			// Any other failure, including a failed check, dumps every input's raw words before
			// being rethrown as is.
			LOGGER.log(Level.SEVERE, logId + " - FastLogical#and error caused by:", t);
			LOGGER.severe(" This error happened between bitmaps: ");
			for (IBitmap bitmap : bitmaps) {
				LOGGER.severe(logId + " - " + BitmapChecks.getBufferString(bitmap));
			}
			throw t;
		}
	}

	/**
	 * Implementation of "AND" for {@link QFSBitmap}
	 * @param bitmaps bitmaps
	 * @return result bitmap
	 */
	protected static QFSBitmap doAnd(IBitmap... bitmaps) {

		// Returned empty when there are no inputs or any input is empty.
		final QFSBitmap bitmap = new QFSBitmap();

		final int length = bitmaps.length;
		if (length > 1) {
			// Create compressed bitmap iterators
			QFSRun[] runs = new QFSRun[length];

			for (int i = 0; i < length; ++i) {
				if (bitmaps[i].isEmpty()) {
					// If the i-th is empty, the result is empty
					return bitmap;
				}
				// With two or more inputs every one must be a QFSBitmap, or this cast throws.
				runs[i] = ((QFSBitmap) bitmaps[i]).getRunIterator();
			}

			// Full literal AND
			int[] literals = new int[length]; // The literals of each run
			// Cache for the literal words of one full literal AND, grown when more than
			// 64 words are aligned
			long[] literalCache = new long[64];

			QFSBitmap.QFSBitmapAndBuilder builder = bitmap.getAndBuilder();
			LOOP: for (;;) {
				int max0fillLength = 0, onlyOnes = 0;
				int alignedWordCount = Integer.MAX_VALUE;
				int i = length - 1;

				// determine run types (by looking to the last run), discard first all
				// previous fills 0
				for (; i >= 0; --i) {
					if (runs[i].isFill & !runs[i].fillBit) {
						// got an 0-fill
						if (runs[i].fillLength > 0) // the whole literal will be flushes out
						{
							// update max0fill
							max0fillLength = runs[i].fillLength;

							// and take the longest 0-fill among the others
							for (--i; i >= 0; --i) {
								if (runs[i].isFill & !runs[i].fillBit && runs[i].fillLength > max0fillLength) {
									max0fillLength = runs[i].fillLength;
								}
							}
							break;
						}
						// the whole literal might be flushed
						literals[i] = -1;
						if (runs[i].literalCount < alignedWordCount) {
							alignedWordCount = runs[i].literalCount + 1;
						}
					} else {
						if (runs[i].isFill) {
							if (runs[i].fillLength != 0) {
								// got an 1-fill
								++onlyOnes;
								if (runs[i].fillLength < alignedWordCount) {
									alignedWordCount = runs[i].fillLength; // a problem if the the last run
																			// does not match
								}
								literals[i] = 1;
							} else {// there is an 0-literal
								literals[i] = -1;
								if (runs[i].literalCount < alignedWordCount) {
									alignedWordCount = runs[i].literalCount + 1; // the whole literal
																					// might be flushed
								}
							}
						} else {// there is a literal
							literals[i] = 0;
							if (runs[i].literalCount < alignedWordCount) {
								alignedWordCount = runs[i].literalCount;
							}
						}
					}
				}
				// flush all 0-bits
				if (max0fillLength > 0) {
					for (i = 0; i < length; ++i) {
						// Discarding comes before the append, so when an input ends inside the
						// zero span, those trailing zero words are not written.
						if (runs[i].discard2(max0fillLength)) {
							break LOOP;
						}
					}
					builder.appendZeroFillWord(max0fillLength);
					continue;
				}

				// dump for all 1-fills
				if (onlyOnes == length) {
					// Written before discarding, so these ones stay in the result even if an input
					// ends right after them.
					builder.appendFillWord(alignedWordCount, true);
					// discard data from all runs, add 1-fills, continue
					for (i = 0; i < length; ++i) {
						if (runs[i].discard2(alignedWordCount)) {
							break LOOP;
						}
					}
					continue;
				}

				// All 0-fill entries have been discarded.
				// Do a full literal AND.

				// Use cache
				if (literalCache.length < alignedWordCount) {
					literalCache = new long[alignedWordCount];
				}

				Arrays.fill(literalCache, 0, alignedWordCount, ONES);

				for (i = 0; i < length; ++i) {
					if (literals[i] == 0) {// a literal
						int nextLiteral = runs[i].nextLiteral;
						final long[] buffer = runs[i].buffer;
						for (int w = 0; w < alignedWordCount; ++w) {
							literalCache[w] &= buffer[nextLiteral++];
						}
					} else if (literals[i] < 0) {
						int nextLiteral = runs[i].nextLiteral;
						final long[] buffer = runs[i].buffer;
						if (literalCache[0] != 0) {// inlined optim
							// opt with a sparse long
							literalCache[0] &= runs[i].getSparseLiteral();
						}
						for (int w = 1; w < alignedWordCount; ++w) {
							literalCache[w] &= buffer[nextLiteral++];
						}
					}
				}
				// Flush
				{
					int i1 = 0;
					int literalCount = alignedWordCount;
					// Unrolled by 8 while at least 8 words remain; e.g. 19 words go as two blocks
					// of 8, then 3 single appends.
					while (literalCount >> 3 != 0) {
						builder.appendLiteralForAnd(literalCache[i1]);
						builder.appendLiteralForAnd(literalCache[i1 + 1]);
						builder.appendLiteralForAnd(literalCache[i1 + 2]);
						builder.appendLiteralForAnd(literalCache[i1 + 3]);
						builder.appendLiteralForAnd(literalCache[i1 + 4]);
						builder.appendLiteralForAnd(literalCache[i1 + 5]);
						builder.appendLiteralForAnd(literalCache[i1 + 6]);
						builder.appendLiteralForAnd(literalCache[i1 + 7]);
						i1 += 8;
						literalCount -= 8;
					}
					while (literalCount != 0) {
						// dump the current index
						builder.appendLiteralForAnd(literalCache[i1++]);
						--literalCount;
					}
				}
				for (i = 0; i < length; ++i) // add literal runs
				{
					if (runs[i].discard2(alignedWordCount)) {
						break LOOP;
					}
				}

			}
			// Called once after the merge loop ends, whichever input ended it.
			builder.finish();
			return bitmap;
		} else if (length == 1) {
			// A single input is cloned, so the caller never gets the input object itself; it must
			// also be a QFSBitmap.
			return (QFSBitmap) bitmaps[0].clone();
		} else {
			return bitmap;
		}
	}

	/** @see #naiveOr(List) */
	public static QFSBitmap or(List<? extends QFSBitmap> bitmaps) {
		return naiveOr(bitmaps);
	}

	/**
	 * Perform a union between a list of bitmaps. This uses a naive approach of
	 * creating intermediaries using an or operation for each one. Though not very
	 * efficient from a memory point of view, this approach will do a single loop
	 * through each input and result bitmaps, without resorting to a preliminary
	 * conversion to another format.
	 *
	 * @param bitmaps bitmaps
	 * @return bitmap
	 */
	public static QFSBitmap naiveOr(List<? extends QFSBitmap> bitmaps) {
		// Non imposed final value of id for logging.
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();

		try {
			final QFSBitmap result = doNaiveOr(bitmaps);
			// checkOr takes an array copy of the list.
			BitmapChecks.checkOr(logId, result, bitmaps.toArray(new QFSBitmap[0]));
			return result;
		} catch (final CancellationException e) {
			LOGGER.log(Level.SEVERE, logId + " - FastLogical#naiveOr error caused by:", e);
			throw e;
		} catch (final Exception | AssertionError t) {
			LOGGER.log(Level.SEVERE, t, () -> logId + " - FastLogical#naiveOr error caused by:");
			// Query cancellation, interruption and timeout are expected stops, so the inputs are
			// not dumped for them.
			if (!(t instanceof QueryCancellationException || t instanceof QueryInterruptionException
					|| t instanceof QueryTimeoutException)) {
				// If we got an interruption, we don't want to see this useless log
				LOGGER.severe(" This error happened between bitmaps: ");
				for (IBitmap bitmap : bitmaps) {
					LOGGER.severe(logId + " - " + BitmapChecks.getBufferString(bitmap));
				}
			}
			throw t;
		}
	}

	/**
	 * Un-instrumented version of {@link #naiveOr(List)}.
	 *
	 * @param bitmaps bitmaps
	 * @return bitmap
	 */
	protected static QFSBitmap doNaiveOr(List<? extends QFSBitmap> bitmaps) {

		final int numBitmaps = bitmaps.size();

		switch (numBitmaps) {
		case 0:
			return new QFSBitmap(3);
		case 1:
			return bitmaps.get(0).clone();
		case 2:
			return bitmaps.get(0).or(bitmaps.get(1));
		default:
			// 3 to 63 inputs use the faster OR with intermediate bitmaps; 64 or more use the
			// variant that checks for interruption.
			if (numBitmaps <= 63) {
				// quick naive OR
				return quickNaiveOr(bitmaps, numBitmaps);
			} else {
				// interrupt-able OR
				return interruptibleNaiveOr(bitmaps);
			}
		}
	}

	/**
	 * Quick naive or for at least 3 bitmaps, using intermediate bitmaps.
	 *
	 * @param <T>        Bitmap type.
	 * @param bitmaps    list of bitmaps
	 * @param numBitmaps number of bitmaps to OR, starting from the first one
	 * @return the OR of the first <code>numBitmaps</code> bitmaps.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IBitmap> T quickNaiveOr(List<T> bitmaps, int numBitmaps) {
		// Needs at least 3 bitmaps. Only the first numBitmaps are OR'ed, even if the list is
		// longer.
		T b1 = (T) bitmaps.get(0).or(bitmaps.get(1));
		T b2 = (T) b1.or(bitmaps.get(2));

		for (int i = 3; i < numBitmaps; ++i) {
			// Two intermediates are reused: b1 is cleared and receives b2 OR the next bitmap, then
			// they swap. With A, B, C, D: b1 = A|B, b2 = A|B|C, then b1 = A|B|C|D, which the swap
			// leaves in b2.
			b1.clear();
			b2.or(bitmaps.get(i), b1);
			// swap
			T res = b1;
			b1 = b2;
			b2 = res;
		}

		return b2;
	}

	/**
	 * Do naive or for any number of bitmaps larger than 3, but able to obey to
	 * interruption signals; less directly performing than using intermediaries
	 * although also less memory consuming
	 *
	 * @param <T>     Bitmap type.
	 * @param bitmaps list of bitmaps
	 * @return OR of the bitmaps.
	 */
	public static <T extends IBitmap> T interruptibleNaiveOr(List<T> bitmaps) {
		try {
			// Only checked when assertions are enabled.
			assert bitmaps.size() > 2;
			IInterruptor interruptor = CancellationUtils.getCurrentInterruptor();

			@SuppressWarnings("unchecked")
			final IBitmap result = new ChunkedBitmap(bitmaps.get(0).getLast());
			final CopyProc

					copyIntoResult = new CopyProc(result);

			T largestBitmap = bitmaps.get(0);
			long largestBitmapSize = largestBitmap.dataSizeInBytes();
			// The loop starts at index 0 so the first bitmap is also copied into the result.
			for (int i = 0; i < bitmaps.size(); i++) {
				T current = bitmaps.get(i);
				if (largestBitmapSize < current.dataSizeInBytes()) {
					largestBitmap = current;
					largestBitmapSize = largestBitmap.sizeInBytes();
				}
				bitmaps.get(i).forEachBit(copyIntoResult);

				// No interruption handling in the consumer above. Here, we use a faster mask
				// (with a mask of 2^n - 1, interruption is checked once every 2^n bitmaps).
				if ((i & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
					interruptor.checkInterruption();
				}
			}

			// We will use the biggest bitmap as template for the output, but cleared.
			largestBitmap = (T) largestBitmap.clone();
			largestBitmap.clear();
			final CopyProc copyIntoLargestBitmap = new CopyProc(largestBitmap);

			result.forEachBit(copyIntoLargestBitmap);

			return largestBitmap;
		} catch (Throwable e) {
			// Rethrow as is, checked or not, without wrapping.
			throw rethrow(e);
		}
	}

	// Throws any throwable without the compiler requiring it to be declared.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so checked throwables need no
		// declaration. The cast is erased, so the original object is thrown unchanged.
		throw (T) thrown;
	}

	/**
	 * A simple Copy procedure from the iterated bitmap to the output result.
	 * @see IBitmap#forEachBit
	 */
	protected static class CopyProc implements IMatchProcedure {
		/** The resulting bitmap, where the iterated bits wil be copied. */
		final IBitmap result;

		/** @param result the resulting bitmap */
		public CopyProc(IBitmap result) {
			this.result = result;
		}

		@Override
		public boolean match(int row) {
			// Always returns true, so forEachBit visits every bit.
			this.result.set(row);
			return true;
		}

	}

}
