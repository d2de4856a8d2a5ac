package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIterator;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * A plain bitmap implementation, based on a long array.
 * As this is a plain bitmap, its memory usage grows with the highest bit set, regardless of how many bits are set.
 */
public class Bitmap implements IClearableBitmap {
	private static final long serialVersionUID = -889414518462759282L;

	/**
	 * Default initial size, in words, of the internal buffer.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 16;

	/**
	 * A buffer with all the possible values for a single true bit inside a long
	 */
	public static final long[] SINGLE_BIT_LONGS = IntStream.range(0, Long.SIZE).mapToLong(i -> 1L << i).toArray();

	public static final int WORD_BIT_SIZE = 64;

	/**
	 * Shifting a bit index right by this amount gives its word index, and masking with
	 * WORD_BIT_SIZE_MASK gives the bit within the word.
	 */
	public static final int WORD_BIT_SIZE_SHIFT = UnsafeUtil.getOrder(WORD_BIT_SIZE);

	public static final int WORD_BIT_SIZE_MASK = WORD_BIT_SIZE - 1;

	public static final long ZEROES = 0;

	/**
	 * The int ~0 is -1, which widens to a long with all 64 bits set.
	 */
	public static final long ONES = ~0;

	/**
	 * Internal data buffer
	 *
	 */
	protected long[] buffer;
	protected int bufferSize;

	public Bitmap() {
		this(DEFAULT_BUFFER_SIZE);
	}

	public Bitmap(final int initialBufferSize) {
		this.bufferSize = 0;
		this.buffer = new long[initialBufferSize];
	}

	public Bitmap(final Bitmap other, final int targetCapacity) {
		this.bufferSize = other.bufferSize;
		// The copy is at least as long as both the source buffer in use and the requested
		// capacity.
		final int max = Math.max(other.bufferSize, targetCapacity);
		final int min = Math.min(other.bufferSize, targetCapacity);
		this.buffer = Arrays.copyOf(other.buffer, max);
		Arrays.fill(buffer, min, max, ZEROES);
	}

	/**
	 * Returns true if the bitmap has a bit set at position i, which must be between 0 and 63, as it is a long
	 */
	public static boolean get(final long bitmap, final long i) {
		// When i longer than a long, we have 0
		if ((i & ~WORD_BIT_SIZE_MASK) != 0) {
			return false;
		}
		return (bitmap & SINGLE_BIT_LONGS[(int) i]) != 0;
	}

	/**
	 * Get the value of the bit at the ith position of the bitmap
	 * @return the value of the queried bit
	 */
	public static boolean get(final long[] bitmap, final long i) {
		return get(bitmap, bitmap.length, i);
	}

	protected static boolean get(final long[] bitmap, final int bitmapSize, final long i) {
		// When the index if negative, this is always false
		if (i < 0) {
			return false;
		}
		// When the index of the word is bigger than the buffer size, this is always false
		final int word = (int) (i >> WORD_BIT_SIZE_SHIFT);
		if (word >= bitmapSize) {
			return false;
		}
		// The index of the bit, between 0 and WORD_BIT_SIZE_MASK
		final int index = (int) (i & WORD_BIT_SIZE_MASK);
		// Get the right test value and check
		return (bitmap[word] & SINGLE_BIT_LONGS[index]) != 0;
	}

	@Override
	public boolean get(final int i) {
		return get(this.buffer, this.bufferSize, i);
	}

	/**
	 * Return a long value where the bit at the ith position is set. Only accept indexes between 0 and WORD_BIT_SIZE_MASK of course.
	 * @return the input bitmap value with the bit at position i set.
	 */
	public static long set(final long bitmap, final long i) {
		return bitmap | SINGLE_BIT_LONGS[(int) i];
	}

	/**
	 * Given a long array, an index can be set to true.
	 * The array will be increased to accommodate the new value.
	 * Return the possibly new bitmap array
	 * @param bitmap the source bitmap
	 * @param i the index to set to 1
	 * @return the bitmap array, possibly a new bigger one, with the new value set
	 */
	public static long[] set(final long[] bitmap, final int i) {
		// Compute the n-th word where we will set the bit
		final int word = i >> WORD_BIT_SIZE_SHIFT;
		// Compute bit index
		final int index = i & WORD_BIT_SIZE_MASK;
		// Ensure that the source bitmap can fit the target word
		final long newBitmap[] = ensureCapacity(bitmap, word + 1, false);
		// Now do the actual set
		newBitmap[word] |= SINGLE_BIT_LONGS[index];
		return newBitmap;
	}

	@Override
	public void set(final int i) {
		this.buffer = set(this.buffer, i);
		final int word = i >> WORD_BIT_SIZE_SHIFT;
		// bufferSize tracks one past the highest word ever written. Operations and iteration bound
		// their work by it.
		if (bufferSize <= word) {
			bufferSize = word + 1;
		}
	}

	/**
	 * Return a string representing the queried bitmap, as a sequence of 0s and 1s, bounded by the bitmap size
	 */
	public static String toString(final long bitmap) {
		final StringBuilder sb = new StringBuilder(WORD_BIT_SIZE);
		for (int i = 0; i < WORD_BIT_SIZE; i++) {
			if (get(bitmap, i)) {
				sb.append("1");
			} else {
				sb.append("0");
			}
		}
		return sb.toString();
	}

	/**
	 * Return a string representing the queried bitmap, as a sequence of 0s and 1s, bounded by the bitmap size
	 */
	public static String toString(final long[] bitmap) {
		if (bitmap == null) {
			return "";
		}
		// Each word is printed from bit 0 upward, so the string reads lowest index first.
		final int num = WORD_BIT_SIZE * bitmap.length;
		final StringBuilder sb = new StringBuilder(num);
		for (int i = 0; i < num; i++) {
			if (get(bitmap, i)) {
				sb.append("1");
			} else {
				sb.append("0");
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return IBitmap.toString(this);
	}

	/**
	 * Set to true, in the given bitmap, all bits from position first up to position last (included), and return the modified bitmap
	 * @param bitmap the source bitmap to change
	 * @param first the starting index, included
	 * @param last the ending index, included
	 * @return the updated bitmap
	 */
	public static long[] setRange(final long[] bitmap, final int first, final int last) {
		if (last < first) {
			return bitmap;
		}
		// Compute word and index range
		final int firstWord = first >> WORD_BIT_SIZE_SHIFT;
		final int lastWord  = last  >> WORD_BIT_SIZE_SHIFT;
		final int firstIndex = first & WORD_BIT_SIZE_MASK;
		// Keeping lastIndex one past the last bit lets "lastMask - firstMask" style masks include
		// the last bit itself.
		final int lastIndex = (last & WORD_BIT_SIZE_MASK) + 1; // Compute the higher index by excess to handle the case of a long full of ones
		// This will lead to a shift overflow in the computation of check values so we have to handle this case manually
		final long firstMask = SINGLE_BIT_LONGS[firstIndex] - 1;
		// The lowest bit index is rounded up by one, so it ranges from 1 to 64. SINGLE_BIT_LONGS
		// has only 64 entries, so 64 is mapped directly to a full mask. Example: first=3 and
		// last=5 give firstMask 0b111 and lastMask 0b111111, and their XOR 0b111000 sets exactly
		// bits 3 to 5.
		final long lastMask  = lastIndex == WORD_BIT_SIZE ? -1 : SINGLE_BIT_LONGS[lastIndex] - 1;
		// Ensure that the source bitmap can fit the last word
		final long newBitmap[] = ensureCapacity(bitmap, lastWord + 1, false);
		// A bit more complicated, we have to compute partial value from start and finish
		if (lastWord == firstWord) {
			// When both ends fall in the same word, XOR keeps only the bits at or above firstIndex
			// and below lastIndex.
			newBitmap[firstWord] |= lastMask ^ firstMask;
		} else {
			// Change individual bits inside the range bounds
			newBitmap[firstWord] |= ~firstMask;
			// The words strictly between the first and last word are covered entirely, so they are
			// overwritten with all ones.
			for (int word = firstWord + 1; word < lastWord; word++) {
				newBitmap[word] = ONES;
			}
			newBitmap[lastWord] |= lastMask;
		}
		return newBitmap;
	}

	@Override
	public void setRange(final int first, final int last) {
		this.buffer = setRange(this.buffer, first, last);
		final int word = last >> WORD_BIT_SIZE_SHIFT;
		// The range ends at last, so only the last word can raise bufferSize.
		if (bufferSize <= word) {
			bufferSize = word + 1;
		}
	}

	@Override
	public boolean isEmpty() {
		// Only words below bufferSize are inspected.
		return isEmpty(this.buffer, this.bufferSize);
	}

	/**
	 * The isEmpty computation is expensive since the bitmap can be large.
	 *
	 * @param bitmap buffer to check
	 * @param bufferSize buffer size
	 * @return true if the bitmap is only filled with zeros, false otherwise
	 */
	public static boolean isEmpty(final long[] bitmap, final int bufferSize) {
		for (int i = 0; i < bufferSize; i++) {
			if (bitmap[i] != ZEROES) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Return the number of values of 1 in the given bitmap
	 */
	public static int getCardinality(final long[] bitmap) {
		int count = 0;
		for (final long i : bitmap) {
			count += Long.bitCount(i);
		}
		return count;
	}

	/**
	 * Set the ith bit to zero
	 * @param i the bit to set to zero (once again, must be between 0 and WORD_BIT_SIZE - 1)
	 * @return the cleared long
	 */
	public static long clear(final long bitmap, final long i) {
		return bitmap & ~SINGLE_BIT_LONGS[(int) i];
	}

	/**
	 * Set the ith bit to zero
	 */
	public static void clear(final long[] bitmap, final int i) {
		// With the unsigned shift, a negative i yields a huge word index, which the bounds check
		// then ignores.
		final int word = i >>> WORD_BIT_SIZE_SHIFT;
		if (word < bitmap.length) {
			final int index = i & WORD_BIT_SIZE_MASK;
			bitmap[word] &= ~SINGLE_BIT_LONGS[index];
		}
	}

	/**
	 * Set the ith bit of the bitmap to zero
	 * @param bitmap the bitmap to change
	 * @param i the bit to set to zero
	 * @return the given bitmap, after the operation
	 */
	public static long[] clear(final long[] bitmap, final long i) {
		final int word = (int) (i >> WORD_BIT_SIZE_SHIFT);
		final int index = (int) (i & WORD_BIT_SIZE_MASK);
		// There is no bounds check here. A word beyond the array throws
		// ArrayIndexOutOfBoundsException.
		bitmap[word] &= ~SINGLE_BIT_LONGS[index];
		return bitmap;
	}

	@Override
	public void clear() {
		// The whole array is zeroed, not just bufferSize words. Code that scans the full buffer
		// length depends on that.
		this.bufferSize = 0;
		Arrays.fill(this.buffer, ZEROES);
	}

	@Override
	public void clear(final int i) {
		clear(this.buffer, i);
	}

	/**
	 * Compute the cardinality of the bitmap
	 * @param bitmap the bitmap to count
	 * @return the number of bits set to 1
	 */
	public static long cardinality(final long[] bitmap) {
		long cardinality = 0;
		for (final long i : bitmap) {
			cardinality += Long.bitCount(i);
		}
		return cardinality;
	}

	@Override
	public int cardinality() {
		final int length = this.bufferSize;
		int cardinality = 0;
		for (int i = 0; i < length; i++) {
			cardinality += Long.bitCount(this.buffer[i]);
		}
		return cardinality;
	}

	/**
	 * Ensure a bitmap internal long array has a given capacity.
	 * If capacity is smaller or equal to current capacity, we do nothing.
	 * Otherwise, we return a resized copy of the buffer. The old one is untouched.
	 * @param buffer the source buffer
	 * @param capacity the capacity to ensure
	 * @param doubleOnExpand allow up to double the size of the array instead of only capacity on expansion
	 * @return a new buffer that fits the requested need capacity
	 */
	protected static long[] ensureCapacity(final long[] buffer, final int capacity, final boolean doubleOnExpand) {
		// Get the buffer old capacity
		final int oldLength = buffer.length;
		if (capacity > oldLength) {
			// Compute resizal capacity, make it exactly capacity or two times its old size, what ever is bigger
			final int newLength = doubleOnExpand ? Math.max(capacity, oldLength << 1) : capacity;
			// Do the resizal, since we need to insert values, we always have to copy
			final long[] newBuffer = Arrays.copyOf(buffer, newLength);
			// Arrays.copyOf already pads with zeros, so this fill only restates that the new words
			// are empty.
			Arrays.fill(newBuffer, oldLength, newLength, 0L);
			return newBuffer;
		}
		// Just return the old buffer
		return buffer;
	}

	/**
	 * Ensure that this bitmap internal buffer have enough room to store the given number of words. If the buffer is not big enough, a copy is performed.
	 * Note that the buffer size does not never regress, it could remain the same if the size was already enough
	 * @param capacity int, the capacity target in LONG WORDS ! not in bits
	 * @return int, the new capacity of the bitmap
	 */
	public int ensureCapacity(final int capacity) {
		this.buffer = ensureCapacity(this.buffer, capacity, true);
		return this.buffer.length;
	}

	/**
	 * Compute the number of words needed for a bitmap to contain the bit at the given index
	 * @param value the bit index
	 * @return the number of words needed
	 */
	public static int computeTargetCapacity(final long value) {
		// Example: bit 63 needs 1 word, and bit 64 needs 2.
		return (int) ((value >>> WORD_BIT_SIZE_SHIFT) + 1);
	}

	@Override
	public Bitmap clone() {
		// The clone's array is sized to the words in use, dropping spare capacity.
		return new Bitmap(this, this.bufferSize);
	}

	@Override
	public int getLast() {
		final IBitmapIterator reverseIt = getReverseIterator();
		// The reverse iterator yields the highest set bit first. An empty bitmap returns -1.
		if (reverseIt.hasNext()) {
			return reverseIt.next();
		}
		return -1;
	}

	@Override
	public void bulkSet(final IClearableBitmap bitmap) {
		final Bitmap other = (Bitmap) bitmap;
		final int otherSize = other.bufferSize;
		// Sure that this buffer is big enough
		if (this.bufferSize >= otherSize) {
			for (int i = 0; i < otherSize; i++) {
				this.buffer[i] |= other.buffer[i];
			}
		} else {
			// Buffer size increase
			this.ensureCapacity(otherSize);
			// Compute on all filled words
			for (int i = 0; i < this.bufferSize; i++) {
				this.buffer[i] |= other.buffer[i];
			}
			// From this buffersize to other buffer size, copy only if not equal to zero
			for (int i = this.bufferSize; i < otherSize; i++) {
				final long word = other.buffer[i];
				if (word != ZEROES) {
					this.buffer[i] = word;
					this.bufferSize = i + 1;
				}
			}
		}
	}

	public int getCapacity() {
		return this.buffer.length;
	}

	public void add(final long data) {
		// Appends a whole 64-bit word after the current last word, growing the buffer if needed.
		this.ensureCapacity(this.bufferSize + 1);
		this.buffer[this.bufferSize++] = data;
	}

	@Override
	public void not(final int sizeInBits) {
		// A size of zero clears the bitmap. All words in use are zeroed, since some scans read the
		// whole buffer length.
		if (sizeInBits == 0) {
			if (bufferSize != 0) {
				Arrays.fill(buffer, 0, bufferSize, ZEROES);
				bufferSize = 0;
			}
			return;
		}
		final int word = (sizeInBits - 1) >>> WORD_BIT_SIZE_SHIFT;
		final int index = (sizeInBits - 1) & WORD_BIT_SIZE_MASK; // Between 0 and WORD_BIT_SIZE - 1
		if (word < this.bufferSize) {
			// Negate all elements of the index
			int i = 0;
			for (; i < word; i++) {
				this.buffer[i] = ~this.buffer[i];
			}
			// For the last one, use a mask to change only the bits that have to be changed
			final long mask = -1L >>> (WORD_BIT_SIZE - 1 - index);
			this.buffer[i] = (~this.buffer[i]) & mask;
			// And from just after last one negate to zero
			for (i = i + 1; i < this.bufferSize; i++) {
				this.buffer[i] = 0;
			}
		} else {
			// We need to reallocate the buffer
			final long[] newBuffer = new long[word + 1];
			int i;
			for (i = 0; i < this.bufferSize; i++) {
				newBuffer[i] = ~this.buffer[i];
			}
			// Fill with ONES
			Arrays.fill(newBuffer, this.bufferSize, word, -1);
			newBuffer[word] = (-1L >>> (WORD_BIT_SIZE - 1 - index));
			this.buffer = newBuffer;
		}
		this.bufferSize = word + 1;
	}

	@Override
	public void and(final IBitmap operand, final IBitmap res) {
		final Bitmap other = (Bitmap) operand;
		final Bitmap result = (Bitmap) res;
		// Beyond the shorter operand, AND yields zero, so the result is cut to the shorter length.
		final int length = Math.min(this.bufferSize, other.bufferSize);
		result.ensureCapacity(length);
		for (int i = 0; i < length; i++) {
			result.buffer[i] = this.buffer[i] & other.buffer[i];
		}
		Arrays.fill(result.buffer, length, Math.max(length, result.bufferSize), ZEROES);
		result.bufferSize = length;
	}

	@Override
	public IClearableBitmap and(final IBitmap other) {
		final Bitmap operand = (Bitmap) other;
		final int length = Math.min(this.bufferSize, operand.bufferSize);
		final Bitmap result = new Bitmap(length);
		for (int i = 0; i < length; i++) {
			result.buffer[i] = this.buffer[i] & operand.buffer[i];
		}
		result.bufferSize = length;
		return result;
	}

	@Override
	public void or(final IBitmap operand, final IBitmap res) {
		final Bitmap other = (Bitmap) operand;
		final Bitmap result = (Bitmap) res;

		// The longer operand decides the result length. Its extra words are copied as-is, since OR
		// with zero leaves them unchanged.
		if (this.bufferSize >= other.bufferSize) {
			result.ensureCapacity(this.bufferSize);
			for (int i = 0; i < other.bufferSize; i++) {
				result.buffer[i] = this.buffer[i] | other.buffer[i];
			}
			System.arraycopy(this.buffer, other.bufferSize,
					result.buffer, other.bufferSize,
					this.bufferSize - other.bufferSize);
			result.bufferSize = this.bufferSize;
		} else {
			result.ensureCapacity(other.bufferSize);
			for (int i = 0; i < this.bufferSize; i++) {
				result.buffer[i] = other.buffer[i] | this.buffer[i];
			}
			System.arraycopy(other.buffer, this.bufferSize,
					result.buffer, this.bufferSize,
					other.bufferSize - this.bufferSize);
			result.bufferSize = other.bufferSize;
		}
	}

	@Override
	public IClearableBitmap or(final IBitmap operand) {
		final Bitmap other = (Bitmap) operand;
		if (this.bufferSize >= other.bufferSize) {
			final Bitmap result = new Bitmap(this.bufferSize);
			for (int i = 0; i < other.bufferSize; i++) {
				result.buffer[i] = this.buffer[i] | other.buffer[i];
			}
			// Append rest
			System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize, this.bufferSize - other.bufferSize);
			result.bufferSize = this.bufferSize;
			return result;
		}
		final Bitmap result = new Bitmap(other.bufferSize);
		for (int i = 0; i < this.bufferSize; i++) {
			result.buffer[i] = other.buffer[i] | this.buffer[i];
		}
		// Append rest
		System.arraycopy(other.buffer, this.bufferSize, result.buffer, this.bufferSize, other.bufferSize - this.bufferSize);
		result.bufferSize = other.bufferSize;
		return result;
	}

	/**
	 * Computes the bitwise OR operation of two single word bitmaps
	 * @param bitmap 1 bitmap
	 * @param bitmapToMerge 2 bitmap
	 * @return binary OR operation
	 */
	public static long or(final long bitmap, final long bitmapToMerge) {
		return bitmap | bitmapToMerge;
	}

	/**
	 * Computes the bitwise OR operation of two bitmaps and returns a new one containing the result.
	 * If one of them is null, the other one is returned.
	 * @param bitmap 1 bitmap, may be null
	 * @param bitmapToMerge 2 bitmap, may be null
	 * @return binary OR operation
	 */
	public static long[] or(final long[] bitmap, final long[] bitmapToMerge) {
		if (bitmap == null && bitmapToMerge == null ) {
			return null;
		} else if (bitmap == null) {
			return bitmapToMerge;
		} else if (bitmapToMerge == null) {
			return bitmap;
		}
		// A fresh array is returned whenever both inputs are non-null. When one is null, the other
		// array itself is returned.
		final int num = Math.max(bitmap.length, bitmapToMerge.length);
		final long[] result = new long[num];
		for (int i  = 0; i < bitmap.length; i++) {
			result[i] |= bitmap[i];
		}
		for (int i  = 0; i < bitmapToMerge.length; i++) {
			result[i] |= bitmapToMerge[i];
		}
		return result;
	}

	@Override
	public void xor(final IBitmap operand, final IBitmap res) {
		final Bitmap other = (Bitmap) operand;
		final Bitmap result = (Bitmap) res;
		result.ensureCapacity(Math.max(this.bufferSize, other.bufferSize));
		if (this.bufferSize >= other.bufferSize) {
			for (int i = 0; i < other.bufferSize; i++) {
				result.buffer[i] = this.buffer[i] ^ other.buffer[i];
			}
			// XOR with the missing zero words of the shorter operand leaves the longer operand's
			// words unchanged.
			System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize, this.bufferSize - other.bufferSize);
			result.bufferSize = this.bufferSize;
		} else {
			for (int i = 0; i < this.bufferSize; i++) {
				result.buffer[i] = other.buffer[i] ^ this.buffer[i];
			}
			System.arraycopy(other.buffer, this.bufferSize, result.buffer, this.bufferSize, other.bufferSize - this.bufferSize);
			result.bufferSize = other.bufferSize;
		}
	}

	@Override
	public IClearableBitmap xor(final IBitmap operand) {
		final Bitmap other = (Bitmap) operand;
		if (this.bufferSize >= other.bufferSize) {
			final Bitmap result = new Bitmap(this.bufferSize);
			for (int i = 0; i < other.bufferSize; i++) {
				result.buffer[i] = this.buffer[i] ^ other.buffer[i];
			}
			// Append rest
			System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize, this.bufferSize - other.bufferSize);
			result.bufferSize = this.bufferSize;
			return result;
		}
		final Bitmap result = new Bitmap(other.bufferSize);
		for (int i = 0; i < this.bufferSize; i++) {
			result.buffer[i] = other.buffer[i] ^ this.buffer[i];
		}
		// Append rest
		System.arraycopy(other.buffer, this.bufferSize, result.buffer, this.bufferSize, other.bufferSize - this.bufferSize);
		result.bufferSize = other.bufferSize;
		return result;
	}

	/**
	 * AndNot operation (result = this and not operand)
	 * @param operand the bitmap whose bits are removed
	 * @param res the bitmap receiving the result of the operation
	 */
	@Override
	public void andNot(final IBitmap operand, final IBitmap res) {
		final Bitmap other = (Bitmap) operand;
		final Bitmap result = (Bitmap) res;
		// The size of this bitmap determines the length of the result.
		result.ensureCapacity(this.bufferSize);
		if (this.bufferSize >= other.bufferSize) {
			for (int i = 0; i < other.bufferSize; i++) {
				result.buffer[i] = this.buffer[i] & ~other.buffer[i];
			}
			// Append rest
			System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize, this.bufferSize - other.bufferSize);
			result.bufferSize = this.bufferSize;
		} else {
			for (int i = 0; i < this.bufferSize; i++) {
				result.buffer[i] = ~other.buffer[i] & this.buffer[i];
			}
			result.bufferSize = this.bufferSize;
		}
	}

	@Override
	public IClearableBitmap andNot(final IBitmap operand) {
		final Bitmap other = (Bitmap) operand;
		if (this.bufferSize >= other.bufferSize) {
			final Bitmap result = new Bitmap(this.bufferSize);
			for (int i = 0; i < other.bufferSize; i++) {
				result.buffer[i] = this.buffer[i] & ~other.buffer[i];
			}
			// Append rest
			System.arraycopy(this.buffer, other.bufferSize, result.buffer, other.bufferSize, this.bufferSize - other.bufferSize);
			result.bufferSize = this.bufferSize;
			return result;
		}
		final Bitmap result = new Bitmap(this.bufferSize);
		for (int i = 0; i < this.bufferSize; i++) {
			result.buffer[i] = ~other.buffer[i] & this.buffer[i];
		}
		result.bufferSize = this.bufferSize;
		return result;
	}

	@Override
	public void forEachBit(final IMatchProcedure procedure) {
		// This walks the whole buffer length rather than bufferSize. It relies on words past
		// bufferSize being zero.
		for (int wordId = 0; wordId < this.buffer.length; wordId++) {
			long w = this.buffer[wordId];
			while (w != 0) {
				// In two's complement, w & -w isolates the lowest set bit. Example: w = 0b1100
				// gives 0b100, and bitCount(0b011) = 2 is its position.
				final long rightmostBit = w & (-w);
				if (!procedure.match(wordId * WORD_BIT_SIZE + Long.bitCount(rightmostBit - 1))) {
					return;
				}
				// Clearing the reported bit makes the next pass find the next higher one.
				w ^= rightmostBit;
			}
		}
	}

	@Override
	public long sizeInBytes() {
		return 42 + (this.buffer.length * (long) Long.BYTES);
	}

	@Override
	public long dataSizeInBytes() {
		return this.buffer.length * (long) Long.BYTES;
	}

	@Override
	public IBitmapIterator getIterator() {
		return new BitmapIterator();
	}

	public IBitmapIterator getReverseIterator() {
		return new BitmapReverseIterator();
	}

	protected class BitmapIterator implements IBitmapIterator {
		protected int current;
		protected boolean hasNext;
		protected int wordId;
		protected long word;

		protected BitmapIterator() {
			this.rewind();
		}

		@Override
		public boolean hasNext() {
			return this.hasNext;
		}


		/**
		 * Stop once a valid bit is positioned
		 */
		protected void prepare() {
			// Fold until we have a non-zero word or the end
			while (this.word == 0) {
				this.wordId++;
				// The scan stops at the array length. It reads zeroed words past bufferSize and
				// then ends.
				if (this.wordId == Bitmap.this.buffer.length) {
					this.wordId = -1;
					this.hasNext = false;
					return;
				}
				this.word = Bitmap.this.buffer[this.wordId];
			}
			// This bit magic extract 0000...00001000...000 from bitmap where the set bit is the rightmost,
			// so the lowest one. It only keep for 1 for this bit. This magic work according to 2C signed number format
			// and the order are preserved.
			final long rightMostBit = this.word & (-this.word);
			// Bits before this one are lower, then count one. This correlation is order preserving
			this.current = this.wordId * WORD_BIT_SIZE + Long.bitCount(rightMostBit - 1);
			// Set to false this bit
			this.word = this.word ^ rightMostBit;
		}

		@Override
		public void jumpTo(final int target) {
			this.wordId = (target >> WORD_BIT_SIZE_SHIFT);
			// A target beyond the buffer has no set bits after it, so iteration ends at once.
			if (this.wordId >= Bitmap.this.buffer.length) {
				this.hasNext = false;
				return;
			}
			this.hasNext = true;
			this.word = Bitmap.this.buffer[this.wordId];
			final int bit = target & WORD_BIT_SIZE_MASK;
			// -(1L << bit) keeps every bit at or above the target. Example: bit 3 gives
			// ...11111000.
			this.word &= -(1L << bit);
			this.prepare();
		}

		/**
		 * Return the current bit index and position next on the next index
		 */
		@Override
		public int next() {
			// The value was prepared ahead of time. Returning it before advancing makes hasNext
			// describe the following call.
			final int next = this.current;
			this.prepare();
			return next;
		}

		/**
		 * Just return the current bit index, do not advance
		 */
		@Override
		public int peek() {
			return this.current;
		}

		@Override
		public void rewind() {
			// current stays -1 until prepare finds a bit, so peek on an empty bitmap returns -1.
			this.current = -1;
			this.wordId = 0;
			if (Bitmap.this.bufferSize > 0) {
				this.word = Bitmap.this.buffer[this.wordId];
				this.hasNext = true;
				this.prepare();
			} else {
				this.hasNext = false;
			}
		}
	}

	protected class BitmapReverseIterator implements IBitmapIterator {
		protected int current;
		protected boolean hasNext;
		protected int wordId;
		protected long word;

		protected BitmapReverseIterator() {
			this.rewind();
		}

		@Override
		public boolean hasNext() {
			return this.hasNext;
		}


		/**
		 * Stop once a valid bit is positioned
		 */
		protected void prepare() {
			// Fold until we have a non-zero word or the end
			while (this.word == 0) {
				this.wordId--;
				if (this.wordId == -1) {
					// Setting word to a non-zero value guarantees that later prepare calls do not
					// loop past index -1.
					this.word = -1;
					this.hasNext = false;
					return;
				}
				this.word = Bitmap.this.buffer[this.wordId];
			}
			// Position of the highest set bit. Example: word = 0b1000 has 60 leading zeros, so 64
			// - 60 - 1 = 3.
			final int leftmostBitOrder = WORD_BIT_SIZE - Long.numberOfLeadingZeros(this.word) - 1;
			this.current = this.wordId * WORD_BIT_SIZE + leftmostBitOrder;
			// Set to false this bit
			this.word = this.word ^ (1L << leftmostBitOrder);
		}

		@Override
		public void jumpTo(final int target) {
			this.hasNext = true;
			this.wordId = (target >> WORD_BIT_SIZE_SHIFT);
			int bit = target & WORD_BIT_SIZE_MASK;
			if (this.wordId >= Bitmap.this.bufferSize) {
				this.wordId = Bitmap.this.bufferSize - 1;
				bit = WORD_BIT_SIZE_MASK;
			}
			this.word = Bitmap.this.buffer[this.wordId];
			this.word &= -1L >>> (WORD_BIT_SIZE_MASK - bit);
			this.prepare();
		}

		@Override
		public int next() {
			final int v = this.current;
			this.prepare();
			return v;
		}

		@Override
		public int peek() {
			return this.current;
		}

		@Override
		public void rewind() {
			this.current = -1;
			// The reverse scan starts at the last array slot, not at bufferSize - 1. Zero words
			// above bufferSize are skipped by prepare.
			this.wordId = Bitmap.this.buffer.length - 1;
			if (Bitmap.this.bufferSize > 0) {
				this.hasNext = true;
				this.word = Bitmap.this.buffer[this.wordId];
				this.prepare();
			} else {
				this.hasNext = false;
			}
		}
	}

	@Override
	public int hashCode() {
		int hashCode = 0;
		// Only about ten words are sampled, counting back from the top. Example: bufferSize 25
		// gives period 2 and hashes words 24, 22, down to 0.
		final int period = Math.max(1, this.bufferSize / 10);
		for (int w = this.bufferSize - 1; w >= 0; w -= period) {
			final long word = this.buffer[w];
			hashCode ^= (int) (word ^ (word >>> 32));
		}
		return hashCode;
	}


	@Override
	public boolean equals(final Object other) {
		// Check basics, null exists and class
		if (this == other) {
			return true;
		}
		if (!(other instanceof Bitmap)) {
			return false;
		}
		final Bitmap bitmap = (Bitmap) other;

		// No size buffer
		if (this.bufferSize != bitmap.bufferSize) {
			return false;
		}
		// Go from last to first since most buffer have only a few non-zeros words.
		for (int w = this.bufferSize - 1; w >= 0; w--) {
			if (this.buffer[w] != bitmap.buffer[w]) {
				return false;
			}
		}

		return true;
	}

}
