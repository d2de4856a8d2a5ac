package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIterator;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * WARNING this implementation is not thread safe
 *
 */
public class ChunkedBitmap implements IClearableBitmap {

	private static final long serialVersionUID = 650715092329828556L;

	/**
	 * An array of 64 longs with the form:
	 * <ul>
	 * <li>SINGLE_BIT_LONGS[0] = 0x0000000000000001</li>
	 * <li>SINGLE_BIT_LONGS[1] = 0x0000000000000002</li>
	 * <li>SINGLE_BIT_LONGS[2] = 0x0000000000000004</li>
	 * <li>...</li>
	 * <li>SINGLE_BIT_LONGS[63] = 0x8000000000000000</li>
	 * </ul>
	 */
	public static final long[] SINGLE_BIT_LONGS = IntStream.range(0, 64).mapToLong(i -> 1l << i).toArray();

	/**
	 * The default size of a chunk in number of words (a word is a long).
	 */
	public static final int DEFAULT_CHUNK_SIZE = 1024;

	// BEWARE - this is the bitmap logic, you don't need/want to change it
	/**
	 * This is not a constant parameter, changing 64 will break the implementation.
	 * It is here only for readability/traceability reasons.
	 */
	public static final int BITS_IN_WORD = 64;
	/**
	 * This is not a constant parameter, changing 6 will break the implementation.
	 * It is here only for readability/traceability reasons.
	 */
	public static final int BITS_IN_WORD_ORDER = UnsafeUtil.getOrder(64);
	/**
	 * This is not a constant parameter, changing 63 (=0x3F) will break the implementation
	 * It is here only for readability/traceability reasons.
	 * It is mainly used to extract a bit number in a word using the bit mask.
	 */
	public static final int BITS_IN_WORD_MASK = 63;

	public static final long ZEROES = 0;
	public static final long ONES = 0xFFFFFFFFFFFFFFFFl;

	/**
	 * Number of longs in a chunk.
	 */
	protected final int wordsInChunk;

	/**
	 * Number of bits in a chunk.
	 */
	protected final int bitsInChunk;
	/**
	 * Equivalent to Math.log(bits_in_chunk)/Math.log(2).
	 */
	protected final int bitsInChunkOrder;

	/**
	 * Internal storage of the bitmap. An array of chunks, each chunk containing a long[] for the bits.
	 */
	protected long[][] chunks;

	protected ChunkedBitmap(final int wordsInChunk, final int bitsInChunk, final int bitsInChunkOrder, final long[][] chunks) {
		this.wordsInChunk = wordsInChunk;
		this.bitsInChunk = bitsInChunk;
		this.bitsInChunkOrder = bitsInChunkOrder;
		this.chunks = chunks;
	}

	public ChunkedBitmap(final int chunkSize, final int initialNumBits) {

		// Chunk and word ids are taken with shifts and masks, which give correct results only for
		// power-of-two chunk sizes.
		if (!UnsafeUtil.isPowerOfTwo(chunkSize)) {
			throw new IllegalArgumentException("chunkSize must be a power of 2: " + chunkSize);
		}

		this.wordsInChunk = chunkSize;
		// A chunk of 1024 words holds 1024 << 6 = 65536 bits, with order 16.
		this.bitsInChunk = chunkSize << BITS_IN_WORD_ORDER;
		this.bitsInChunkOrder = UnsafeUtil.getOrder(bitsInChunk);

		// The number of chunks needed to hold bit initialNumBits - 1; zero or negative sizes start
		// with no chunk slots. Chunk arrays are allocated lazily on the first set.
		int initialNumChunks = initialNumBits > 0 ? getChunkId(bitsInChunkOrder, initialNumBits - 1) + 1 : 0;
		this.chunks = new long[initialNumChunks][];
	}

	public ChunkedBitmap(final int initialNumBits) {
		this(DEFAULT_CHUNK_SIZE, initialNumBits);
	}

	@Override
	public boolean get(final int index) {
		final long[][] chunks = this.chunks;

		final int chunkId = getChunkId(bitsInChunkOrder, index);
		// Bits past the allocated chunks, or in unallocated chunks, read as clear without
		// allocating anything.
		if (chunkId >= chunks.length) {
			return false;
		}

		final long[] chunk = chunks[chunkId];
		if (chunk == null) {
			return false;
		}

		final long word = chunk[getWordId(bitsInChunk, index)];
		return (word & SINGLE_BIT_LONGS[index & 0x3F]) != 0;
	}

	@Override
	public void set(final int index) {
		final int chunkId = getChunkId(bitsInChunkOrder, index);
		// Grows the chunk array before the access, since set may address any chunk past the
		// current length.
		ensureCapacity(chunkId + 1);

		final long[] chunk = getOrCreateChunk(chunkId);

		final int wordId = getWordId(bitsInChunk, index);
		chunk[wordId] |= SINGLE_BIT_LONGS[index & 0x3F];
	}

	@Override
	public void setRange(final int first, final int last) {
		if (last < first) {
			return;
		}

		final int firstChunkId = getChunkId(bitsInChunkOrder, first);
		final int lastChunkId = getChunkId(bitsInChunkOrder, last);

		ensureCapacity(lastChunkId + 1);

		if (lastChunkId == firstChunkId) {
			final int firstWord = getWordId(bitsInChunk, first);
			final int lastWord = getWordId(bitsInChunk, last);
			// Mask of the bits below 'first'; for first = 67, first & 0x3f = 3, so the mask is
			// 0b111 and ~mask keeps bits 3..63.
			final long firstMask = SINGLE_BIT_LONGS[first & 0x3f] -1;

			// index is 1 to 64; lastMask keeps bits 0..(last & 63); SINGLE_BIT_LONGS[64] is out of
			// range, so the whole-word case is written out separately.
			final int index = (last & 0x3f) + 1;
			// Beware of the case where shift is mod 64!
			final long lastMask = index == 64 ? -1 : SINGLE_BIT_LONGS[index] - 1;

			final long[] chunk = getOrCreateChunk(firstChunkId);

			if (lastWord == firstWord) {
				// When both ends share a word, the XOR of the two prefix masks leaves exactly bits
				// first..last; for first = 3 and last = 5 that is 0b111000.
				chunk[firstWord] |= lastMask ^ firstMask;
			} else {
				chunk[firstWord] |= ~firstMask;
				for (int word = firstWord + 1; word < lastWord; word++) {
					chunk[word] = -1l;
				}
				chunk[lastWord] |= lastMask;
			}
		} else {

			// Update first chunk until the end
			int firstWord = getWordId(bitsInChunk, first);
			final long firstMask = SINGLE_BIT_LONGS[first & 0x3f] -1;
			long[] chunk = getOrCreateChunk(firstChunkId);
			chunk[firstWord] |= ~firstMask;
			for (int word = firstWord + 1; word < wordsInChunk; word++) {
				chunk[word] = -1l;
			}

			// Update in-between chunks
			for (int chunkId = firstChunkId + 1; chunkId < lastChunkId; chunkId++) {
				chunk = getOrCreateChunk(chunkId);
				for (int word = 0; word < wordsInChunk; word++) {
					chunk[word] = -1l;
				}
			}

			// Update last chunk
			final int lastWord = getWordId(bitsInChunk, last);
			final int index = (last & 0x3f) + 1;

			// Beware of the case where shift is mod 64!
			final long lastMask = index == 64 ? -1 : SINGLE_BIT_LONGS[index] - 1;
			chunk = getOrCreateChunk(lastChunkId);
			for (int word = 0; word < lastWord; word++) {
				chunk[word] = -1l;
			}
			chunk[lastWord] |= lastMask;
		}
	}

	@Override
	public int getLast() {
		final IBitmapIterator reverseIt = getReverseIterator();
		if (reverseIt.hasNext()) {
			return reverseIt.next();
		} else {
			return -1;
		}
	}

	@Override
	public void clear(final int index) {
		final long[][] chunks = this.chunks;

		final int chunkId = getChunkId(bitsInChunkOrder, index);
		if (chunkId >= chunks.length) {
			return;
		}

		final long[] chunk = chunks[chunkId];
		if (chunk == null) {
			return;
		}

		final int wordId = getWordId(bitsInChunk, index);
		final long word = chunk[wordId];

		chunk[wordId] = word & (~SINGLE_BIT_LONGS[index & 0x3f]);
	}

	@Override
	public void clear() {
		// Keeps the chunk array's length and drops every chunk, so capacity is retained and get
		// still returns false.
		Arrays.fill(chunks, null);
	}

	@Override
	public void bulkSet(final IClearableBitmap bitmap) {
		// Only another ChunkedBitmap is accepted; any other type fails the cast.
		final ChunkedBitmap other = (ChunkedBitmap) bitmap;
		this.or(other);
	}

	protected long[][] ensureCapacity(final int numChunks) {
		final long[][] chunks = this.chunks;

		final int length = chunks.length;
		if (length < numChunks) {
			// Capacity doubles from at least 1 until it covers numChunks, so growing from 0 to 5
			// chunks allocates 8 slots.
			int newLength = Math.max(length, 1);
			do {
				newLength = newLength << 1;
			} while (newLength < numChunks);

			final long[][] newChunks = Arrays.copyOf(chunks, newLength);
			this.chunks = newChunks;
			return newChunks;
		}
		return chunks;
	}

	protected long[] getOrCreateChunk(final int chunkId) {
		final long[][] chunks = this.chunks;
		long[] chunk = chunks[chunkId];
		if (null == chunk) {
			chunk = new long[wordsInChunk];
			chunks[chunkId] = chunk;
		}
		return chunk;
	}

	@Override
	public void forEachBit(final IMatchProcedure procedure) {
		for (int chunkId = 0; chunkId < chunks.length; chunkId++) {
			final long[] chunk = chunks[chunkId];
			if (chunk != null) {
				final int offset = chunkId * bitsInChunk;
				for (int wordId = 0; wordId < chunk.length; wordId++) {
					// Iterate only over the bits set in the word
					long w = chunk[wordId];

					while (w != 0) {
						// extract the rightmost 1 bit
						final long rightmostBit = w & -w;
						if (!procedure.match(wordId * Long.SIZE + Long.bitCount(rightmostBit - 1) + offset)) {
							return;
						}

						// Erase the rightmost bit
						w ^= rightmostBit;
					}
				}
			}
		}
	}

	protected final static int getChunkId(final int bitsInChunkOrder, final int index) {
		// The unsigned shift maps a negative index to a chunk id far past the array, so get and
		// clear treat it as absent.
		return index >>> bitsInChunkOrder;
	}

	protected final static int getWordId(final int bitsInChunk, final int index) {
		// Masks the index down to its position within its chunk before dividing by 64; for index
		// 65600 with 65536 bits per chunk, the result is word 1.
		return (index & (bitsInChunk - 1)) >>> BITS_IN_WORD_ORDER;
	}

	@Override
	public ChunkedBitmap clone() {
		final int numOfChunks = chunks.length;
		long[][] clonedChunks = new long[numOfChunks][];
		for (int c = 0; c < numOfChunks; c++) {
			if (chunks[c] != null) {
				clonedChunks[c] = Arrays.copyOf(chunks[c], wordsInChunk);
			}
		}
		return new ChunkedBitmap(wordsInChunk, bitsInChunk, bitsInChunkOrder, clonedChunks);
	}

	@Override
	public String toString() {
		return IBitmap.toString(this);
	}

	@Override
	public IBitmapIterator getIterator() {
		return new ChunkedBitmapIterator();
	}

	public IBitmapIterator getReverseIterator() {
		return new ChunkedBitmapReverseIterator();
	}

	@Override
	public boolean isEmpty() {
		final int numOfChunks = chunks.length;
		for (int c = 0; c < numOfChunks; c++) {
			final long[] chunk = chunks[c];
			if (null != chunk) {
				final int chunkSize = wordsInChunk;
				for (int w = 0; w < chunkSize; w++) {
					if (chunk[w] != 0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public int cardinality() {
		int cardinality = 0;
		final int numOfChunks = chunks.length;
		for (int c = 0; c < numOfChunks; c++) {
			final long[] chunk = chunks[c];
			if (chunk != null) {
				final int chunkSize = wordsInChunk;
				for (int w = 0; w < chunkSize; w++) {
					cardinality += Long.bitCount(chunk[w]);
				}
			}
		}
		return cardinality;
	}

	public static ChunkedBitmap ones(final int size) {
		final ChunkedBitmap result = new ChunkedBitmap(size);
		// Negating an empty bitmap sets bits 0..size-1.
		result.not(size);
		return result;
	}

	@Override
	public void and(final IBitmap other, final IBitmap result) {
		final ChunkedBitmap and = (ChunkedBitmap) result;
		final ChunkedBitmap operand = (ChunkedBitmap) other;

		final int chunkSize = wordsInChunk;
		if (chunkSize != operand.wordsInChunk) {
			throw new UnsupportedOperationException(
					"It is not allowed to do a logic operation between " + this.getClass() + "s with different chunkSize");
		}

		final int minChunkSize = Math.min(this.chunks.length, operand.chunks.length);

		// Chunks in the result past minChunkSize and chunks where either side is null are not
		// written, so any data already in the result stays there.
		final long[][] chunksResult = and.ensureCapacity(minChunkSize);

		for (int c = 0; c < minChunkSize; c++) {
			final long[] left = this.chunks[c];
			final long[] right = operand.chunks[c];

			if (right == null || left == null) {
				continue;
			} else {
				final long[] chunk = chunksResult[c] == null ? new long[chunkSize] : chunksResult[c];
				for (int w = 0; w < chunkSize; w++) {
					chunk[w] = left[w] & right[w];
				}
				chunksResult[c] = chunk;
			}
		}
	}

	@Override
	public IClearableBitmap and(final IBitmap other) {
		final ChunkedBitmap operand = (ChunkedBitmap) other;

		final ChunkedBitmap result = new ChunkedBitmap(this.wordsInChunk, this.bitsInChunk, this.bitsInChunkOrder, new long[Math.min(this.chunks.length, operand.chunks.length)][]);

		this.and(other, result);

		return result;
	}

	/**
	 * Inplace or optimized function
	 * @param other
	 */
	public void or(final ChunkedBitmap other) {
		long[][] thisChunks = this.chunks;

		final int thisWordsInChunk = wordsInChunk;
		final int thisWordsInChunkOrder = UnsafeUtil.getOrder(thisWordsInChunk);

		final long[][] otherChunks = other.chunks;
		final int otherNumChunks = otherChunks.length;
		final int otherWordsInChunk = other.wordsInChunk;

		long[] thisChunk = null;
		// Index of the current word over all the chunks
		int globalWordId = 0;
		// Non existing last word in chunk
		int thisLastWordInChunk = -1;

		for (int c = 0; c < otherNumChunks; c++) {
			final long[] otherChunk = otherChunks[c];

			// Optimization for empty chunks
			if (otherChunk != null) {
				for (int w = 0; w < otherWordsInChunk; w++) {
					final long otherWord = otherChunk[w];

					// Zero words still advance the global counter, so later words keep their
					// positions even though no chunk is allocated for them.
					if (otherWord == 0) {
						globalWordId++;
						continue;
					}

					if (globalWordId > thisLastWordInChunk) {
						// Chunk ids are recomputed from a global word counter, so this walk relies
						// on both bitmaps using the same words per chunk.
						final int thisChunkId = globalWordId >>> thisWordsInChunkOrder;
						if (thisChunkId >= thisChunks.length) {
							// This call is not doing a copy if no thisChunks resize is necessary
							thisChunks = ensureCapacity(thisChunkId + 1);
						}

						thisChunk = thisChunks[thisChunkId];
						if (thisChunk == null) {
							thisChunk = new long[thisWordsInChunk];
							thisChunks[thisChunkId] = thisChunk;
						}
						// thisChunk is cached until the global word passes the last word of its
						// chunk, so chunks are looked up once per chunk rather than once per word.
						thisLastWordInChunk = ((thisChunkId + 1) << thisWordsInChunkOrder) - 1;
					}

					final int thisLocalWordId = globalWordId & (thisWordsInChunk - 1);
					final long thisWord = thisChunk[thisLocalWordId];
					thisChunk[thisLocalWordId] = thisWord | otherWord;
					globalWordId++;
				}
			} else {
				// A missing chunk in the operand adds nothing, but its words still count toward
				// the global position.
				globalWordId += otherWordsInChunk;
			}
		}
	}

	@Override
	public void or(final IBitmap other, final IBitmap result) {
		final ChunkedBitmap or = (ChunkedBitmap) result;
		final ChunkedBitmap operand = (ChunkedBitmap) other;

		final int chunkSize = wordsInChunk;
		if (chunkSize != operand.wordsInChunk) {
			throw new UnsupportedOperationException(
					"It is not allowed to do a logic operation between " + this.getClass() + "s with different chunkSize");
		}

		final int from = Math.min(this.chunks.length, operand.chunks.length);
		final int to = Math.max(this.chunks.length, operand.chunks.length);

		final long[][] chunksResult = or.ensureCapacity(to);

		for (int c = 0; c < from; c++) {
			final long[] left = this.chunks[c];
			final long[] right = operand.chunks[c];

			if (right == null || left == null) {
				if (right != null) {
					// left is null
					chunksResult[c] = Arrays.copyOf(right, chunkSize);
				} else if (left != null) {
					// right is null
					chunksResult[c] = Arrays.copyOf(left, chunkSize);
				}
			} else {
				final long[] chunk = chunksResult[c] == null ? new long[chunkSize] : chunksResult[c];
				for (int w = 0; w < chunkSize; w++) {
					chunk[w] = left[w] | right[w];
				}
				chunksResult[c] = chunk;
			}
		}

		// Beyond 'from' only one operand has chunks, so they are copied over as they are.
		final long[][] rest = this.chunks.length == to ? this.chunks : operand.chunks;
		for (int c = from; c < to; c++) {
			final long[] right = rest[c];
			if (right != null) {
				chunksResult[c] = Arrays.copyOf(right, chunkSize);
			}
		}
	}

	@Override
	public IClearableBitmap or(final IBitmap other) {
		final ChunkedBitmap operand = (ChunkedBitmap) other;
		final ChunkedBitmap result = new ChunkedBitmap(this.wordsInChunk, this.bitsInChunk, this.bitsInChunkOrder, new long[Math.max(this.chunks.length, operand.chunks.length)][]);

		this.or(other, result);

		return result;
	}

	@Override
	public void xor(final IBitmap other, final IBitmap result) {
		final ChunkedBitmap xor = (ChunkedBitmap) result;
		final ChunkedBitmap operand = (ChunkedBitmap) other;

		final int chunkSize = wordsInChunk;
		if (chunkSize != operand.wordsInChunk) {
			throw new UnsupportedOperationException(
					"It is not allowed to do a logic operation between " + this.getClass() + "s with different chunkSize");
		}

		final int from = Math.min(this.chunks.length, operand.chunks.length);
		final int to = Math.max(this.chunks.length, operand.chunks.length);

		final long[][] chunksResult = xor.ensureCapacity(to);

		for (int c = 0; c < from; c++) {
			final long[] left = this.chunks[c];
			final long[] right = operand.chunks[c];

			if (right == null || left == null) {
				if (right != null) {
					// left is null
					chunksResult[c] = Arrays.copyOf(right, chunkSize);
				} else if (left != null) {
					// right is null
					chunksResult[c] = Arrays.copyOf(left, chunkSize);
				}
			} else {
				final long[] chunk = chunksResult[c] == null ? new long[chunkSize] : chunksResult[c];
				for (int w = 0; w < chunkSize; w++) {
					chunk[w] = left[w] ^ right[w];
				}
				chunksResult[c] = chunk;
			}
		}

		final long[][] rest = this.chunks.length == to ? this.chunks : operand.chunks;
		for (int c = from; c < to; c++) {
			final long[] right = rest[c];
			if (right != null) {
				chunksResult[c] = Arrays.copyOf(right, chunkSize);
			}
		}
	}

	@Override
	public IClearableBitmap xor(final IBitmap other) {
		final ChunkedBitmap operand = (ChunkedBitmap) other;
		final ChunkedBitmap result = new ChunkedBitmap(this.wordsInChunk, this.bitsInChunk, this.bitsInChunkOrder, new long[Math.max(this.chunks.length, operand.chunks.length)][]);

		this.xor(other, result);

		return result;
	}

	@Override
	public void andNot(final IBitmap other, final IBitmap result) {
		final ChunkedBitmap andNot = (ChunkedBitmap) result;
		final ChunkedBitmap operand = (ChunkedBitmap) other;

		final int chunkSize = wordsInChunk;
		if (chunkSize != operand.wordsInChunk) {
			throw new UnsupportedOperationException(
					"It is not allowed to do a logic operation between " + this.getClass() + "s with different chunkSize");
		}

		final int from = Math.min(this.chunks.length, operand.chunks.length);
		final int to = Math.max(this.chunks.length, operand.chunks.length);

		final long[][] chunksResult = andNot.ensureCapacity(to);

		for (int c = 0; c < from; c++) {
			final long[] left = this.chunks[c];
			final long[] right = operand.chunks[c];

			if (right == null || left == null) {
				if (left != null) {
					// right is null
					chunksResult[c] = Arrays.copyOf(left, chunkSize);
				}
			} else {
				final long[] chunk = chunksResult[c] == null ? new long[chunkSize] : chunksResult[c];
				for (int w = 0; w < chunkSize; w++) {
					chunk[w] = left[w] & (~right[w]);
				}
				chunksResult[c] = chunk;
			}
		}

		// Surplus chunks are kept only when this bitmap is the longer one; surplus operand chunks
		// cannot clear bits of chunks that are absent here.
		if (this.chunks.length == to) {
			for (int c = from; c < to; c++) {
				final long[] right = this.chunks[c];
				if (right != null) {
					chunksResult[c] = Arrays.copyOf(right, chunkSize);
				}
			}
		}
	}

	@Override
	public IClearableBitmap andNot(final IBitmap other) {
		final ChunkedBitmap operand = (ChunkedBitmap) other;
		final ChunkedBitmap result = new ChunkedBitmap(wordsInChunk, bitsInChunk, bitsInChunkOrder, new long[Math.min(this.chunks.length, operand.chunks.length)][]);

		this.andNot(other, result);

		return result;
	}

	@Override
	/**
	 * Negates in place the bits of this bitmap in the range [0, sizeInBits)
	 *
	 * @param sizeInBits
	 *            the number of bits to negate, starting from bit 0
	 */
	public void not(final int sizeInBits) {
		final int initialChunkSize = chunks.length;
		if (sizeInBits == 0) {
			if (initialChunkSize != 0) {
				// Negating an empty range still discards every existing chunk and leaves a single
				// null slot.
				chunks = new long[1][];
			}
			return;
		}

		// chunkId is taken from sizeInBits itself, one past the last negated bit, so it names the
		// chunk holding the partial boundary word.
		final int chunkId = getChunkId(bitsInChunkOrder, sizeInBits);
		final int to = Math.min(initialChunkSize, chunkId);

		ensureCapacity(chunkId + 1);

		for (int c = 0; c < to; c++) {
			final long[] chunk = chunks[c];
			if (chunk == null) {
				chunks[c] = new long[wordsInChunk];
				Arrays.fill(chunks[c], 0xFFFFFFFFFFFFFFFFl);
			} else {
				for (int w = 0; w < wordsInChunk; w++) {
					chunk[w] = chunk[w] ^ 0xFFFFFFFFFFFFFFFFl;
				}
			}
		}

		// True when chunkId <= initialChunkSize, so chunkId may be an old chunk or the first new
		// slot; the else branch runs only when chunkId lies beyond the old length.
		if (chunkId - 1 < initialChunkSize) {
			long[] chunk = chunks[chunkId];
			final int wordId = getWordId(bitsInChunk, sizeInBits);

			if (chunk == null) {
				chunks[chunkId] = new long[wordsInChunk];
				chunk = chunks[chunkId];
			}

			for (int w = 0; w < wordId; w++) {
				chunk[w] = chunk[w] ^ 0xFFFFFFFFFFFFFFFFl;
			}

			// index is the bit position of the last negated bit, sizeInBits - 1; for sizeInBits =
			// 70, index = 5 and the mask keeps bits 0..5 of word 1.
			final int index = (sizeInBits - 1) & 0x3F;

			// With index 63 the boundary word lies entirely outside [0, sizeInBits), because
			// getWordId already moved to the next word, so it is cleared with the words after it.
			if (index != 0x3F) {
				final long mask = 0xFFFFFFFFFFFFFFFFl >>> (0x3F - index);
				chunk[wordId] = (~chunk[wordId]) & mask;
			}
			Arrays.fill(chunk, index != 0x3F ? wordId + 1 : wordId, wordsInChunk, ZEROES);

			// Chunks beyond the boundary are dropped, so after not() no bit at or above sizeInBits
			// stays set.
			for (int c = chunkId + 1; c < initialChunkSize; c++) {
				chunks[c] = null;
			}

		} else {
			for (int c = initialChunkSize; c < chunkId; c++) {
				chunks[c] = new long[wordsInChunk];
				Arrays.fill(chunks[c], 0xFFFFFFFFFFFFFFFFl);
			}
			final int wordId = getWordId(bitsInChunk, sizeInBits);

			chunks[chunkId] = new long[wordsInChunk];
			long[] chunk = chunks[chunkId];
			Arrays.fill(chunks[chunkId], 0, wordId, 0xFFFFFFFFFFFFFFFFl);

			final int index = (sizeInBits - 1) & 0x3F;

			// <!> 63 = 0x3F, is the last possible value, and 64 as a modulus is overflowing and there is no need for the
			// mask in that case
			if (index != 0x3F) {
				final long mask = 0xFFFFFFFFFFFFFFFFl >>> (0x3F - index);
				chunk[wordId] = (~chunk[wordId]) & mask;
			}
		}
	}

	@Override
	public long sizeInBytes() {
		// An estimate made of a fixed object overhead plus a per-chunk array header, added to the
		// raw word data.
		final long sizeInBytes = 44 // fixed overhead
				+ 12L * Stream.of(chunks).filter(Objects::nonNull).count() // overhead per allocated chunk
				+ dataSizeInBytes();
		return sizeInBytes;
	}

	@Override
	public long dataSizeInBytes() {
		long dataSize = 0;
		for (int i = 0; i < chunks.length; i++) {
			if (chunks[i] != null) {
				dataSize = dataSize + wordsInChunk * Long.BYTES;
			}
		}
		return dataSize;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + bitsInChunk;
		result = prime * result + bitsInChunkOrder;
		// The hash is taken over the set bits only, so null or zeroed chunks do not change it,
		// as with equals.
		final IBitmapIterator it = getIterator();
		while (it.hasNext()) {
			result = prime * result + it.next();
		}
		result = prime * result + wordsInChunk;
		return result;
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		final ChunkedBitmap bitmap = (ChunkedBitmap) other;
		final IBitmapIterator otherIt = bitmap.getIterator();
		final IBitmapIterator thisIt = this.getIterator();
		// Compares the two sequences of set bits in order, so allocation layout and zero chunks do
		// not affect equality.
		while (otherIt.hasNext()) {
			if (!thisIt.hasNext()) {
				return false;
			} else {
				if (thisIt.next() != otherIt.next()) {
					return false;
				}
			}
		}
		if (thisIt.hasNext()) {
			return false;
		}
		return true;
	}

	public class ChunkedBitmapIterator implements IBitmapIterator {

		protected int current;

		protected int currentChunkId;
		protected int wordId;
		protected long word;

		protected boolean hasNext;

		protected ChunkedBitmapIterator() {
			rewind();
		}

		@Override
		public boolean hasNext() {
			return this.hasNext;
		}

		@Override
		public int next() {
			// Returns the bit found by the previous forward step and then looks ahead, so hasNext
			// already reflects whether another bit exists.
			final int current = this.current;
			forward();
			return current;
		}

		/**
		 * <p>
		 * This function goes to the next bit that is set.
		 * </p>
		 * <p>
		 * To do that, it is necessary to go through 3 loops.
		 * </p>
		 * <p>
		 * First, it goes to the next chunk that is not null.
		 * </p>
		 * <p>
		 * Second, it goes to the next long/word that has bits set (unsigned long != 0)
		 * </p>
		 * <p>
		 * Third, it takes the next bit set of the long (from right to left, 0b11101000 ==> 011 ...)
		 * </p>
		 */
		protected void forward() {
			final int chunksLength = chunks.length;

			// Each returned bit is cleared from word, so a non-zero word yields the next bit
			// without touching the chunks again; wordId starts at -1 so that the pre-increment
			// reads word 0 first.
			while (word == 0) {
				// Go to the next NOT NULL chunk
				long[] chunk;
				while ((chunk = chunks[currentChunkId]) == null) {
					currentChunkId++;
					if (currentChunkId == chunksLength) {
						hasNext = false;
						return;
					}
				}

				while (word == 0) {

					wordId++;
					if (wordId == chunk.length) {
						wordId = -1;
						word = 0;

						// Chunk ++
						currentChunkId++;
						if (currentChunkId == chunksLength) {
							hasNext = false;
							return;
						}

						break;
					}

					word = chunk[wordId];
				}
			}

			final long rightmostBit = (word & -word);
			// Rightmost bit 0b1000 gives bitCount(0b0111) = 3, so with 1024 words per chunk, word
			// 2 of chunk 1 yields 2 * 64 + 3 + 65536 = 65667.
			current = wordId * Long.SIZE + Long.bitCount((rightmostBit -1)) + bitsInChunk * currentChunkId;

			word = word ^ rightmostBit;
			return;
		}

		@Override
		public void jumpTo(final int target) {
			currentChunkId = getChunkId(bitsInChunkOrder, target);
			if (currentChunkId >= chunks.length) {
				hasNext = false;
				return;
			}
			hasNext = true;

			final long[] chunk = chunks[currentChunkId];
			if (chunk != null) {
				wordId = getWordId(bitsInChunk, target);
				word = chunk[wordId];
				// Ditch all the bits that are below the target bit
				final int bit = target % BITS_IN_WORD;

				// target & 63 equals target % 64 here only because a negative target already gave
				// a chunk id past the array and returned.
				final long mask = (1l << bit) - 1;
				word = word & (~mask);
			} else {
				word = 0;
				wordId = -1;
			}

			forward();
		}

		@Override
		public void rewind() {
			this.current = -1;
			this.wordId = -1;
			this.word = 0;
			// With no chunk slots there is nothing to scan, and forward would index chunks[0].
			if (ChunkedBitmap.this.chunks.length > 0) {
				this.currentChunkId = 0;
				this.hasNext = true;
				forward();
			} else {
				this.currentChunkId = -1;
				this.hasNext = false;
			}
		}

		@Override
		public int peek() {
			return this.current;
		}
	}

	/**
	 * <p>
	 * Allows to iterate over the bitmap in decreasing order.
	 * </p>
	 * <p>
	 * Obviously a regular iterator would do the job, but not efficiently return the last bit.
	 * </p>
	 * <p>
	 * This iterator returns the index of the last bit of the bitmap without going through all the bits set.
	 * </p>
	 *
	 */
	protected class ChunkedBitmapReverseIterator implements IBitmapIterator {

		protected int current;

		protected int currentChunkId;
		protected int wordId;
		protected long word;

		protected boolean hasNext;

		protected ChunkedBitmapReverseIterator() {
			rewind();
		}

		@Override
		public boolean hasNext() {
			return this.hasNext;
		}

		@Override
		public int next() {
			final int current = this.current;
			backward();
			return current;
		}

		/**
		 * <p>
		 * This function goes to the previous element in the bitmap.
		 * </p>
		 * <p>
		 * It extracts first the long or word for which we want to extract a bit number.
		 * </p>
		 * <p>
		 * Then it uses Long.numberOfLeadingZeros to get the order of the highest bit location in a long.
		 * </p>
		 * <p>
		 * That order gives us the bit number that we are looking for.
		 * </p>
		 * <p>
		 * It performs the calculation [current chunk id] * [bits per chunk] + [word id in chunk] * [bits per word] + [bit order in word]
		 * </p>
		 */
		protected void backward() {
			// Each set bit is consumed by clearing it from word, so a non-zero word means the next
			// answer is already in hand and no chunk scan is needed.
			while (word == 0) {
				// Go to the previous NOT NULL chunk

				long[] chunk;
				while ((chunk = chunks[currentChunkId]) == null) {
					currentChunkId--;
					if (currentChunkId == -1) {
						hasNext = false;
						return;
					}
				}

				// Stepping back past word 0 parks wordId at wordsInChunk, so the next chunk's scan
				// starts with its last word (wordsInChunk - 1).
				while (word == 0) {

					wordId--;
					if (wordId == -1) {
						wordId = wordsInChunk;
						word = 0;

						// Chunk --
						currentChunkId--;
						if (currentChunkId == -1) {
							hasNext = false;
							return;
						}

						break;
					}

					word = chunk[wordId];
				}
			}

			// Extract the leftmost bit set
			final int leftmostBitOrder = BITS_IN_WORD - Long.numberOfLeadingZeros(word) - 1;
			current = wordId * BITS_IN_WORD + leftmostBitOrder + bitsInChunk * currentChunkId;

			word = word ^ (1l << leftmostBitOrder);
			return;
		}

		@Override
		public void jumpTo(final int target) {
			if (target < 0) {
				hasNext = false;
				return;
			}
			hasNext = true;

			currentChunkId = getChunkId(bitsInChunkOrder, target);
			if (currentChunkId >= chunks.length) {
				// A target past the last chunk means every set bit is at or below it, so
				// restarting from the top is the same as a jump.
				rewind();
				return;
			}

			final long[] chunk = chunks[currentChunkId];
			if (chunk != null) {
				wordId = getWordId(bitsInChunk, target);
				word = chunk[wordId];
				// Ditch all the bits that are above the target bit
				final int bit = target & 0x3F;
				// Beware of the case where shift is mod 64!
				if (bit != 63) {
					// For bit 5 this keeps bits 0..5 with mask 0b111111; for bit 63, 1l << 64
					// would wrap to 1l << 0, which is why the whole word is kept instead.
					word = word & ((1l << (bit + 1)) - 1);
				}
			} else {
				wordId = wordsInChunk;
				word = 0;
			}

			this.backward();
		}

		@Override
		public void rewind() {
			this.current = -1;
			this.wordId = wordsInChunk;
			this.word = 0;
			final int chunksLength = ChunkedBitmap.this.chunks.length;
			if (chunksLength > 0) {
				this.currentChunkId = chunksLength - 1;
				this.hasNext = true;
				backward();
			} else {
				// currentChunkId stays at the array length and hasNext is false, so no scan
				// happens on an empty array.
				this.currentChunkId = chunksLength;
				this.hasNext = false;
			}
		}

		@Override
		public int peek() {
			return this.current;
		}
	}
}
