package com.selsaren.bitmap.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIterator;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.bitmap.IMatchProcedure;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * Compressed bitmap using run-length encoding over 64-bit words, with a sparse encoding of
 * the word following a fill.
 * <p>
 * The whole bitmap is stored in a single buffer of longs:
 * <ul>
 * <li>buffer[0]: the position of the current word inside the buffer (low 32 bits) and the
 * position of the current virtual word inside the uncompressed bitmap (high 32 bits)</li>
 * <li>buffer[1]: the position of the last fill word inside the buffer</li>
 * <li>buffer[2...]: a succession of runs, each made of a fill word followed by its literal words</li>
 * </ul>
 * A fill word is organised as follows, from the most significant bit:
 * <ul>
 * <li>1 bit: the fill bit, value of all the bits of the fill</li>
 * <li>1 bit: the sparse bit</li>
 * <li>18 bits: up to 3 positions of 6 bits each</li>
 * <li>22 bits: the number of literal words following the fill word</li>
 * <li>22 bits: the fill length, in words</li>
 * </ul>
 * When the sparse bit is set, the fill is followed by a virtual word equal to the fill bit except
 * at the recorded positions. Bit 0 of a word is its most significant bit.
 */
public class QFSBitmap implements IBitmap {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = Logger.getLogger(QFSBitmap.class.getSimpleName());
	/**
	 * Serialization version.
	 */
	private static final long serialVersionUID = 486474166406738852L;

	/**
	 * The minimum size of the buffer, i.e 3 longs are required to enable normal behaviour of the bitmap.
	 */
	public static final int MIN_BUFFER_SIZE = 3;
	/**
	 * The default size of the main buffer, in longs.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4;
	/**
	 * 64 bits
	 */
	static final int WORD_BIT_SIZE = 64;
	private static final int LG_WORD_BIT_SIZE = 6;// log(WORD_BIT_SIZE);
	/**
	 * 63 bits
	 */
	static final int WORD_BIT_SIZE_MINUS_ONE = 63;
	/**
	 * All bits at 0
	 */
	public static final long ZEROES = 0L;
	/**
	 * All bits at 1
	 */
	public static final long ONES = -1L;
	/**
	 * = 1000 ... 000
	 */
	static final long FILL_BIT = 1L << WORD_BIT_SIZE_MINUS_ONE;
	/**
	 * Second most significant bit of a fill word: indicating it is followed by a sparse word.
	 * = 0100 ... 000
	 */
	static final long SPARSE_BIT = FILL_BIT >>> 1;
	private static final int BITS_FOR_FILL_LENGTH = 22;
	private static final int BITS_FOR_LITERAL_COUNT = 22;
	static final int SHIFT_POSITION = LG_WORD_BIT_SIZE;
	/**
	 * Number of positions recorded in fill words for sparse bitmaps. Tied to {@value #BITS_FOR_POSITION_LIST}
	 */
	static final int NB_POSITIONS = 3;
	private static final int BITS_FOR_POSITION_LIST = SHIFT_POSITION * NB_POSITIONS; //= 18
	/**
	 * shift = 22
	 */
	static final int SHIFT_LITERAL_COUNT = BITS_FOR_FILL_LENGTH;
	/**
	 * shift = 44
	 */
	static final int SHIFT_POSITION_LIST = SHIFT_LITERAL_COUNT + BITS_FOR_LITERAL_COUNT;
	/**
	 * 0000 ... 0001 ... 1(x22): 22-bit long number, counting the number of 0 or 1 long words expected to repeat.
	 * Value = (2^22)-1.
	 */
	static final long MASK_FILL_LENGTH = (1L << BITS_FOR_FILL_LENGTH) - 1;
	/**
	 * The same.
	 */
	static final long LARGEST_FILL_LENGTH = (1L << BITS_FOR_FILL_LENGTH) - 1;
	/**
	 * Value = 1L
	 */
	static final long INCR_FILL_LENGTH = 1L;
	/**
	 * Largest number of literal words following a fill word: (2^22)-1.
	 */
	static final int LARGEST_LITERAL_COUNT = (1 << BITS_FOR_LITERAL_COUNT) - 1;
	/**
	 * = 0x00 00 0F FF FF C0 00 00
	 * literal count of actual literals, bits 22 to 43 from lowest bit.
	 */
	static final long MASK_LITERAL_COUNT = (((1L << BITS_FOR_LITERAL_COUNT) - 1) << SHIFT_LITERAL_COUNT);
	/**
	 * This is the only location where bits are used to encode the sparse list of positions. Hence, positions can vary from 0 to 63 included.
	 * = 0x3F FF F0 00 00 00 00 00
	 */
	static final long MASK_POSITION_LIST = (((1L << BITS_FOR_POSITION_LIST) - 1) << SHIFT_POSITION_LIST) & (~FILL_BIT) & (~SPARSE_BIT);
	/**
	 * 1L << {@value #SHIFT_LITERAL_COUNT}
	 */
	static final long INCR_LITERAL_COUNT = 1L << SHIFT_LITERAL_COUNT;
	/**
	 * 00 ... 00 11 1111
	 */
	static final long SINGLE_POSITION_MASK = (1L << SHIFT_POSITION) - 1;
	/**
	 * All bits at 0
	 */
	static final long EMPTY = 0L;

	/**
	 * Shifts to get the positions 0 to 2
	 */
	static final long[] POSITIONS_SHIFTS = new long[NB_POSITIONS];
	static {
		for (int i = 1; i <= NB_POSITIONS; i++) {
			POSITIONS_SHIFTS[NB_POSITIONS - i] = SHIFT_POSITION_LIST + (BITS_FOR_POSITION_LIST - i * SHIFT_POSITION);
		}
	}

	/**
	 * Masks to get the positions 0 to 2 (in place)
	 */
	static final long[] POSITIONS_MASKS = new long[NB_POSITIONS];
	static {
		for (int i = 0; i < NB_POSITIONS; i++) {
			POSITIONS_MASKS[i] = SINGLE_POSITION_MASK << POSITIONS_SHIFTS[i];
		}
	}
	private static final long LAST_POSITION_MASK = POSITIONS_MASKS[NB_POSITIONS - 1];

	/**
	 * In our long structure, for each bit from 0 to 63, gives a number with only the ith bit to true
	 */
	static final long[] SINGLE_BIT_LONGS = IntStream.rangeClosed(1, WORD_BIT_SIZE).mapToLong(i -> 1L << (WORD_BIT_SIZE - i)).toArray();
	/**
	 * Offset of the bit array: the first two longs hold the word positions
	 */
	static final int OFFSET = 2;
	/**
	 * Mask of the current virtual word position
	 */
	private static final long CVW_POS_MASK = 0xFF_FF_FF_FF_00_00_00_00L;
	/**
	 * current virtual word position inside buffer
	 */
	private static final int CVWP_OFFSET = 0;
	/**
	 * Mask of the current word position
	 */
	private static final long CW_POS_MASK = 0x00_00_00_00_FF_FF_FF_FFL;
	/**
	 * current word position inside buffer
	 */
	private static final int CWP_OFFSET = 0;
	/**
	 * last fill (word) position inside buffer
	 */
	private static final int LAST_FILL_WORD_POS = 1;

	/**
	 * Main structure: indexed and organised as shown in the class description.
	 */
	protected long[] buffer;
	
	

	// CONSTRUCTORS

	/**
	 * Constructs an empty bitmap and allocates the default number of words.
	 */
	public QFSBitmap() {
		this(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Constructs an empty bitmap with an initialization of minimal size 3 long words.
	 *
	 * @param initialBufferSize the number of longs to allocate.
	 */
	public QFSBitmap(final int initialBufferSize) {
		final int size = Math.max(initialBufferSize, MIN_BUFFER_SIZE);
		this.buffer = new long[size];
		init(this.buffer);
	}

	/**
	 * Used for cloning
	 * @param bitmap the bitmap to clone.
	 */
	protected QFSBitmap(final QFSBitmap bitmap) {
		this.buffer = Arrays.copyOf(bitmap.buffer, bitmap.buffer.length);
	}
	
	/**
	 * Reuses an existing buffer, without copying it.
	 *
	 * @param buffer preexisting buffer, to use in this new bitmap.
	 */
	public QFSBitmap(long[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * Initialise the content of the bitmap:
	 * no fill, no sparse, no current word. <br>
	 * For further information see the beginning of this class definition.
	 *
	 * @param buffer the buffer to init
	 */
	private static void init(final long[] buffer) {
		assert buffer.length >= MIN_BUFFER_SIZE;
		buffer[CWP_OFFSET] = OFFSET; // no wasted words, and no current word
		buffer[LAST_FILL_WORD_POS] = OFFSET;
		buffer[OFFSET] = 0L;
	}

	@Override
	public QFSBitmap clone() {
		return new QFSBitmap(this);
	}

	@Override
	public void clear() {
		init(this.buffer);
	}

	@Override
	public boolean isEmpty() {
		return this.buffer[OFFSET] == 0L;
	}

	// STRUCTURE MANAGEMENT

	/**
	 * @return the current word position in the buffer
	 */
	protected int getCurrentWordPos() {
		return (int) (this.buffer[CWP_OFFSET] & CW_POS_MASK);
	}

	/**
	 * Sets in the first long (64 bits) the current word position in the buffer.
	 *
	 * @param position
	 *            the new current word position in the buffer
	 */
	protected void setCurrentWordPos(final int position) {
		this.buffer[CWP_OFFSET] = this.buffer[CWP_OFFSET] & (~CW_POS_MASK) | position;
	}

	/**
	 * Returns the current position of the bitmap inside the virtual bitmap
	 *
	 * @return the last virtual word position inside the bitmap
	 */
	protected int getCurrentVirtualWordPos() {
		return (int) (this.buffer[CVWP_OFFSET] >>> 32);
	}

	/**
	 * Set the current position in the virtual bitmap
	 *
	 * @param position
	 *            the new current virtual word position in the virtual bitmap
	 */
	protected void setCurrentVirtualWordPos(final int position) {
		this.buffer[CVWP_OFFSET] = (((long) position) << 32) | (CW_POS_MASK & this.buffer[CVWP_OFFSET]);
	}

	/**
	 * Returns the position of the last fill word
	 *
	 * @return the position of the last fill word
	 */
	public int getLastFillWordPos() {
		return (int) this.buffer[LAST_FILL_WORD_POS];
	}

	/**
	 *
	 * @param position position of the last fill word
	 */
	protected void setLastFillWordPos(final int position) {
		this.buffer[LAST_FILL_WORD_POS] = position;
	}

	/**
	 * Returns the runner in this bitmap buffer at the start point.
	 *
	 * @return the runner in this bitmap buffer at the start point
	 */
	public QFSRun getRunIterator() {
		return new QFSRun(this.buffer, OFFSET, getCurrentWordPos());
	}

	/**
	 * Sets the bit at i to 1. Bits can only be appended at or after the current virtual word.
	 * <p>
	 * When the current word is a fill word, the bit is recorded in its sparse position list
	 * when possible; when the current word is a literal word, the bit is simply set in it.
	 *
	 * @param i
	 *            int - index of the bit to set
	 */
	@Override
	public void set(final int i) {
		// Bit 0 is the most significant bit of a word (see SINGLE_BIT_LONGS), so the low 6 bits of
		// i index from the top. For example, i = 130 gives virtual word 2 and bit 2, which is
		// SINGLE_BIT_LONGS[2] = 1L << 61.
		final int bitPosition = i & WORD_BIT_SIZE_MINUS_ONE; // get the last 6 bits
		final int virtualWordPos = i >>> LG_WORD_BIT_SIZE; // remove the n last bits (here 6)
		final int lastFillWordPos = getLastFillWordPos();

		// Bits can only be appended. A bit in a virtual word before the current one cannot be
		// inserted into the compressed stream, so it is rejected rather than silently dropped.
		if (virtualWordPos < getCurrentVirtualWordPos()) {
			throw new IllegalArgumentException("Trying to append a bit at position " + i + " which is less than the bitmap size: " + getCurrentVirtualWordPos() * 64);

		} else {
			int currentWordPos = getCurrentWordPos();

			// Situation 1: first bit, initialization of the array.
			if (this.buffer[OFFSET] == 0) {

				// Initialized and empty case: create the first 1 as a literal
				if (virtualWordPos == getCurrentVirtualWordPos()) {

					// This is a fill of length 0 followed by one literal. The current word
					// position is still OFFSET, so the pushBack below writes the literal at OFFSET
					// + 1.
					this.buffer[OFFSET] = INCR_LITERAL_COUNT; // VCW is 0 anyway
					pushBack(SINGLE_BIT_LONGS[bitPosition]);

					// Creates empty fill words, the last one being sparse with the bit inside
				} else {

					// A fill word holds at most MASK_FILL_LENGTH = 2^22 - 1 words, so a longer gap
					// is split. For example, virtualWordPos = 5 gives count = 0 and fillLength =
					// 5, which is a single sparse fill word of 5 empty words.
					final int count = (int) (virtualWordPos / MASK_FILL_LENGTH); // how many full fill words are needed
					int fillLength = (int) (virtualWordPos % MASK_FILL_LENGTH); // length of the last fill word
					// This moves the cursor back one slot, so the first pushBack overwrites
					// buffer[OFFSET] instead of writing after it.
					setCurrentWordPos(LAST_FILL_WORD_POS);

					// Creating all the empty fill words
					for (int j = count; j > 0; j--) {
						pushBack(MASK_FILL_LENGTH);
					}
					// pushed on the last empty fillword
					if (fillLength == 0) {
						/* if the position is precisely on the first bit of a new fill word, edit the last
						 * fill word's content: add the sparse bit, and this position inside the
						 * positions part of the fill word. */
						this.buffer[getCurrentWordPos()] |= (SPARSE_BIT | ((long) bitPosition) << POSITIONS_SHIFTS[0]);
					} else {
						//Otherwise, push a new last fill word with this offset.
						pushBack(SPARSE_BIT | ((long) bitPosition << POSITIONS_SHIFTS[0]) | fillLength);
					}

					// The sparse word of a fill stands for the virtual word just after the fill,
					// so the current virtual word is the one holding the bit.
					setCurrentVirtualWordPos(virtualWordPos); // on the fill word
					setLastFillWordPos(getCurrentWordPos());

				}
			} else {

				// Situation 2: insertion at the current position in the bitmap
				if (virtualWordPos == getCurrentVirtualWordPos()) {

					// Situation 2.1: the current word is the sparse word of the last fill word
					if (currentWordPos == lastFillWordPos) {

						// Situation 2.1.1: fill of ones, positions are the bits at 0
						if ((this.buffer[currentWordPos] & FILL_BIT) != 0) {
							long positionList = getPositionList(this.buffer[currentWordPos]);
							int j = 0;
							for (j = 0; j < NB_POSITIONS; j++) {
								if ((positionList & SINGLE_POSITION_MASK) != bitPosition) {
									positionList >>>= SHIFT_POSITION;
									continue;
								}

								// remove the position and shift the following ones
								for (int k = j; k < NB_POSITIONS; k++) {
									this.buffer[currentWordPos] &= ~POSITIONS_MASKS[k];
								}
								positionList >>>= SHIFT_POSITION;
								this.buffer[currentWordPos] |= (positionList << POSITIONS_SHIFTS[j]);
								break;
							}
							// No position left: the sparse word becomes one more word of the fill
							if ((this.buffer[currentWordPos] & MASK_POSITION_LIST) == 0 && j == 0) {
								this.buffer[currentWordPos] &= (~SPARSE_BIT); //remove sparsity
								if ((this.buffer[currentWordPos] & MASK_FILL_LENGTH) == LARGEST_FILL_LENGTH) {
									pushBack(FILL_BIT | 1);// new fill word
								} else {
									this.buffer[currentWordPos] += INCR_FILL_LENGTH; //increment
								}
							}

						} else if ((this.buffer[currentWordPos] & LAST_POSITION_MASK) == 0) {
							// Situation 2.1.2: fill of zeroes with a free position left
							for (int j = 1; j < NB_POSITIONS; j++) {
								if ((this.buffer[currentWordPos] & POSITIONS_MASKS[j]) == 0) {
									this.buffer[currentWordPos] |= ((long) bitPosition << POSITIONS_SHIFTS[j]);
									break;
								}
							}

						} else {
							// Situation 2.1.3: no free position: the sparse word becomes a literal word
							final long literal = getSparseLiteral(this.buffer[currentWordPos]);

							// Only fills of zeroes reach this branch, so dropping the fill bit,
							// sparse bit and positions keeps the fill as is. What remains is its
							// length plus a literal count of 1.
							this.buffer[currentWordPos] = INCR_LITERAL_COUNT | (this.buffer[currentWordPos] & MASK_FILL_LENGTH);
							pushBack(literal | SINGLE_BIT_LONGS[bitPosition]);
						}

					} else {
						// Situation 2.2: the current word is a literal word

						this.buffer[currentWordPos] |= SINGLE_BIT_LONGS[bitPosition];

						// A literal directly after a non-sparse fill of ones with exactly 3 bits
						// at 0 is re-encoded as that fill's sparse word. The literal slot is
						// cleared and the cursor steps back onto the fill word.
						if ((currentWordPos - 1 == lastFillWordPos)
								&& ((this.buffer[currentWordPos - 1] & FILL_BIT) != 0)
								&& ((this.buffer[currentWordPos - 1] & SPARSE_BIT) == 0)
								&& (Long.bitCount(this.buffer[currentWordPos]) == (WORD_BIT_SIZE - NB_POSITIONS))) {
							// The only literal after a fill of ones has only NB_POSITIONS bits at 0: make it sparse

							this.buffer[currentWordPos - 1] &= ~MASK_LITERAL_COUNT;
							this.buffer[currentWordPos - 1] |= SPARSE_BIT;
							this.buffer[currentWordPos - 1] |= buildPositionListForOneFillWord(this.buffer[currentWordPos]);
							this.buffer[currentWordPos] = 0;
							// This decrements the low 32 bits of buffer[0], which is the current
							// word position. The virtual word position in the high half is
							// unchanged.
							this.buffer[CWP_OFFSET] -= 1; // now the current word refers to the last fill word.

						} else if (this.buffer[currentWordPos] == ONES) {
							// The literal is full: turn it into a fill word of ones
							if (currentWordPos == 3 && this.buffer[OFFSET] == INCR_LITERAL_COUNT) {
								this.buffer[OFFSET] = FILL_BIT | 1;
								this.buffer[OFFSET + 1] = 0;
								this.buffer[CWP_OFFSET] -= 1; // now the current word refers to the last fill word.
							} else {
								// The literal no longer counts as a literal of the previous fill,
								// because it becomes the new last fill word.
								this.buffer[lastFillWordPos] -= INCR_LITERAL_COUNT; // reduces the literal count of the last fill word
								this.buffer[currentWordPos] = FILL_BIT | 1; // a new fill word of ones at the current position
								setLastFillWordPos(currentWordPos);
							}
						}
					}

				} else if ((virtualWordPos - 1) == getCurrentVirtualWordPos()) { // the next word: add a new literal word

					// The 22-bit literal count is saturated. An empty fill word with a literal
					// count of 1 is started, and the literal is pushed right after it.
					if ((this.buffer[lastFillWordPos] & MASK_LITERAL_COUNT) == MASK_LITERAL_COUNT) {
						//new fill word needed
						pushBack(INCR_LITERAL_COUNT);
						setLastFillWordPos(currentWordPos + 1);
					} else {
						this.buffer[lastFillWordPos] += INCR_LITERAL_COUNT;
					}

					pushBack(SINGLE_BIT_LONGS[bitPosition]); // push a literal word after the current word
					setCurrentVirtualWordPos(virtualWordPos);

				} else {
					// This is the number of virtual words skipped between the current word and the
					// target. For example, a current virtual word of 3 and a target of 7 give a
					// fill of 3 empty words, and the sparse word is word 7.
					final int fillLength = virtualWordPos - getCurrentVirtualWordPos() - 1; // length of the empty words to skip

					// The gap fits in one fill word, so a single sparse fill of zeroes records
					// both the gap and the bit.
					if (fillLength <= LARGEST_FILL_LENGTH) {
						pushBack(SPARSE_BIT | ((long) bitPosition << POSITIONS_SHIFTS[0]) | fillLength); // a new sparse fill word holding the bit
						setLastFillWordPos(currentWordPos + 1);

					} else {

						final int count = (int) (fillLength / MASK_FILL_LENGTH); // how many full fill words are needed
						final int bonusFill = (int) (fillLength % MASK_FILL_LENGTH); // length of the last fill word

						//One (or several) empty fill words
						for (int j = count; j > 0; j--) {
							pushBack(MASK_FILL_LENGTH);
						}

						// As at the start of the bitmap, an exact multiple of the maximum fill
						// length puts the sparse bit on the last full fill word instead of pushing
						// a fill of length 0.
						if (bonusFill == 0) {
							// if the position is precisely on the first bit of a new fill word, edit the last fill word
							this.buffer[getCurrentWordPos()] |= (SPARSE_BIT | ((long) bitPosition) << POSITIONS_SHIFTS[0]);
							// The last full fill word is at currentWordPos + count, because count
							// words were pushed after currentWordPos.
							setLastFillWordPos(currentWordPos + count);
						} else {
							//Otherwise, push a new last fill word with this offset.
							pushBack(SPARSE_BIT | ((long) bitPosition << POSITIONS_SHIFTS[0]) | bonusFill);
							setLastFillWordPos(currentWordPos + count + 1);
						}
					}

					setCurrentVirtualWordPos(virtualWordPos);
				}
			}
		}
	}

	/**
	 * Increases the length of the buffer automatically
	 *
	 * @param word the word to add
	 */
	private void pushBack(final long word) {
		// The buffer is grown before writing, so the slot after the current word always exists
		// when it is written.
		final int nextCurrentWordPos = getCurrentWordPos() + 1;
		if (nextCurrentWordPos >= this.buffer.length) {
			// resize the data buffer
			expandBuffer();
		}

		// The increment only touches the low 32 bits of buffer[0], which hold the current word
		// position. A carry into the virtual word position would need more than 2^32 words.
		this.buffer[CWP_OFFSET] += 1;
		this.buffer[nextCurrentWordPos] = word;
	}

	/**
	 * Increases the length of the buffer automatically
	 *
	 * @param data the words to add
	 * @param start the index in the data to add
	 * @param length the number of words to add
	 */
	private void pushBack(final long[] data, final int start, final int length) {
		final int currentWordPos = getCurrentWordPos();

		final int nextCurrentWordPos = currentWordPos + length;

		// The growth is at least enough for the copied words, and at least doubles the buffer. For
		// example, current word 10, length 5 and buffer length 12 give max(4, 12) = 12 more longs,
		// for 24 in all.
		if (nextCurrentWordPos >= this.buffer.length) {
			// resize the data buffer
			expandBuffer(nextCurrentWordPos - this.buffer.length + 1);
		}

		System.arraycopy(data, start, this.buffer, currentWordPos + 1, length);
		// As in the single-word pushBack, only the current word position in the low half of
		// buffer[0] is advanced.
		this.buffer[0] += length;
	}

	/**
	 * Expands the data buffer by a factor of 2
	 */
	protected void expandBuffer() {
		final long[] buffer = this.buffer;
		// Any array reference taken from this.buffer before the call still points to the old
		// array, so later writes must re-read this.buffer.
		this.buffer = Arrays.copyOf(buffer, buffer.length << 1);
	}

	/**
	 * Expands the data buffer by the largest of its current length and the provided value.
	 *
	 * @param minimalIncrease the minimal increase of the buffer
	 */
	protected void expandBuffer(final int minimalIncrease) {
		final long[] buffer = this.buffer;
		final int increase = Math.max(minimalIncrease, buffer.length);
		this.buffer = Arrays.copyOf(buffer, buffer.length + increase);
	}

	/**
	 * Returns the list of positions stored in the fill word.
	 * @param fillWord the fill word to decode
	 * @return the position list of the sparse literal into a long
	 */
	private static long getPositionList(final long fillWord) {
		// The three 6-bit positions are returned right-aligned. Slot 0 ends up in the lowest 6
		// bits, because POSITIONS_SHIFTS[0] is the smallest shift (44).
		return (fillWord & MASK_POSITION_LIST) >>> SHIFT_POSITION_LIST;
	}

	/**
	 * Returns the sparse literal described by a fill word. For a fill of zeroes, the recorded
	 * positions are the bits at 1; for a fill of ones, they are the bits at 0.
	 * @param fillWord the fill word holding the sparse literal
	 * @return the corresponding sparse literal
	 */
	protected static long getSparseLiteral(final long fillWord) {
		long literal = 0L;
		long positionList = getPositionList(fillWord);
		int position;
		// fill bit not set: positions are the bits set in the literal.
		if ((fillWord & FILL_BIT) == 0) {

			// The loop stops as soon as the remaining list is 0. A position of 0 in slot 1 or 2 is
			// therefore read as an empty slot.
			for (int i = 1; i <= NB_POSITIONS; i++) {
				position = (int) (positionList & SINGLE_POSITION_MASK);
				literal |= SINGLE_BIT_LONGS[position];
				positionList >>>= SHIFT_POSITION;
				if (positionList == 0) {
					break; // early exit
				}
			}
			// fill bit set: outliers to flip from the fill.
		} else {

			// For a fill of ones, the recorded bits are collected and the word is complemented.
			// For example, positions 1 and 5 give a word with every bit set except bits 1 and 5.
			for (int i = 1; i <= NB_POSITIONS; i++) {
				position = (int) (positionList & SINGLE_POSITION_MASK);
				literal |= SINGLE_BIT_LONGS[position];
				positionList >>>= SHIFT_POSITION;
				if (positionList == 0) {
					// early exit
					return ~literal;
				}
			}
			return ~literal;
		}
		return literal;
	}

	/**
	 * Builds the position list of the bits at 1 of a literal, to be stored in a fill word of zeroes.
	 * See {@link #getSparseLiteral(long)}
	 * @param literal the long representing the virtual word to sparsify
	 * @return the position list, shifted in place
	 */
	protected static long buildPositionListForZeroFillWord(final long literal) {
		long positionList = 0L;
		int position = 0;
		// The scan goes from bit 63 down to bit 0, shifting the list left at each hit. The
		// smallest position therefore lands in slot 0, the lowest 6 bits, and only the 3 highest
		// positions are kept.
		for (int i = WORD_BIT_SIZE_MINUS_ONE; i >= 0; i--) {
			if ((literal & SINGLE_BIT_LONGS[i]) != 0) {
				positionList <<= SHIFT_POSITION;
				positionList |= i;
				position++;
				if (position == NB_POSITIONS) {
					break;
				}
			}
		}
		// The list is moved into place at bits 44 to 61 of a fill word, ready to be ORed with the
		// sparse bit.
		return positionList << SHIFT_POSITION_LIST;
	}

	/**
	 * Builds the position list of the bits at 0 of a literal, to be stored in a fill word of ones.
	 * See {@link #getSparseLiteral(long)}
	 * @param literal the literal to sparsify
	 * @return the position list, shifted in place
	 */
	protected static long buildPositionListForOneFillWord(final long literal) {
		long positionList = 0L;
		int position = 0;
		// This mirrors buildPositionListForZeroFillWord, but records bits at 0. Callers only use
		// it when at most 3 bits of the literal are 0.
		for (int i = WORD_BIT_SIZE_MINUS_ONE; i >= 0; i--) {
			if ((literal & SINGLE_BIT_LONGS[i]) == 0) {
				positionList <<= SHIFT_POSITION;
				positionList |= i;
				position++;
				if (position == NB_POSITIONS) {
					break;
				}
			}
		}
		return positionList << SHIFT_POSITION_LIST;
	}

	// STRING FUNCTIONS

	@Override
	public String toString() {
		final StringBuffer strBuf = new StringBuffer();

		// drawing the content of the current bitmap
		final int currentWordPos = getCurrentWordPos();
		strBuf.append("---------------\n");
		strBuf.append(this.getClass().getSimpleName()).append("\n");
		strBuf.append("currentWordPos = ").append(currentWordPos).append("\n");
		strBuf.append("currentVirtualWordPos = ").append(getCurrentVirtualWordPos()).append("\n");
		strBuf.append("lastFillWordPos = ").append(getLastFillWordPos()).append("\n");
		if (isEmpty()) {
			strBuf.append("Empty");
			return strBuf.toString();
		}
		int literalCount;
		// Each run occupies its fill word plus its literal words, so the next fill word is
		// literalCount + 1 slots further on. Sparse words take no slot. Only the first 50 buffer
		// slots are printed.
		for (int i = OFFSET; i <= Math.min(currentWordPos, 50); i += literalCount + 1){

			strBuf.append("[");
			if ((this.buffer[i] & FILL_BIT) == 0) {
				strBuf.append("0");
			} else {
				strBuf.append("1");
			}

			if ((this.buffer[i] & SPARSE_BIT) == 0) {
				strBuf.append("0; ## ## ##");
			} else {
				strBuf.append("1; (");
				final long positionList = getPositionList(this.buffer[i]);
				int position;
				// Slots 2 and 1 are printed first and slot 0 last. A value of 0 in slots 1 and 2
				// is shown as an empty slot.
				for (int j = NB_POSITIONS - 1; j > 0; j--){
					position = (int) ((positionList >>> (j * SHIFT_POSITION)) & SINGLE_POSITION_MASK);
					if (position == 0) {
						strBuf.append("_ ");
					} else {
						strBuf.append(position).append(" ");
					}
				}
				position = (int) (positionList & SINGLE_POSITION_MASK);
				strBuf.append(position);
				strBuf.append(")");
			}
			strBuf.append("; ");

			literalCount = (int) ((this.buffer[i] & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT);
			strBuf.append(literalCount);
			strBuf.append("; ");
			strBuf.append(this.buffer[i] & MASK_FILL_LENGTH);
			strBuf.append("],\n");

			for (int j = 0; j < Math.min(literalCount, 10); j++){
				strBuf.append("0x").append(Long.toHexString(this.buffer[i + j + 1])).append(", \n");
			}

			if (literalCount > 10){
				strBuf.append("...\n");
			}
		}
		if (currentWordPos > 20) {
			strBuf.append("[...]\n");
		} else if (OFFSET < currentWordPos) {
			// This drops the ",\n" left after the last printed entry.
			strBuf.setLength(strBuf.length() - 2);
		}

		// Display some of the bits at one in the map, in order to at least have an idea of the compression results
		strBuf.append("\nFirst set bits: {");
		// Only the first 10 set bits are listed. The procedure returns false at the 10th, which
		// stops forEachBit.
		forEachBit(new IMatchProcedure() {

			int count = 0;

			@Override
			public boolean match(final int row) {
				if (count > 0) {
					strBuf.append(", ");
				}
				strBuf.append(row);
				count++;
				return count < 10;
			}
		});
		strBuf.append('}');

		return strBuf.toString();
	}

	// BITMAP OPERATIONS

	/**
	 * Returns the number of 1 in the bitmap.
	 *
	 * @return the number of bits
	 */
	@Override
	public int cardinality() {
		if(isEmpty()){
			return 0;
		}
		int counter = 0;
		final QFSRun run = getRunIterator();
		while (run.hasMoreWords){
			if(run.isFill && run.fillBit){
				// A fill of ones contributes 64 bits per word. If it is sparse, the sparse word
				// adds 64 minus the number of recorded zero positions.
				counter += run.fillLength * WORD_BIT_SIZE;
				if(run.isSparse){
					// The highest occupied slot gives the number of recorded positions. With slots
					// 0 to 2 in use (i = 2) that is 63 - 2 = 61, with one slot it is 63.
					for(int i = NB_POSITIONS - 1; i >= 0; i--){
						if(i == 0){
							counter += WORD_BIT_SIZE_MINUS_ONE;
						} else if((run.currentWord & POSITIONS_MASKS[i]) != 0){
							counter += WORD_BIT_SIZE_MINUS_ONE - i;
							break;
						}
					}
				}
			} else if (run.isSparse){ //Not fill but sparse
				// For a fill of zeroes, the sparse word has exactly one set bit per occupied slot.
				// With i = 2 occupied that is 3 bits.
				for(int i = NB_POSITIONS - 1; i >= 0; i--){
					if(i == 0){
						++counter;
					} else if((run.currentWord & POSITIONS_MASKS[i]) != 0){
						counter += i + 1;
						break;
					}
				}
			}
			if(run.literalCount > 0){
				int nextLiteral = run.nextLiteral;
				int literalCount = run.literalCount;
				while (literalCount > 0){
					long word = buffer[nextLiteral];
					// This counts the set bits one by one, which gives the same result as
					// Long.bitCount(word).
					for (int i = WORD_BIT_SIZE ; i > 0; i--){
						counter += 1L & word;
						word >>>= 1; // Shift to analyse next bit.
					}
					literalCount--;
					nextLiteral++;
				}
			}
			run.safeNextRun();
		}
		return counter;
	}

	/**
	 * For each bit set in the current bitmap, from the start (i.e. 0), the procedure is applied
	 * until it returns false.
	 *
	 * @param procedure the procedure to use
	 */
	@Override
	public void forEachBit(final IMatchProcedure procedure) {
		if ( isEmpty() ) {
			return;
		}

		// index of the first bit of the current word
		int pos = 0;

		final QFSRun run = getRunIterator();
		while (true) {

			if ( run.isFill ) {

				if (run.fillBit) {
					// The product is computed in long because a full fill of 2^22 - 1 words holds
					// more than 2^31 bits. The procedure is still called once per bit.
					final long end = run.fillLength * (long) WORD_BIT_SIZE;
					for ( long i = 0; i < end; i++ ) {
						if ( !procedure.match(pos) ) {
							return;
						}
						pos++;
					}

					//The sparse portion is a mask, very simple to decode:
					if(run.isSparse) {
						final long literal = run.getSparseLiteral();
						// The word is decoded 8 bits per iteration. SINGLE_BIT_LONGS[j + k] tests
						// bit j + k counting from the most significant bit.
						for(int j = 0; j < WORD_BIT_SIZE; j += 8){
							if((SINGLE_BIT_LONGS[j] & literal) != 0 && !procedure.match(pos + j)) {
								return;
							}
							if((SINGLE_BIT_LONGS[j + 1] & literal) != 0 && !procedure.match(pos + j + 1)) {
								return;
							}
							if((SINGLE_BIT_LONGS[j + 2] & literal) != 0 && !procedure.match(pos + j + 2)) {
								return;
							}
							if((SINGLE_BIT_LONGS[j + 3] & literal) != 0 && !procedure.match(pos + j + 3)) {
								return;
							}
							if((SINGLE_BIT_LONGS[j + 4] & literal) != 0 && !procedure.match(pos + j + 4)) {
								return;
							}
							if((SINGLE_BIT_LONGS[j + 5] & literal) != 0 && !procedure.match(pos + j + 5)) {
								return;
							}
							if((SINGLE_BIT_LONGS[j + 6] & literal) != 0 && !procedure.match(pos + j + 6)) {
								return;
							}
							if((SINGLE_BIT_LONGS[j + 7] & literal) != 0 && !procedure.match(pos + j + 7)) {
								return;
							}
						}
						pos += 64;
					}

				} else {
					// A fill of zeroes has no set bit, so pos only skips over it.
					pos += run.fillLength * WORD_BIT_SIZE;
					if(run.isSparse) {
						// A sparse fill of zeroes stores its set bits directly as positions. A
						// zero in slot 1 or 2 ends the list, as in getSparseLiteral.
						long positionList = (run.currentWord & MASK_POSITION_LIST) >>> SHIFT_POSITION_LIST;
						int position = (int) (positionList & SINGLE_POSITION_MASK);
						if(!procedure.match(pos + position)) {
							return;
						}
						positionList >>>= SHIFT_POSITION;
						if (positionList != 0) {
							position = (int) (positionList & SINGLE_POSITION_MASK);
							if(!procedure.match(pos + position)) {
								return;
							}
							positionList >>>= SHIFT_POSITION;
							if (positionList != 0) {
								position = (int) (positionList & SINGLE_POSITION_MASK);
								if(!procedure.match(pos + position)) {
									return;
								}
							}
						}
						pos += 64;
					}
				}
			}
			if ( run.literalCount > 0 ) {
				int nextLiteral = run.nextLiteral;
				int j;
				for (int i = run.literalCount - 1; i >= 0; i--) {
					final long literal = this.buffer[nextLiteral++];
					for(j = 0; j < WORD_BIT_SIZE; j += 8){
						if((SINGLE_BIT_LONGS[j] & literal) != 0 && !procedure.match(pos + j)) {
							return;
						}
						if((SINGLE_BIT_LONGS[j + 1] & literal) != 0 && !procedure.match(pos + j + 1)) {
							return;
						}
						if((SINGLE_BIT_LONGS[j + 2] & literal) != 0 && !procedure.match(pos + j + 2)) {
							return;
						}
						if((SINGLE_BIT_LONGS[j + 3] & literal) != 0 && !procedure.match(pos + j + 3)) {
							return;
						}
						if((SINGLE_BIT_LONGS[j + 4] & literal) != 0 && !procedure.match(pos + j + 4)) {
							return;
						}
						if((SINGLE_BIT_LONGS[j + 5] & literal) != 0 && !procedure.match(pos + j + 5)) {
							return;
						}
						if((SINGLE_BIT_LONGS[j + 6] & literal) != 0 && !procedure.match(pos + j + 6)) {
							return;
						}
						if((SINGLE_BIT_LONGS[j + 7] & literal) != 0 && !procedure.match(pos + j + 7)) {
							return;
						}
					}
					pos += WORD_BIT_SIZE;
				}
			}

			// A run's literals and sparse word are handled before moving on, so the visit order is
			// strictly increasing.
			if (!run.hasNextRun()) {
				return;
			}
			run.nextRun();
		}
	}

	@Override
	public boolean get(int i) {
		// A negative index would never match inside a run, so it is answered without scanning.
		if (isEmpty() || i < 0){
			return false;
		}
		int bitCount;
		final QFSRun run = getRunIterator();
		while (run.hasMoreWords) {
			// i is rebased against each part of a run in turn: the fill, then the sparse word,
			// then the literals. Once it is below the size of a part, the bit lies in that part.
			bitCount = run.fillLength * WORD_BIT_SIZE;
			if (i < bitCount){
				return run.fillBit;
			}
			i -= bitCount;
			if (run.isSparse){
				if (i < WORD_BIT_SIZE){
					return (run.getSparseLiteral() & SINGLE_BIT_LONGS[i]) != 0;
				}
				i -= WORD_BIT_SIZE;
			}
			bitCount = run.literalCount * WORD_BIT_SIZE;
			if (i < bitCount){
				// For example, i = 70 inside the literals is literal 1 at bit 6.
				final int literal = i >>> LG_WORD_BIT_SIZE;
				final int bit = i & WORD_BIT_SIZE_MINUS_ONE;
				return (this.buffer[run.nextLiteral + literal] & SINGLE_BIT_LONGS[bit]) != 0;
			}
			i -= bitCount;
			run.safeNextRun();
		}
		return false;
	}

	@Override
	public int getLast() {
		if (isEmpty()) {
			return -1;
		}
		// This is the last bit of the current virtual word. For example, virtual word 2 gives (3
		// << 6) - 1 = 191.
		final int lastBitInLastVirtualWord = ((getCurrentVirtualWordPos() + 1) << LG_WORD_BIT_SIZE) - 1;

		final int currentWordPos = getCurrentWordPos();
		long lastWord;
		if (currentWordPos == getLastFillWordPos()) {
			final long fillWord = this.buffer[currentWordPos];
			// A fill word without a sparse word as the last word is a fill of ones, because a
			// trailing fill of zeroes is never kept. Its last bit is the last bit of the word.
			if ((fillWord & SPARSE_BIT) == 0) {
				return lastBitInLastVirtualWord;
			}
			lastWord = getSparseLiteral(fillWord);
		} else {
			lastWord = this.buffer[currentWordPos];
		}

		// Bit 0 is the most significant bit, so the trailing zeros of the word count how far the
		// last set bit lies before the end of the word.
		return lastBitInLastVirtualWord - Long.numberOfTrailingZeros(lastWord);
	}


	//BOOLEAN OPERATIONS (META)

	@Override
	public void not(final int sizeInBits) {
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		// A copy is made only when checks are enabled. It feeds the post-check and the error log,
		// which otherwise prints no prior state.
		final QFSBitmap formerBitmap = BitmapChecks.shouldCheckBitmaps != BitmapChecks.CheckLevel.NONE ? clone() : null;
		try {
			doNot(sizeInBits);
			BitmapChecks.checkNot(logId, sizeInBits, this, formerBitmap);
		} catch (final Exception | AssertionError t) {
			LOGGER.severe(logId + " - " + "QFSBitmap#not error on bitmap" + "\n" + logId + " - " + BitmapChecks.getBufferString(formerBitmap));
			throw t;
		}
	}

	/**
	 * This complements the bitmap in place over its first sizeInBits bits. Bits from sizeInBits
	 * onwards end up cleared.
	 */
	protected void doNot(final int sizeInBits) {
		if (sizeInBits == 0) {
			init(this.buffer);
			return;
		}
		// wordsToAdd is the index of the last virtual word within the size, and untilIndex is the
		// last bit in that word. For example, sizeInBits = 130 gives word 2 and bit 1, and the
		// final mask ONES << 62 keeps bits 0 and 1.
		final int wordsToAdd = (sizeInBits - 1) >>> LG_WORD_BIT_SIZE;
		final int untilIndex = (sizeInBits - 1) & WORD_BIT_SIZE_MINUS_ONE;

		// The complement of an empty bitmap is all ones: wordsToAdd full words of ones, then a
		// partial literal.
		if (isEmpty()) {
			final QFSBitmapBuilder builder = getBuilder();
			builder.appendOneFillWord(wordsToAdd);
			builder.appendLiteral(ONES << (WORD_BIT_SIZE_MINUS_ONE - untilIndex));
			builder.finish();
			return;
		}
		final QFSRun run = getRunIterator();
		int wordsAdded = 0;
		int previousLastFillWordPos = run.pos;
		// Flip all the runs fully included in the size
		while (wordsAdded + run.runSize <= wordsToAdd) {
			if (run.isFill){
				this.buffer[run.pos] ^= FILL_BIT;
			}
			int nextLiteral = run.nextLiteral;
			for (int i = 0; i < run.literalCount; i++) {
				this.buffer[nextLiteral] = ~this.buffer[nextLiteral];
				nextLiteral++;
			}
			wordsAdded += run.runSize;
			previousLastFillWordPos = run.pos;

			if (run.hasNextRun()) {
				run.nextRun();
			} else {
				// The bitmap ends before the size. The builder resumes after this run, and the
				// missing words are all ones in the complement.
				final QFSBitmapBuilder builder = getBuilder(run.pos, wordsAdded - 1);

				builder.appendOneFillWord(wordsToAdd - wordsAdded);
				builder.appendLiteral(ONES << (WORD_BIT_SIZE_MINUS_ONE - untilIndex));
				builder.finish();
				return;
			}
		}
		//Remaining.
		if (run.fillLength + wordsAdded > wordsToAdd) {
			// The size ends inside the fill: rebuild the flipped fill and the last partial word.
			final int fillLength = (wordsToAdd - wordsAdded);
			// The last word lies inside the fill, so its complement is the inverted fill bit,
			// masked to the bits below sizeInBits.
			final long literal = (run.fillBit) ? ZEROES : (ONES << (WORD_BIT_SIZE_MINUS_ONE - untilIndex));
			QFSBitmapBuilder builder;
			if (run.pos == OFFSET) {
				builder = getBuilder();
			} else {
				// Update the appropriate fields for getting the correct builder.
				builder = getBuilder(previousLastFillWordPos, wordsAdded - 1);
			}
			builder.appendFillWord(fillLength, !run.fillBit);
			builder.appendLiteral(literal);
			builder.finish();
			return;

		} else if (run.isFill) {
			// The size ends on the sparse word of the fill
			if (run.isSparse && run.fillLength + 1 + wordsAdded > wordsToAdd) {
				QFSBitmapBuilder builder;
				if (run.pos == OFFSET) {
					builder = getBuilder();
				} else {
					//Update the appropriate fields for getting the correct builder.
					builder = getBuilder(previousLastFillWordPos, wordsAdded - 1);
				}
				builder.appendFillWord(run.fillLength, !run.fillBit);
				long sparse = run.getSparseLiteral();
				final long mask = ONES << (WORD_BIT_SIZE_MINUS_ONE - untilIndex);
				sparse = (~sparse) & mask;
				builder.appendLiteral(sparse);
				builder.finish();
				return;
			}
			this.buffer[run.pos] ^= FILL_BIT;
			wordsAdded += run.fillLength;
			if (run.isSparse) {
				wordsAdded++;
			}
		}
		//otherwise, we have a literal portion.
		int nextLiteral = run.nextLiteral;
		final int literalsAdded = wordsToAdd - wordsAdded;
		for (int i = 0; i < literalsAdded; i++) {
			this.buffer[nextLiteral] = ~this.buffer[nextLiteral];
			nextLiteral++;
		}
		//Then we push the number of literal words left into the last fill word.
		this.buffer[run.pos] &= ~MASK_LITERAL_COUNT;
		this.buffer[run.pos] |= (((long) literalsAdded) << SHIFT_LITERAL_COUNT);
		wordsAdded = wordsToAdd;

		//Finally, in the last literal
		final long mask = ONES << (WORD_BIT_SIZE_MINUS_ONE - untilIndex);
		// The complemented last word is masked, so bits from sizeInBits onwards are 0.
		final long lastWordToAdd = (~this.buffer[nextLiteral]) & mask;
		QFSBitmapBuilder builder;
		if (literalsAdded == 0 && !run.isFill) {
			if (wordsAdded == 0) {
				builder = getBuilder();
			} else {
				builder = getBuilder(previousLastFillWordPos, wordsAdded - 1);
			}
		} else {
			builder = getBuilder(run.pos, wordsAdded - 1);
		}

		// A last word of 0 is not appended, so the bitmap does not end with an empty word.
		if (lastWordToAdd != 0) {
			builder.appendLiteral(lastWordToAdd);
		}

		builder.finish();
	}

	/**
	 * Creates a bitmap containing sizeInBits bits set to true.
	 *
	 * @param sizeInBits
	 *            the number of bits set to true
	 * @return a new instance of bitmap having sizeInBits bits set to true
	 */
	public static QFSBitmap ones(final int sizeInBits) {
		final QFSBitmap result = new QFSBitmap();
		// For example, sizeInBits = 130 gives a fill of 2 words of ones and a literal with its 2
		// most significant bits set.
		final int fillLength = sizeInBits >>> LG_WORD_BIT_SIZE;
		final int bitCountInLiteral = sizeInBits & WORD_BIT_SIZE_MINUS_ONE;
		final QFSBitmapBuilder builder = result.getBuilder();
		if (fillLength > 0) {
			builder.appendOneFillWord(fillLength);
		}
		if (bitCountInLiteral > 0) {
			long literal = 0L;
			for (int i = 0; i < bitCountInLiteral; i++) {
				literal |= SINGLE_BIT_LONGS[i];
			}
			builder.appendLiteral(literal);
		}
		builder.finish();
		return result;
	}


	@Override
	public void and(final IBitmap operand, final IBitmap result) {

		assert this != result;
		assert operand != result;

		QFSBitmap.and(this, (QFSBitmap) operand, (QFSBitmap) result);
	}

	@Override
	public QFSBitmap and(final IBitmap other) {
		// This is only an initial capacity. pushBack grows the result buffer when needed.
		final QFSBitmap result = new QFSBitmap(Math.min(getCurrentWordPos(),  ((QFSBitmap) other).getCurrentWordPos()) + 1);
		QFSBitmap.and(this, (QFSBitmap)other, result);
		return result;
	}

	/**
	 * Perform the logical intersection of bitmap1 and bitmap2.
	 *
	 * @param bitmap1
	 *            an instance of bitmap
	 * @param bitmap2
	 *            an instance of bitmap
	 * @param result
	 *            the result of bitmap1 and bitmap2
	 */
	private static void and(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		try {
			doAnd(bitmap1, bitmap2, result);
			BitmapChecks.checkAnd(logId, result, bitmap1, bitmap2);
		} catch (final Exception | AssertionError t) {
			LOGGER.severe(logId + " - " + "QFSBitmap#and error between bitmaps" + "\n" + logId + " - " + BitmapChecks.getBufferString(bitmap1) + " and" + "\n" + logId + " - " + BitmapChecks.getBufferString(bitmap2));
			throw t;
		}
	}

	/**
	 * Performs the intersection (AND operator in Boolean algebra) of bitmap1 and bitmap2.
	 *
	 * @param bitmap1 the first bitmap
	 * @param bitmap2 the second bitmap
	 * @param result the result bitmap
	 */
	private static void doAnd(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final QFSRun run_1 = bitmap1.getRunIterator();
		final QFSRun run_2 = bitmap2.getRunIterator();
		final long[] buffer1 = run_1.buffer;
		final long[] buffer2 = run_2.buffer;
		//Communicate streams and lengths to the result builder:
		final QFSBitmapAndBuilder builder = result.getAndBuilder();
		// iteration over the two bitmaps
		while (run_1.hasMoreWords && run_2.hasMoreWords) {
			QFSRun run1, run2;
			// if the fill length is greater than the other operand,
			// puts it in the first place
			if (run_1.fillLength > run_2.fillLength) {
				run1 = run_1;
				run2 = run_2;
			} else {
				run1 = run_2;
				run2 = run_1;
			}

			// Neither run starts with a fill. Only a sparse word or literals are at the front of
			// each.
			if (run1.fillLength == 0) {
				// A sparse word is one virtual word, so it is combined on its own. The loop then
				// runs again on the rest of each run.
				if (run_1.isSparse || run_2.isSparse) {
					builder.appendLiteralForAnd(run_1.getWord() & run_2.getWord());
				}
				if(run_1.isFill || run_2.isFill) {
					continue;
				}
				int nextLiteral1 = run_1.nextLiteral, nextLiteral2 = run_2.nextLiteral;
				// only literals at the start: intersect the two literal streams
				if (run_1.literalCount < run_2.literalCount) {
					int literalCount = run_1.literalCount;
					// The loop is unrolled by 8 over the shorter literal stream. The tail loop
					// handles the remaining 0 to 7 words.
					while (literalCount >> 3 != 0) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1] & buffer2[nextLiteral2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 1] & buffer2[nextLiteral2 + 1]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 2] & buffer2[nextLiteral2 + 2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 3] & buffer2[nextLiteral2 + 3]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 4] & buffer2[nextLiteral2 + 4]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 5] & buffer2[nextLiteral2 + 5]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 6] & buffer2[nextLiteral2 + 6]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 7] & buffer2[nextLiteral2 + 7]);
						literalCount -= 8;
						nextLiteral1 += 8;
						nextLiteral2 += 8;
					}

					while (literalCount != 0) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1++] &buffer2[nextLiteral2++]);
						literalCount--;
					}

					// The other run moves forward by the same number of virtual words, possibly
					// into the middle of its literals.
					run_2.discard(run_1.literalCount);
					run_1.safeNextRun();
				} else {
					int literalCount = run_2.literalCount;
					while (literalCount >> 3 != 0) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1] & buffer2[nextLiteral2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 1] & buffer2[nextLiteral2 + 1]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 2] & buffer2[nextLiteral2 + 2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 3] & buffer2[nextLiteral2 + 3]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 4] & buffer2[nextLiteral2 + 4]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 5] & buffer2[nextLiteral2 + 5]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 6] & buffer2[nextLiteral2 + 6]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 7] & buffer2[nextLiteral2 + 7]);
						literalCount -= 8;
						nextLiteral1 += 8;
						nextLiteral2 += 8;
					}

					while (literalCount != 0) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1++] & buffer2[nextLiteral2++]);
						literalCount--;
					}
					run_1.discard(run_2.literalCount);
					run_2.safeNextRun();
				}

			} else if (run1.fillBit) {
				// A fill of ones is neutral for AND, so the other run's words are copied over the
				// fill's length.
				builder.appendRuns(run1, run2);

			} else {

				// A fill of zeroes clears everything under it. It is written as zeroes and both
				// runs skip its length.
				builder.appendZeroFillWord(run1.fillLength);
				// If no word follows the fill, nothing later can intersect, and the remaining
				// words of the other bitmap are not read.
				if (!run1.hasMoreWordAfterFill()) {
					break;
				}
				run2.discard(run1.fillLength);
				run1.discardFill();
			}

		}
		// finish building the result
		builder.finish();
	}

	@Override
	public void or(final IBitmap operand, final IBitmap result) {

		assert this != result;
		assert operand != result;

		QFSBitmap.or(this, (QFSBitmap) operand, (QFSBitmap) result);
	}

	@Override
	public QFSBitmap or(final IBitmap other) {
		// This is only an initial capacity. pushBack grows the result buffer when needed.
		final QFSBitmap result = new QFSBitmap(Math.max(this.buffer.length, ((QFSBitmap) other).buffer.length));
		QFSBitmap.or(this, (QFSBitmap)other, result);
		return result;
	}

	/**
	 * Perform (directly) the logical union of bitmap1 and bitmap2.
	 *
	 * @param bitmap1
	 *            an instance of bitmap
	 * @param bitmap2
	 *            an instance of bitmap
	 * @param result
	 *            the result of bitmap1 or bitmap2
	 */
	private static void or(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		try {
			doOr(bitmap1, bitmap2, result);
			BitmapChecks.checkOr(logId, result, bitmap1, bitmap2);
		} catch (final Exception | AssertionError t) {
			LOGGER.severe(logId + " - " + "QFSBitmap#or error between bitmaps" + "\n" + logId + " - " + BitmapChecks.getBufferString(bitmap1) + " and" + "\n" + logId + " - " + BitmapChecks.getBufferString(bitmap2));
			throw t;
		}
	}

	/**
	 * Performs the union (OR operator in Boolean algebra) of bitmap1 and bitmap2.
	 *
	 * @param bitmap1 the first bitmap
	 * @param bitmap2 the second bitmap
	 * @param result the result bitmap
	 */
	private static void doOr(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final QFSRun run_1 = bitmap1.getRunIterator();
		final QFSRun run_2 = bitmap2.getRunIterator();
		final QFSBitmapBuilder builder = result.getBuilder();

		while (run_1.hasMoreWords && run_2.hasMoreWords) {
			QFSRun run1, run2;
			if (run_1.fillLength > run_2.fillLength) {
				run1 = run_1;
				run2 = run_2;
			} else {
				run1 = run_2;
				run2 = run_1;
			}
			// A fill of zeroes is neutral for OR, so the other run's words are copied over the
			// fill's length.
			if ((run1.fillLength > 0) && (!run1.fillBit)) {

				builder.appendRuns(run1, run2);

			} else if (run1.fillLength <= 0) {
				if (run_1.isSparse || run_2.isSparse) {
					builder.appendLiteral(run_1.getWord() | run_2.getWord());
					if(run_1.isFill || run_2.isFill){
						continue;
					}
				}
				if (run_1.literalCount < run_2.literalCount) {
					builder.appendOrOfLiteralStreams(run_1.buffer, run_1.nextLiteral, run_2.buffer, run_2.nextLiteral, run_1.literalCount);

					run_2.discard(run_1.literalCount);
					run_1.safeNextRun();

				} else {
					builder.appendOrOfLiteralStreams(run_1.buffer, run_1.nextLiteral, run_2.buffer, run_2.nextLiteral, run_2.literalCount);

					run_1.discard(run_2.literalCount);
					run_2.safeNextRun();
				}
			} else {
				// A fill of ones dominates OR. It is written once, and both runs skip its length.
				builder.appendOneFillWord(run1.fillLength);
				run2.discard(run1.fillLength);
				run1.discard(run1.fillLength);
				if (!run1.hasMoreWords || !run2.hasMoreWords) {
					break;
				} else {
					// The other run may also start with a fill of ones after the skip, and that
					// fill is consumed in the same way.
					if (run2.fillLength > 0 && run2.fillBit) {
						builder.appendOneFillWord(run2.fillLength);
						run1.discard(run2.fillLength);
						run2.discard(run2.fillLength);
					} else if (run1.isSparse) { //Sparse word after the fill of ones
						builder.appendLiteral(run1.getWord() | run2.getWord());
					}
				}
			}
		}
		// then append the remainder
		if (run_1.hasMoreWords) {
			append(bitmap1, run_1, builder);
		} else if (run_2.hasMoreWords) {
			append(bitmap2, run_2, builder);
		}
		builder.finish();
	}

	@Override
	public void xor(final IBitmap operand, final IBitmap result) {

		assert this != result;
		assert operand != result;

		QFSBitmap.xor(this, (QFSBitmap) operand, (QFSBitmap) result);
	}

	@Override
	public QFSBitmap xor(final IBitmap other) {
		// This is only an initial capacity. pushBack grows the result buffer when needed.
		final QFSBitmap result = new QFSBitmap(Math.min(this.buffer.length, ((QFSBitmap) other).buffer.length));
		QFSBitmap.xor(this, ((QFSBitmap) other), result);
		return result;
	}

	/**
	 * Perform the logical exclusive union of bitmap1 and bitmap2.
	 *
	 * @param bitmap1
	 *            an instance of bitmap
	 * @param bitmap2
	 *            an instance of bitmap
	 * @param result
	 *            the result of bitmap1 xor bitmap2
	 */
	private static void xor(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		try {
			doXor(bitmap1, bitmap2, result);
			BitmapChecks.checkXor(logId, result, bitmap1, bitmap2);
		} catch (final Exception | AssertionError t) {
			LOGGER.severe(logId + " - " + "QFSBitmap#xor error between bitmaps" + "\n" + logId + " - " + BitmapChecks.getBufferString(bitmap1) + " and" + "\n" + logId + " - " + BitmapChecks.getBufferString(bitmap2));
			throw t;
		}
	}

	/**
	 * Performs the exclusive union (XOR operator in Boolean algebra) of bitmap1 and bitmap2.
	 *
	 * @param bitmap1 the first operand
	 * @param bitmap2 the second operand
	 * @param result the result of the doXor
	 */
	private static void doXor(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final QFSRun run_1 = bitmap1.getRunIterator();
		final QFSRun run_2 = bitmap2.getRunIterator();
		final long[] buffer1 = run_1.buffer;
		final long[] buffer2 = run_2.buffer;
		final QFSBitmapBuilder builder = result.getBuilder();
		 
		while (run_1.hasMoreWords && run_2.hasMoreWords) {
			QFSRun run1, run2;
			if (run_1.fillLength > run_2.fillLength) {
				run1 = run_1;
				run2 = run_2;
			} else {
				run1 = run_2;
				run2 = run_1;
			}
			// A fill of zeroes is neutral for XOR, so run2's words are copied until run1's fill is
			// used up.
			if (run1.fillLength > 0 && !run1.fillBit) { // run1 is a fill of zeroes: copy run2 as is

				do {
					if (run2.isFill) {
						

						if (run2.fillLength >= run1.fillLength) {

							// run2's fill outlasts run1's, so only run1's length of run2's fill is
							// written, together with run1's sparse word.
							if (run2.fillLength > run1.fillLength) { // split into run1 > run2
								if(run2.fillBit){
									run2.discard(builder.appendNotSparseFillWord(run1));
								} else {
									run2.discard(builder.appendSparseFillWord(run1));
								}
								run1.discardFillAndSparse();
								break;
							}

							// With fills of equal length, the fill is written with run2's bit. The
							// words after both fills are then combined by XOR.
							builder.appendFillWord(run1.fillLength, run2.fillBit);
							run1.discardFill();
							run2.discardFill();
							builder.appendLiteral(run1.getWord() ^ run2.getWord());
							break;

						}

						run1.discard(builder.appendSparseFillWord(run2));
						run2.discardFillAndSparse();
						// The non-short-circuit '|' evaluates both sides, and the loop exits once
						// run1's zero fill is consumed or the fill is of ones.
						if (run1.fillLength == 0 | run1.fillBit) {
							break;
						}
					}

					if (!run2.isFill && (run2.literalCount > 0)) {

						if (run2.literalCount >= run1.fillLength) {

							// Literals under a zero fill pass through unchanged. If run1 has a
							// sparse word, the following word is combined with it.
							builder.appendStreamOfTrueLiterals(run2.buffer, run2.nextLiteral, run1.fillLength);
							run2.discard(run1.fillLength);
							if(run1.isSparse && run2.hasMoreWords){
								builder.appendLiteral(run1.getSparseLiteral() ^ run2.getWord());
								run1.discardFillAndSparse();
							} else {
								run1.discardFill();
							}
							break;
						}

						builder.appendStreamOfTrueLiterals(run2.buffer, run2.nextLiteral, run2.literalCount);
						run1.discard(run2.literalCount);
						run2.safeNextRun();
					}
				} while (run2.hasMoreWords & run1.hasMoreWords);

			} else {

				if (run1.fillLength == 0) {
					if (run_1.isSparse || run_2.isSparse) {
						builder.appendLiteral(run_1.getWord() ^ run_2.getWord());
						if(run_1.isFill || run_2.isFill){
							continue;
						}
					}

					int nextLiteral1 = run_1.nextLiteral, nextLiteral2 = run_2.nextLiteral;
					// XOR of both literal streams

					if (run_1.literalCount < run_2.literalCount) {
						int literalCount = run_1.literalCount;

						while (literalCount >> 3 != 0) {
							builder.appendLiteral(buffer1[nextLiteral1] ^ buffer2[nextLiteral2]);
							builder.appendLiteral(buffer1[nextLiteral1 + 1] ^ buffer2[nextLiteral2 + 1]);
							builder.appendLiteral(buffer1[nextLiteral1 + 2] ^ buffer2[nextLiteral2 + 2]);
							builder.appendLiteral(buffer1[nextLiteral1 + 3] ^ buffer2[nextLiteral2 + 3]);
							builder.appendLiteral(buffer1[nextLiteral1 + 4] ^ buffer2[nextLiteral2 + 4]);
							builder.appendLiteral(buffer1[nextLiteral1 + 5] ^ buffer2[nextLiteral2 + 5]);
							builder.appendLiteral(buffer1[nextLiteral1 + 6] ^ buffer2[nextLiteral2 + 6]);
							builder.appendLiteral(buffer1[nextLiteral1 + 7] ^ buffer2[nextLiteral2 + 7]);
							literalCount -= 8;
							nextLiteral1 += 8;
							nextLiteral2 += 8;
						}

						while (literalCount > 0) {
							builder.appendLiteral(buffer1[nextLiteral1++] ^ buffer2[nextLiteral2++]);
							literalCount--;
						}
						run_2.discard(run_1.literalCount);
						run_1.safeNextRun();

					} else {
						int literalCount = run_2.literalCount;

						while (literalCount >> 3 != 0) {
							builder.appendLiteral(buffer1[nextLiteral1] ^ buffer2[nextLiteral2]);
							builder.appendLiteral(buffer1[nextLiteral1 + 1] ^ buffer2[nextLiteral2 + 1]);
							builder.appendLiteral(buffer1[nextLiteral1 + 2] ^ buffer2[nextLiteral2 + 2]);
							builder.appendLiteral(buffer1[nextLiteral1 + 3] ^ buffer2[nextLiteral2 + 3]);
							builder.appendLiteral(buffer1[nextLiteral1 + 4] ^ buffer2[nextLiteral2 + 4]);
							builder.appendLiteral(buffer1[nextLiteral1 + 5] ^ buffer2[nextLiteral2 + 5]);
							builder.appendLiteral(buffer1[nextLiteral1 + 6] ^ buffer2[nextLiteral2 + 6]);
							builder.appendLiteral(buffer1[nextLiteral1 + 7] ^ buffer2[nextLiteral2 + 7]);
							literalCount -= 8;
							nextLiteral1 += 8;
							nextLiteral2 += 8;
						}

						while (literalCount > 0) {
							builder.appendLiteral(buffer1[nextLiteral1++] ^ buffer2[nextLiteral2++]);
							literalCount--;
						}

						run_1.discard(run_2.literalCount);
						run_2.safeNextRun();
					}
					
				} else { // run1 is a fill of ones: copy run2 inverted
					do {
						if (run2.isFill) {
			
							if (run2.fillLength >= run1.fillLength) {
			
								if (run2.fillLength > run1.fillLength) { // split into run1 > run2
									if(run2.fillBit){
										run2.discard(builder.appendNotSparseFillWord(run1));
									} else {
										run2.discard(builder.appendSparseFillWord(run1));
									}
									run1.discardFillAndSparse();
									break;
								}

								builder.appendFillWord(run1.fillLength, !run2.fillBit);
								run1.discardFill();
								run2.discardFill();
								builder.appendLiteral(run1.getWord() ^ run2.getWord());
								break;

							}
									

							run1.discard(builder.appendNotSparseFillWord(run2));
							run2.discardFillAndSparse();

							if (run1.fillLength == 0 | !run1.fillBit) {
								break;
							}
						}

						if (!run2.isFill && (run2.literalCount > 0)) {

							int nextLiteral2 = run2.nextLiteral;
							if (run2.literalCount >= run1.fillLength) {
								int literalCount = run1.fillLength;

								while (literalCount >> 3 > 0) {
									builder.appendLiteral(~run2.buffer[nextLiteral2]);
									builder.appendLiteral(~run2.buffer[nextLiteral2 + 1]);
									builder.appendLiteral(~run2.buffer[nextLiteral2 + 2]);
									builder.appendLiteral(~run2.buffer[nextLiteral2 + 3]);
									builder.appendLiteral(~run2.buffer[nextLiteral2 + 4]);
									builder.appendLiteral(~run2.buffer[nextLiteral2 + 5]);
									builder.appendLiteral(~run2.buffer[nextLiteral2 + 6]);
									builder.appendLiteral(~run2.buffer[nextLiteral2 + 7]);
									literalCount -= 8;
									nextLiteral2 += 8;
								}

								while (literalCount > 0) {
									builder.appendLiteral(~run2.buffer[nextLiteral2++]);
									literalCount--;
								}
								
								run2.discard(run1.fillLength);
								if(run1.isSparse && run2.hasMoreWords){
									builder.appendLiteral(run1.getSparseLiteral() ^ run2.getWord());
									run1.discardFillAndSparse();
								} else {
									run1.discardFill();
								}
								break;

							} 

							int literalCount = run2.literalCount;
							
							// This loop is unrolled by 4 rather than 8. The result is the same
							// either way.
							while (literalCount >> 2 > 0) {
								builder.appendLiteral(~run2.buffer[nextLiteral2]);
								builder.appendLiteral(~run2.buffer[nextLiteral2 + 1]);
								builder.appendLiteral(~run2.buffer[nextLiteral2 + 2]);
								builder.appendLiteral(~run2.buffer[nextLiteral2 + 3]);
								literalCount -= 4;
								nextLiteral2 += 4;
							}

							while (literalCount > 0) {
								builder.appendLiteral(~run2.buffer[nextLiteral2++]);
								literalCount--;
							}

							run1.discard(run2.literalCount);
							run2.safeNextRun();
						}
						
					} while (run2.hasMoreWords & run1.hasMoreWords);			

				}
			}
		}
		if (run_1.hasMoreWords) {
			append(bitmap1, run_1, builder);
		} else if (run_2.hasMoreWords) {
			append(bitmap2, run_2, builder);
		}
		builder.finish();
	}

	@Override
	public void andNot(final IBitmap operand, final IBitmap result) {

		assert this != result;
		assert operand != result;

		// The compressed path needs both operands in this buffer layout. Other types fall back to
		// a bit-by-bit scan.
		if (getClass().equals(operand.getClass())) {
			QFSBitmap.andNot(this, (QFSBitmap) operand, (QFSBitmap) result);
		} else {
			QFSBitmap.andNot(this, operand, result);
		}
	}

	// Generic version, used when the operand is not of the same class
	private static void andNot(final QFSBitmap qfsBitmap, 
									final IBitmap operand, 
									final IBitmap result) {
		// Each set bit of this bitmap is looked up in the operand. The cost grows with the number
		// of set bits, not with the compressed size.
		qfsBitmap.forEachBit((int row) -> {
			if(!operand.get(row)){
				result.set(row);
			}
			return true;
		});
	}

	@Override
	public QFSBitmap andNot(final IBitmap other) {

		// This is only an initial capacity. The result of AND NOT is never longer than this
		// bitmap.
		final QFSBitmap result = new QFSBitmap(getCurrentWordPos() + 1);
		andNot(this, (QFSBitmap) other, result);
		return result;
	}

	private static void andNot(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
		try {
			doAndNot(bitmap1, bitmap2, result);
			BitmapChecks.checkAndNot(logId, result, bitmap1, bitmap2);
		} catch (final Exception | AssertionError t) {
			LOGGER.severe(logId + " - " + "QFSBitmap#andNot error between bitmaps" + "\n" + logId + " - " + BitmapChecks.getBufferString(bitmap1) + " and" + "\n" + logId + " - " + BitmapChecks.getBufferString(bitmap2));
			throw t;
		}
	}

	private static void doAndNot(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final QFSRun run1 = bitmap1.getRunIterator();
		final QFSRun run2 = bitmap2.getRunIterator();
		final long[] buffer1 = run1.buffer;
		final long[] buffer2 = run2.buffer;
		final QFSBitmapBuilder builder = result.getBuilder();

		while (run1.hasMoreWords && run2.hasMoreWords) {
			// A fill of zeroes in bitmap1 yields zeroes whatever bitmap2 holds. The sparse bits of
			// bitmap1 survive only where bitmap2 is 0.
			if ((run1.fillLength > run2.fillLength) && (!run1.fillBit)) {
				builder.appendZeroFillWord(run1.fillLength);
				run2.discard(run1.fillLength);
				if(run1.isSparse && run2.hasMoreWords){
					long word = ~run2.getWord();
					long literal = 0L;
					long positionList = (run1.currentWord & MASK_POSITION_LIST) >>> SHIFT_POSITION_LIST;
					int position = (int) (positionList & SINGLE_POSITION_MASK);
					literal |= SINGLE_BIT_LONGS[position] & word;
					positionList >>>= SHIFT_POSITION;
					if (positionList != 0) {
						position = (int) (positionList & SINGLE_POSITION_MASK);
						literal |= SINGLE_BIT_LONGS[position] & word;
						positionList >>>= SHIFT_POSITION;
						if (positionList != 0) {
							position = (int) (positionList & SINGLE_POSITION_MASK);
							literal |= SINGLE_BIT_LONGS[position] & word;
						}
					}
					builder.appendLiteralForAnd(literal);
					run1.discardFillAndSparse();
				} else {
					run1.discardFill();
				}
			} else if (run1.fillLength > run2.fillLength) { 

				do {
					if (run2.isFill) {

						if (run2.fillLength >= run1.fillLength) {

							if (run2.fillLength > run1.fillLength) { // split into run1 > run2
								if(run2.fillBit){
									// Under a fill of ones, AND NOT clears run1 over its fill and its sparse word.
									final int zeroes = run1.fillLength + (run1.isSparse ? 1 : 0);
									builder.appendZeroFillWord(zeroes);
									run2.discard(zeroes);
								} else {
									run2.discard(builder.appendSparseFillWord(run1));
								}
								run1.discardFillAndSparse();
								break;
							}

							builder.appendFillWord(run1.fillLength, !run2.fillBit);
							run1.discardFill();
							run2.discardFill();
							builder.appendLiteralForAnd(run1.getWord() & ~run2.getWord());
							break;
						} 

						run1.discard(builder.appendNotSparseFillWord(run2));
						run2.discardFillAndSparse();
						if (run1.fillLength == 0 || !run1.fillBit) {
							break;
						}
					}

					if (!run2.isFill && (run2.literalCount > 0)) {

						int nextLiteral2 = run2.nextLiteral;

						if (run2.literalCount >= run1.fillLength) {
							int literalCount = run1.fillLength;

							while (literalCount >> 3 > 0) {
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 1]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 2]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 3]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 4]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 5]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 6]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 7]);
								literalCount -= 8;
								nextLiteral2 += 8;
							}

							while (literalCount > 0) {
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2++]);
								literalCount--;
							}
							run2.discard(run1.fillLength);
							if(run1.isSparse && run2.hasMoreWords){
								builder.appendLiteralForAnd(run1.getSparseLiteral() & ~run2.getWord());
								run1.discardFillAndSparse();
							} else {
								run1.discardFill();
							}
							break;
						}
						int literalCount = run2.literalCount;
						while (literalCount >> 2 > 0) {
							builder.appendLiteralForAnd(~run2.buffer[nextLiteral2]);
							builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 1]);
							builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 2]);
							builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 3]);
							literalCount -= 4;
							nextLiteral2 += 4;
						}
						while (literalCount > 0) {
							builder.appendLiteralForAnd(~run2.buffer[nextLiteral2++]);
							literalCount--;
						}
						run1.discard(run2.literalCount);
						run2.safeNextRun();
					}
				} while (run2.hasMoreWords & run1.hasMoreWords);

			} else {
				// Neither run starts with a fill, so only bitmap1's literal words are combined
				// with bitmap2's inverted ones.
				if (run2.fillLength == 0) {
					if (run1.isSparse || run2.isSparse) {
						builder.appendLiteralForAnd(run1.getWord() & ~run2.getWord());
						if(run1.isFill || run2.isFill){
							continue;
						}
					}

					int nextLiteral_1 = run1.nextLiteral, nextLiteral2 = run2.nextLiteral;

					if (run1.literalCount < run2.literalCount) {
						int literalCount = run1.literalCount;
						while (literalCount >> 3 != 0) {
							builder.appendLiteralForAnd(buffer1[nextLiteral_1] & ~buffer2[nextLiteral2]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 1] & ~buffer2[nextLiteral2 + 1]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 2] & ~buffer2[nextLiteral2 + 2]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 3] & ~buffer2[nextLiteral2 + 3]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 4] & ~buffer2[nextLiteral2 + 4]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 5] & ~buffer2[nextLiteral2 + 5]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 6] & ~buffer2[nextLiteral2 + 6]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 7] & ~buffer2[nextLiteral2 + 7]);
							literalCount -= 8;
							nextLiteral_1 += 8;
							nextLiteral2 += 8;
						}

						while (literalCount != 0) {
							builder.appendLiteralForAnd(buffer1[nextLiteral_1++] & ~buffer2[nextLiteral2++]);
							literalCount--;
						}
						run2.discard(run1.literalCount);
						run1.safeNextRun();

					} else {
						int literalCount = run2.literalCount;
						while (literalCount >> 3 != 0) {
							builder.appendLiteralForAnd(buffer1[nextLiteral_1] & ~buffer2[nextLiteral2]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 1] & ~buffer2[nextLiteral2 + 1]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 2] & ~buffer2[nextLiteral2 + 2]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 3] & ~buffer2[nextLiteral2 + 3]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 4] & ~buffer2[nextLiteral2 + 4]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 5] & ~buffer2[nextLiteral2 + 5]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 6] & ~buffer2[nextLiteral2 + 6]);
							builder.appendLiteralForAnd(buffer1[nextLiteral_1 + 7] & ~buffer2[nextLiteral2 + 7]);
							literalCount -= 8;
							nextLiteral_1 += 8;
							nextLiteral2 += 8;
						}

						while (literalCount != 0) {
							builder.appendLiteralForAnd(buffer1[nextLiteral_1++] & ~buffer2[nextLiteral2++]);
							literalCount--;
						}
						run1.discard(run2.literalCount);
						run2.safeNextRun();
					}
					
				} else if(!run2.fillBit){
					// A fill of zeroes in bitmap2 keeps bitmap1 as is, so bitmap1's words are
					// copied over bitmap2's fill length.
					builder.appendRuns(run2, run1); 
				
				} else { //run2.fillBit == 1
					// A fill of ones in bitmap2 clears bitmap1 over its length.
					builder.appendZeroFillWord(run2.fillLength);
					run1.discard(run2.fillLength);
					run2.discardFill();

					if (run1.fillLength > 0 && !run1.fillBit) {
						builder.appendZeroFillWord(run1.fillLength);
						run2.discard(run1.fillLength);
						run1.discardFill();
					} else {
						if (run2.isSparse) {
							builder.appendLiteralForAnd(run1.getWord() & ~run2.getWord());
						}
					}
				}
			}
		}
		// Only the rest of bitmap1 matters. Past the end of bitmap2, AND NOT keeps bitmap1 as is.
		if (run1.hasMoreWords) {
			append(bitmap1, run1, builder);
		}
		builder.finish();
	}


	//INFO ON THIS BITMAP

	@Override
	public long sizeInBytes() {
		// This adds a fixed amount to the byte size of the buffer array.
		return 48L + dataSizeInBytes();
	}

	@Override
	public long dataSizeInBytes() {
		// This is the allocated capacity, including unused slots, not the used words.
		return this.buffer.length * 8L; // in bytes
	}

	@Override
	public IBitmapIterator getIterator() {
		if (isEmpty()){
			return EmptyIntIterator.INSTANCE;
		}
		final QFSRun run = getRunIterator();
		return new BitmapIterator(run);
	}

	
	// COMPRESSED OPERATIONS (used by several others, see above)

	/**
	 * Appends the remainder of a bitmap to the builder. Once the runs can no longer be merged with
	 * the end of the builder, the remaining words are copied as they are.
	 *
	 * @param source
	 *            bitmap to read
	 * @param sourceRun
	 *            the runner of the bitmap
	 * @param builder
	 *            builder of the new bitmap
	 */
	protected static void append(final QFSBitmap source, final QFSRun sourceRun, final QFSBitmapBuilder builder) {
		boolean endOfBuilderIsFill = false;
		boolean endOfBuilderFillBit = false;
		// adds the remainder
		do {
			// These flags track what the builder ends with. A later fill can only be merged into
			// the builder's last fill if the bits match.
			endOfBuilderIsFill = sourceRun.isFill;
			endOfBuilderFillBit = sourceRun.fillBit;
			if(sourceRun.isFill){
				builder.appendSparseFillWord(sourceRun); // either full or sparse
			}
			if (sourceRun.literalCount > 0) {
				builder.appendStreamOfTrueLiterals(sourceRun.buffer, sourceRun.nextLiteral, sourceRun.literalCount);
				endOfBuilderIsFill = false;
			}
			sourceRun.safeNextRun();

		} while (sourceRun.hasMoreWords && (!sourceRun.isFill || (endOfBuilderIsFill && endOfBuilderFillBit == sourceRun.fillBit)));
		if (sourceRun.hasMoreWords) {
			final int start = sourceRun.pos;
			final int lastFillWordPos = source.getLastFillWordPos();
			// The raw copy covers every buffer slot from this run up to the last fill word, plus
			// that word's literals, so the whole remaining tail is copied in one block.
			final int count = (lastFillWordPos - start + 1) + ((int) ((source.buffer[lastFillWordPos] & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT));
			builder.appendStreamOfWords(sourceRun.buffer, start, count, lastFillWordPos);
			int virtualWordsAdded = 0;
			// The copied words are counted as virtual words by walking the runs, because sparse
			// words add a virtual word without a buffer slot.
			do {
				virtualWordsAdded += sourceRun.runSize;
				sourceRun.safeNextRun();
			} while (sourceRun.hasMoreWords);
			builder.wordsAdded += virtualWordsAdded;
		}
	}

	// DIVERSE

	@Override
	public int hashCode() {
		int hashCode = 1;
		// The set bits are hashed in order, as equals compares them, so two different encodings
		// of the same bits share a hash.
		final IIntIterator it = getIterator();
		while (it.hasNext()) {
			hashCode = 31 * hashCode + it.next();
		}
		return hashCode;
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}

		if (!(other instanceof QFSBitmap)) {
			return false;
		}

		final QFSBitmap bitmap = (QFSBitmap) other;

		// Bitmaps are compared by their set bits in order, so two different encodings of the same
		// bits are equal.
		IIntIterator it = getIterator();
		IIntIterator itOther = bitmap.getIterator();
		do {
			if(it.hasNext() != itOther.hasNext()){
				return false;
			}
			if(!it.hasNext()){
				return true;
			}
		} while(it.next() == itOther.next());
		return false;
	}

	// BUILDERS


	/**
	 * This method is used for the streaming operations.
	 *
	 * @return the bitmap builder
	 */
	protected QFSBitmapBuilder getBuilder() {
		return this.new QFSBitmapBuilder();
	}

	/**
	 * This method is used for the streaming operations.
	 *
	 * @param lastFillWordPos
	 *            position of the last fill word
	 * @param virtualWordPos
	 *            the last virtual position
	 * @return the bitmap builder
	 */
	protected QFSBitmapBuilder getBuilder(final int lastFillWordPos, final int virtualWordPos) {

		final QFSBitmapBuilder builder = this.new QFSBitmapBuilder();
		// The builder resumes right after an existing run. Its state is loaded from the fill word
		// at lastFillWordPos.
		final long lastFillWord = this.buffer[lastFillWordPos];
		builder.fillBit = (lastFillWord & FILL_BIT) != 0;
		builder.isSparse = (lastFillWord & SPARSE_BIT) != 0;
		builder.fillLength = (int) (lastFillWord & MASK_FILL_LENGTH);
		builder.literalCount = (int) ((lastFillWord & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT);
		// The last fill word counts as open only if it has a fill length and no literal after it.
		builder.isFill = ((lastFillWord & MASK_FILL_LENGTH) != 0) && (builder.literalCount == 0);

		// Update the appropriate fields
		builder.wordsAdded = virtualWordPos + 1;
		builder.lastFillWord = lastFillWordPos;

		// Update this bitmap
		setLastFillWordPos(lastFillWordPos);
		// The bitmap's cursor is put on the last literal of that run, so the next append
		// overwrites whatever follows.
		setCurrentWordPos(lastFillWordPos + builder.literalCount);
		setCurrentVirtualWordPos(virtualWordPos);
		return builder;
	}
	
	/**
	 * This method is used for the streaming operations.
	 *
	 * @return the andBitmap builder
	 */
	protected QFSBitmapAndBuilder getAndBuilder() {
		return this.new QFSBitmapAndBuilder();
	}

	// ITERATOR EMPTY INTEGER
	/**
	 * Empty integer iterator: stateless singleton.
	 */
	public static class EmptyIntIterator implements IBitmapIterator{
		public static final EmptyIntIterator INSTANCE = new EmptyIntIterator();
		/**
		 * Private constructor
		 */
		private EmptyIntIterator(){
			//Nothing here
		}
		
		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public int next() {
			throw new UnsupportedOperationException("Iterator is already at the end.");
		}

		@Override
		public int peek() {
			throw new UnsupportedOperationException("Iterator is already at the end.");
		}

		@Override
		public void rewind() {
			//Nothing here
		}

		@Override
		public void jumpTo(int target) {
			//Nothing here..
		}
		
	}
	
	// BUILDERS

	/**
	 * A streaming bitmap constructor, writing directly in the buffer of the bitmap being built.
	 */
	protected abstract class AQFSBitmapBuilder {

		/** is the last fill word still open, i.e. not followed by literal words? */
		protected boolean isFill = false;
		/** the current bit of the fill word */
		protected boolean fillBit = false;
		/** the last fill word is followed by a sparse word */
		protected boolean isSparse = false;
		/** the current fill length */
		protected int fillLength = 0;
		/** the number of literal words following the last fill word */
		protected int literalCount = LARGEST_LITERAL_COUNT;
		/** the position of the last fill word */ // i.e. 1
		protected int lastFillWord = LAST_FILL_WORD_POS;
		/** the number of words added so far (including sparse words). */
		protected int wordsAdded = 0;
		/**
		 * Constructor
		 */
		protected AQFSBitmapBuilder() {
			// Starting the cursor at slot 1 makes the first pushBack write at OFFSET. Any previous
			// content is overwritten.
			setCurrentWordPos(LAST_FILL_WORD_POS);
		}
		
		/**
		 * Completes the bitmap   
		 */
		protected void finish() {
			finish(true);
		}

		/**
		 * Finishes the correct writing and updating fields of the bitmap destination where it is built.
		 * @param optimize allowing optimisation of fill words
		 */
		protected void finish(boolean optimize) {
			// isEmpty reads buffer[OFFSET]. If the builder wrote nothing, the bitmap is
			// reinitialised, which also resets both positions.
			if (isEmpty()) { // the resulting bitmap is void
				init(buffer);
			} else {
			
				if( optimize ){
					//If the last words are fill words of zeroes, we remove them.
					removeLastFillWordIfEmpty();
				}

				setLastFillWordPos(lastFillWord);

				//Setting the last position of the virtual bitmap: 
				setCurrentVirtualWordPos((wordsAdded > 0) ? wordsAdded - 1 : 0);
			}
		}
		
		/**
		 * Finish correctly writing and updating field of bitmap, without removing a trailing fill word of zeroes.
		 */
		protected void finishWithoutOptimizing() {
			finish(false);
		}
		
		/**
		 * Removes the last fill word as long as it is a fill of zeroes, not sparse and without literal words.
		 */
		protected void removeLastFillWordIfEmpty() {
			//Internal loop as long as the last fill word has been removed.
			boolean removed;
			do {
				removed = false;
				// Only a trailing, non-sparse fill of zeroes without literals carries no set bit.
				// It is removed, and the previous fill word is then checked the same way.
				if (isFill && !isSparse) {
					if (!fillBit && (fillLength > 0)) {
						if (literalCount == 0) {
							// a trailing fill of zeroes carries no set bit: remove it
							wordsAdded -= (buffer[lastFillWord] & MASK_FILL_LENGTH);
							final int currentWordPos = getCurrentWordPos();
							if (currentWordPos > OFFSET) {
								setCurrentWordPos(currentWordPos - 1);
							}

							// Resetting the last fill word
							buffer[lastFillWord] = 0L;

							// Looking for the previous fill word
							int i = OFFSET;
							// The previous fill word is found by walking from OFFSET, one fill
							// word and its literals per step, because fill words only record
							// forward counts.
							while (true) {
								final long k = (((buffer[i] & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT) + 1);
								if (i + k >= lastFillWord) {
									// If the walk lands on the removed word itself there is no
									// earlier fill word, and the loop stops.
									removed = i != lastFillWord;
									lastFillWord = i;
									// Update the appropriate fields
									fillLength = (int) (buffer[lastFillWord] & MASK_FILL_LENGTH);
									isFill = fillLength > 0;
									isSparse = (buffer[lastFillWord] & SPARSE_BIT) != 0;
									fillBit = (buffer[lastFillWord] & FILL_BIT) != 0;
									literalCount = (int) ((buffer[lastFillWord] & MASK_LITERAL_COUNT)
											>> SHIFT_LITERAL_COUNT);
									break;
								}
								i += k;
							}
						}
					}
				}
			} while(removed);
		}
		
		/**
		 * Append a word to this bitmap
		 * @param length number of words
		 */
		protected abstract void appendZeroFillWord(final int length);

		/**
		 * Append a word to this bitmap
		 *
		 * @param length number of words
		 * @param fillBit value of the word
		 */
		protected void appendFillWord(final int length, final boolean fillBit) {

			if(length == 0){
				return;
			}

			// A non-sparse open fill with the same bit is extended in place when the total still
			// fits in 22 bits.
			if (isFill && (!isSparse) && this.fillBit == fillBit) {
				if (length + fillLength <= LARGEST_FILL_LENGTH) { // check the fill length
					// which has to be less than 2**22-1, see reference word
					fillLength += length;
					buffer[lastFillWord] += length;
					wordsAdded += length;
					return;
				} 
				// The fill would overflow, so the cursor steps back and the fill word is rewritten
				// as several fill words covering the combined length.
				setCurrentWordPos(lastFillWord - 1); //erase previous fill word
			
			} else { // otherwise, creating a new fill word
				fillLength = 0;
				this.fillBit = fillBit;
				isFill = true;
				isSparse = false;
				literalCount = 0;
			}

			// How many fill words do we need?
			final int count = (int) ((length + fillLength) / MASK_FILL_LENGTH);
			final int lastLength = (int) ((length + fillLength) % MASK_FILL_LENGTH);
			final long fBit = fillBit ? FILL_BIT : 0L;

			// Creating all the empty fill words
			for (int j = count; j > 0; j--) {
				pushBack(fBit | MASK_FILL_LENGTH);
			}
			if (lastLength != 0) {
				pushBack(fBit | lastLength);
				fillLength = lastLength; // current empty fill word length = last length
			} else {
				fillLength = (int) MASK_FILL_LENGTH; // current empty fill word length =
				// max
			}
			lastFillWord = getCurrentWordPos();
			wordsAdded += length;
		}

		/**
		 * Appends the fill word of a run, with its sparse word, merging it with the last fill word when possible.
		 * No literal word of the run is appended.
		 *
		 * @param fillWordToAppend QFSRun which serves as a reference to create this new fillWord
		 * @return the number of virtual words appended
		 */
		protected long appendSparseFillWord(final QFSRun fillWordToAppend) {
			if (isFill && (!isSparse) && this.fillBit == fillWordToAppend.fillBit) { 
				if (fillWordToAppend.fillLength + fillLength <= LARGEST_FILL_LENGTH) { 
					buffer[lastFillWord] += fillWordToAppend.fillLength;
					// Merging only adds the fill length and copies over the appended run's sparse
					// bit and positions. The last fill word had no sparse word, so those bits were
					// 0.
					long currentWordPositionList = fillWordToAppend.currentWord & (SPARSE_BIT | MASK_POSITION_LIST);
					buffer[lastFillWord] |= currentWordPositionList;
					isSparse = fillWordToAppend.isSparse;
					fillLength += fillWordToAppend.fillLength;
				} else {
					setCurrentWordPos(lastFillWord - 1);
					int count = (int) ((fillWordToAppend.fillLength + fillLength) / MASK_FILL_LENGTH);
					int lastLength = (int) ((fillWordToAppend.fillLength + fillLength) % MASK_FILL_LENGTH);
					final long fBit = fillBit ? FILL_BIT : 0L;

					// Creating all the empty fill words
					for (int j = count; j > 0; j--) {
						pushBack(fBit | MASK_FILL_LENGTH);
					}

					if (lastLength != 0) {
						pushBack(fBit | lastLength);
						fillLength = lastLength;
						lastFillWord += count;
					} else {
						fillLength = (int) MASK_FILL_LENGTH;
						lastFillWord = getCurrentWordPos();
					}

					//inherits the sparsity of the appended fill word.
					isSparse = fillWordToAppend.isSparse;
					buffer[lastFillWord] |= fillWordToAppend.currentWord & (SPARSE_BIT | MASK_POSITION_LIST);
				}		
			} else { // there was a change
				// A run with a fill length of 0 only contributes its sparse word, which is added
				// as a literal.
				if(fillWordToAppend.fillLength == 0){
					appendTrueLiteral(fillWordToAppend.getSparseLiteral());
					return 1L;
				}
				//Otherwise, just appending the new fill word, without its literal count and fill length.
				pushBack(fillWordToAppend.currentWord & (~MASK_LITERAL_COUNT & ~MASK_FILL_LENGTH));
				lastFillWord = getCurrentWordPos();
				isFill = true;	//Starting actual fill word
				isSparse = fillWordToAppend.isSparse;
				fillBit = fillWordToAppend.fillBit;
				fillLength = fillWordToAppend.fillLength;
				literalCount = 0;
				buffer[lastFillWord] |= fillWordToAppend.fillLength;
			}

			// runSize minus literalCount is the fill length plus 1 when there is a sparse word.
			wordsAdded += fillWordToAppend.runSize - fillWordToAppend.literalCount;
			return fillWordToAppend.runSize - fillWordToAppend.literalCount;									
		}
		
		
		/**
		 * increments the number of literals in the last word
		 *
		 * @param i
		 *            the number of extra words
		 */
		protected void incrLiteralCount(final int i) {
			literalCount += i;
			final long k = ((long) i) << SHIFT_LITERAL_COUNT; //shifting.
			buffer[lastFillWord] += k;
			// Once literals follow the last fill word, it can no longer be extended or take a
			// sparse word.
			isFill = false; // Not a fill word anymore.
			isSparse = false;
		}

		/**
		 * Adds a non-trivial (neither empty nor full) literal word, possibly as the sparse word of
		 * the last fill word.
		 *
		 * @param newWord the new word to add
		 */
		protected void appendTrueLiteral(final long newWord) {
		
			if (!isFill) { // the last word is a literal word
				// This is room for one more literal under the 22-bit literal count.
				if (LARGEST_LITERAL_COUNT - literalCount > 0) { // a literal can still be added to the last fill word
					buffer[lastFillWord] += INCR_LITERAL_COUNT;
					literalCount++;
				} else {
					// the largest literal count is
					// reached: create an empty fill word
					pushBack(INCR_LITERAL_COUNT);
					lastFillWord = getCurrentWordPos();
					literalCount = 1;
				}
				pushBack(newWord);
			
			}  else if(!isSparse && Long.bitCount(newWord) <= NB_POSITIONS && !fillBit) {

				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForZeroFillWord(newWord);
				isSparse = true;
			
			} else if(!isSparse && fillBit && Long.bitCount(newWord) >= (WORD_BIT_SIZE - NB_POSITIONS)) {

				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForOneFillWord(newWord);
				isSparse = true;
			
			} else { // the literal word follows the last fill word

				buffer[lastFillWord] |= INCR_LITERAL_COUNT;
				pushBack(newWord);
				isFill = false;
				literalCount = 1; 
			
			}			
			wordsAdded ++;
		}

		/**
		 * Appends a stream of non-trivial literal words.
		 *
		 * @param data
		 *            the array of words that will be copied
		 * @param start
		 *            the position of the first word to be copied
		 * @param length
		 *            the number of words to copy
		 */
		protected void appendStreamOfTrueLiterals(final long[] data, final int start, final int length) {

			// The first two words may become a sparse word or start the literal count, so short
			// streams go through appendTrueLiteral.
			if (length < 3) { // Less than 3 literals, no gain, inserting them manually
				int nextLiteral = start;
				for (int literalsLeft = length; literalsLeft > 0; literalsLeft--) {
					appendTrueLiteral(data[nextLiteral++]);
				}
			
			} else if (literalCount + length > LARGEST_LITERAL_COUNT) { // the literals don't fit behind the last fill word
				int literalAdded;
				if (literalCount == LARGEST_LITERAL_COUNT) {
					literalCount = 0;
					literalAdded = 0;
				} else {
					literalAdded = LARGEST_LITERAL_COUNT - literalCount;
					appendStreamOfTrueLiterals(data, start, literalAdded); // filling the last fill word
				}

				pushBack(EMPTY); // push an empty fill word

				literalCount = 0;
				lastFillWord = getCurrentWordPos();
				appendStreamOfTrueLiterals(data, start + literalAdded, length - literalAdded);

			} else if (!isFill) { // the last word is a literal word
				pushBack(data, start, length);
				incrLiteralCount(length);
				wordsAdded += length;
			
			} else {	// the first literals may become the sparse word
				// After an open fill, the first word may become a sparse word, so the first two
				// words go through appendTrueLiteral. The rest follows as a block.
				appendTrueLiteral(data[start]);
			    appendTrueLiteral(data[start + 1]);

				pushBack(data, start + 2, length - 2);
				incrLiteralCount(length - 2);
				wordsAdded += length - 2;
			}

		}

		
		/**
		 * Appends the runs of sourceRun to the current result, as long as their size fits in lengthLeft.
		 * @param sourceRun the runs to append
		 * @param lengthLeft the maximal number of virtual words to append
		 * @return the number of virtual words appended
		 */
		protected long appendAllButLastRuns(final QFSRun sourceRun, long lengthLeft) {
			// This returns how many virtual words were appended. The caller subtracts it from the
			// length still to cover.
			long originalWordsLeft = lengthLeft;
			if (sourceRun.runSize <= lengthLeft) {
				// add the current run

				if (sourceRun.isFill) {
					appendSparseFillWord(sourceRun);
				}
				if (sourceRun.literalCount > 0) {
					appendStreamOfTrueLiterals(sourceRun.buffer, sourceRun.nextLiteral, sourceRun.literalCount);
				}
				lengthLeft -= sourceRun.runSize;
				sourceRun.safeNextRun();

				// Runs after the first are copied as raw buffer words while they fit entirely
				// within lengthLeft.
				if (sourceRun.hasMoreWords && sourceRun.runSize <= lengthLeft) {
					// copy the next runs as they are
					final int start = sourceRun.pos;
					int count = 0;
					long initialWordsAfterRun =  lengthLeft;
					int lastPos;
					do {
						lastPos = sourceRun.pos;
						count += 1 + sourceRun.literalCount;
						lengthLeft -= sourceRun.runSize;
						sourceRun.safeNextRun();
					} while (sourceRun.hasMoreWords && sourceRun.runSize <= lengthLeft);
					appendStreamOfWords(sourceRun.buffer, start, count, lastPos);
					wordsAdded += (int) (initialWordsAfterRun - lengthLeft);
				}
			} 
			return originalWordsLeft - lengthLeft;
		}

		/**
		 * Appends this last run to the current result, for a maximum of lengthLeft words included in it.
		 * @param fromQFSRun the run to append
		 * @param lengthLeft the maximal number of virtual words to append
		 */
		protected void appendLastRun(final QFSRun fromQFSRun, final long lengthLeft) {
			final int fromLength = fromQFSRun.fillLength;
			long appendedWords = 0L;
			if(fromQFSRun.isFill){
				// The sparse word is kept only if the fill ends strictly before lengthLeft, so
				// that the sparse word also lies inside the range.
				if (fromQFSRun.isSparse && (fromLength < lengthLeft)) {
					appendedWords = appendSparseFillWord(fromQFSRun);					
					fromQFSRun.discardFillAndSparse();
				} else {
					appendedWords = fromLength;
					appendFillWord(fromLength, fromQFSRun.fillBit);
					fromQFSRun.discardFill();
				}
			}
			long remainingWords = lengthLeft - appendedWords;
			if(remainingWords > 0) {
				// The words left after the fill are taken from the run's literals and appended as
				// a stream.
				appendStreamOfTrueLiterals(fromQFSRun.buffer, fromQFSRun.nextLiteral, (int) remainingWords);
				fromQFSRun.discard(remainingWords);
			}
		}

		/**
		 * Appends the words of fromRun over the length of the fill of fillRun.
		 * @param fillRun the run whose fill length is used
		 * @param fromRun the run whose words are appended
		 */
		protected void appendRuns(final QFSRun fillRun, final QFSRun fromRun) {
			final long wordsToAdd = fillRun.fillLength;
			long appendedWords = appendAllButLastRuns(fromRun, wordsToAdd);
			
			long remainingWords = wordsToAdd - appendedWords;
			// The last run is only cut if it starts inside the range, i.e. if its fill does not
			// run past the remaining length.
			if (remainingWords > 0 && fromRun.hasMoreWords && remainingWords >= fromRun.fillLength) {
				appendLastRun(fromRun, remainingWords);
				fillRun.discardFill();
			} else {
				fillRun.discard(appendedWords);
			}		
		}

		/**
		 * Appends a stream of words (fill and literal words) to the current bitmap.
		 *
		 * @param data
		 *            the array of words to copy
		 * @param start
		 *            the position at which the sub array to begin
		 * @param nbWords
		 *            the number of words to copy
		 * @param previousLastFillWord the position of the last fill word of the stream in data
		 */
		protected void appendStreamOfWords(final long[] data, 
												final int start, 
												final int nbWords, 
												final int previousLastFillWord) {

			pushBack(data, start, nbWords);

			// Move the last fill word to refer to the
			// last fill word of the streamed bitmap
			final long word = data[previousLastFillWord];
			final int oldLiteralCount = literalCount;
			literalCount = (int) ((word & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT);	
			// Update the appropriate fields 
			
			fillLength = (int) (word & MASK_FILL_LENGTH);
			fillBit = (word & FILL_BIT) != 0;
			isSparse = literalCount == 0 && ((word & SPARSE_BIT) != 0);
			isFill = literalCount == 0 && ((word & MASK_FILL_LENGTH) != 0);
			
			// Get the new last fill word position
			lastFillWord += oldLiteralCount + nbWords - literalCount;
		}
	}

	//Special builder
	/**
	 * Builder used for the intersection (and operation).
	 * Fill words of zeroes are accumulated in a zeroFillLength attribute and only written
	 * when a non-zero word is appended.
	 */
	class QFSBitmapAndBuilder extends AQFSBitmapBuilder { 
		
		/** the current empty fill length for an and operation*/
		protected int zeroFillLength = 0;

		/**
		 * Constructor
		 */
		public QFSBitmapAndBuilder() {
			super();
		}
			
		@Override
		protected void finish(){
			super.finish();
		}

		/**
		 * Append a word to this QFSAndBitmap
		 *
		 * @param length number of fill words
		 */
		@Override
		protected void appendZeroFillWord(final int length) {
			//just enlarging the zero fill by this word
			zeroFillLength += length;
		}

		/**
		 * Writes the accumulated fill of zeroes in the bitmap
		 */
		private void doAppendZeroFillWord() {
			if (zeroFillLength == 0) {
				return;
			}
			wordsAdded += zeroFillLength;

			// A new fill of zeroes is started unless the last word is an open, non-sparse fill of
			// zeroes that can absorb the accumulated length.
			if (!isFill || isSparse || fillBit) { // we start a new word
				fillLength = 0;
				fillBit = false;
				isFill = true;
				isSparse = false;
				literalCount = 0;
			} else if (zeroFillLength + fillLength <= MASK_FILL_LENGTH) {
				fillLength += zeroFillLength;
				buffer[lastFillWord] += zeroFillLength;
				zeroFillLength = 0;
				return;
			} else {
				// erase last word
				setCurrentWordPos(lastFillWord - 1);
			}

			// how many fill words should we use?
			final int count = (int) ((zeroFillLength + fillLength) / MASK_FILL_LENGTH);
			final int lastLength = (int) ((zeroFillLength + fillLength) % MASK_FILL_LENGTH);

			// creating all the empty fill words
			for (int j = count; j > 0; j--) {
				pushBack(MASK_FILL_LENGTH);
			}

			if (lastLength != 0) {
				pushBack(lastLength);
				fillLength = lastLength; // current empty fill word length = last length
			} else {
				fillLength = (int) MASK_FILL_LENGTH; // current empty fill word length = max
			}
			lastFillWord = getCurrentWordPos();
			zeroFillLength = 0;
		}

		
		/**
		 * Adds a literal to the bitmap
		 *
		 * @param newWord the value of the literal
		 */
		protected void appendLiteralForAnd(final long newWord) {
			// An empty word is only counted. It is written later, when the next non-empty word
			// arrives.
			if (newWord == 0L) {
				zeroFillLength++;
				return;
			} else {
				// Pending zeroes must be written first, so that the new word lands at the right
				// virtual position.
				doAppendZeroFillWord();
			}

			if (!isFill) { // the last word is a literal word

				if (LARGEST_LITERAL_COUNT - literalCount > 0) { 
					buffer[lastFillWord] += INCR_LITERAL_COUNT;
					literalCount++;
				} else {
					// new fill word holding the literal
					pushBack(INCR_LITERAL_COUNT);
					lastFillWord = getCurrentWordPos();
					literalCount = 1;
				}
				pushBack(newWord); 

			} else if(!isSparse && Long.bitCount(newWord) <= (NB_POSITIONS) && !fillBit) {

				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForZeroFillWord(newWord);
				isSparse = true;
			
			} else if(!isSparse && fillBit && Long.bitCount(newWord) >= (WORD_BIT_SIZE - NB_POSITIONS)) {

				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForOneFillWord(newWord);
				isSparse = true;
			
			} else {
				// raw literal after the last fill word
				buffer[lastFillWord] |= INCR_LITERAL_COUNT;
				pushBack(newWord);
				isFill = false;
				literalCount = 1;
			}
			wordsAdded ++;
			
		}


		@Override
		protected void appendStreamOfTrueLiterals(final long[] data, final int start, final int number) {
			doAppendZeroFillWord();
			super.appendStreamOfTrueLiterals(data, start, number);
		}

		@Override
		protected void appendTrueLiteral(final long literal) {
			super.appendTrueLiteral(literal);
		}

		@Override
		protected long appendSparseFillWord(final QFSRun fillWordToAppend) {
			doAppendZeroFillWord();
			return super.appendSparseFillWord(fillWordToAppend);
		}

		@Override
		protected void appendFillWord(final int length, final boolean fillBit) {
			// Fills of ones are written immediately, after any pending zeroes. Fills of zeroes are
			// only accumulated.
			if(fillBit){
				doAppendZeroFillWord();
				super.appendFillWord(length, fillBit);
			} else {
				//accumulation of the zeroes
				zeroFillLength += length;
			}
		}

	}

	/**
	 * This inner class helps to implement the logical operations.
	 */
	class QFSBitmapBuilder extends AQFSBitmapBuilder {
		
		/** the number of literal words added */
		private int addedLiterals;
		/** the position of the last word written while streaming literals */
		private int tempCurrentWordPos;

		/**
		 * Constructor
		 */
		public QFSBitmapBuilder() {
			super();
		}

		/**
		 * Append a word to this QFSBitmap
		 *
		 * @param length number of fill words
		 */
		@Override
		protected void appendZeroFillWord(final int length) {
			if(length == 0){
				return;
			}
			wordsAdded += length;
			// A new fill of zeroes is started unless the last word is an open, non-sparse fill of
			// zeroes with room for the length.
			if (!isFill || isSparse || fillBit) { // we start a new word
				fillLength = 0;
				fillBit = false;
				isFill = true;
				isSparse = false;
				literalCount = 0;
			} else if (length + fillLength <= MASK_FILL_LENGTH) {
				fillLength += length;
				buffer[lastFillWord] += length;
				return;
			} else {
				// erase last word
				setCurrentWordPos(lastFillWord - 1);
			}
			
			// how many fill words should we use?
			final int count = (int) ((length + fillLength) / MASK_FILL_LENGTH);
			final int lastLength = (int) ((length + fillLength) % MASK_FILL_LENGTH);

			// creating all the empty fill words
			for (int j = count; j > 0; j--) {
				pushBack(MASK_FILL_LENGTH);
			}

			if (lastLength != 0) {
				pushBack(lastLength);
				fillLength = lastLength; // current empty fill word length = last length
			} else {
				fillLength = (int) MASK_FILL_LENGTH; // current empty fill word length = max
			}
			lastFillWord = getCurrentWordPos();
		}

		/**
		 * Append a word to this bitmap
		 *
		 * @param length number of fill words
		 */
		protected void appendOneFillWord(final int length) {

			if(length == 0){
				return;
			}

			wordsAdded += length;
			// This mirrors appendZeroFillWord for a fill of ones: the open fill is extended in
			// place when the bit matches and the length fits.
			if (!isFill || isSparse || !fillBit) { // we start a new word
				fillLength = 0;
				fillBit = true;
				isFill = true;
				isSparse = false;
				literalCount = 0;
			} else if (length + fillLength <= MASK_FILL_LENGTH) {
				fillLength += length;
				buffer[lastFillWord] += length;
				return;
			} else {
				// erase last word
				setCurrentWordPos(lastFillWord - 1);
			}

			// how many fill words should we use?
			final int count = (int) ((length + fillLength) / MASK_FILL_LENGTH);
			final int lastLength = (int) ((length + fillLength) % MASK_FILL_LENGTH);

			// creating all the fill words
			for (int j = count; j > 0; j--) {
				pushBack(FILL_BIT | MASK_FILL_LENGTH);
			}

			if (lastLength != 0) {
				pushBack(FILL_BIT | lastLength);
				fillLength = lastLength; // current fill word length = last length
			} else {
				fillLength = (int) MASK_FILL_LENGTH; // current fill word length = max
			}
			lastFillWord = getCurrentWordPos();
		}

		/**
		 * Appends the inverted fill word of a run, with its sparse word, merging it with the last fill word when possible.
		 * No literal word of the run is appended.
		 *
		 * @param fillWordToAppend QFSRun which serves as a reference to create this new (inverted) fillWord
		 * @return the number of virtual words appended
		 */
		protected long appendNotSparseFillWord(final QFSRun fillWordToAppend) {
			// A fill of opposite bit inverts to this builder's bit, so it can extend the open
			// fill. The inverted sparse word is then appended as a literal.
			if (isFill && (!isSparse) && this.fillBit != fillWordToAppend.fillBit) {
				if (fillWordToAppend.fillLength + fillLength <= LARGEST_FILL_LENGTH) { 
					buffer[lastFillWord] += fillWordToAppend.fillLength;
					fillLength += fillWordToAppend.fillLength;
					// Inverting both the fill bit and the sparse word keeps the recorded positions,
					// so the merged fill inherits them.
					isSparse = fillWordToAppend.isSparse;
					buffer[lastFillWord] |= fillWordToAppend.currentWord & (SPARSE_BIT | MASK_POSITION_LIST);

				} else {
					//rewind previous word
					setCurrentWordPos(lastFillWord - 1);
					final int count = (int) ((fillWordToAppend.fillLength + fillLength) / MASK_FILL_LENGTH);
					final int lastLength = (int) ((fillWordToAppend.fillLength + fillLength) % MASK_FILL_LENGTH);
					final long fBit = fillBit ? FILL_BIT : 0L;

					// Creating all the fill words
					for (int j = count; j > 0; j--) {
						pushBack(fBit | MASK_FILL_LENGTH);
					}

					if (lastLength != 0) {
						// last length special fill word
						pushBack(fBit | lastLength);
						fillLength = lastLength;
						lastFillWord += count;
					} else {
						fillLength = (int) MASK_FILL_LENGTH;
						lastFillWord = getCurrentWordPos();
					}
					isSparse = fillWordToAppend.isSparse;
					buffer[lastFillWord] |= fillWordToAppend.currentWord & (SPARSE_BIT | MASK_POSITION_LIST);
				}	

			} else { // there was a change

				if(fillWordToAppend.fillLength == 0){
					//only a sparse word to append
					appendTrueLiteral(~fillWordToAppend.getSparseLiteral());
					return 1L;
				}
				//Otherwise, just appending the new fill word (inverted), without its literal count and fill length.
				pushBack((fillWordToAppend.currentWord ^ FILL_BIT) & (~MASK_LITERAL_COUNT & ~MASK_FILL_LENGTH));
				lastFillWord = getCurrentWordPos();
				isFill = true;	//Starting actual fill word
				isSparse = fillWordToAppend.isSparse;
				fillBit = !fillWordToAppend.fillBit;
				fillLength = fillWordToAppend.fillLength;
				literalCount = 0;
				buffer[lastFillWord] |= fillWordToAppend.fillLength;
			}

			wordsAdded += fillWordToAppend.runSize - fillWordToAppend.literalCount;
			return fillWordToAppend.runSize - fillWordToAppend.literalCount;									
		}
		

		/**
		 * Adds an ordinary, possibly empty, full or sparse literal word.
		 *
		 * @param newWord the new word to add
		 */
		protected void appendLiteral(final long newWord) {
			// An empty word extends an open fill of zeroes, or starts a new one of length 1.
			if (newWord == 0L) {

				// check if the zero fill word is incrementable
				if (isFill && !isSparse && !fillBit) {
					if (LARGEST_FILL_LENGTH - fillLength > 0) {
						fillLength++;
						buffer[lastFillWord]++;
					} else {
						// largest fill length reached: create a new fill word
						pushBack(1L);
						fillLength = 1;
						lastFillWord = getCurrentWordPos();
					}
				} else {
					pushBack(1L);
					isFill = true;
					fillBit = false;
					isSparse = false;
					fillLength = 1;
					literalCount = 0;
					lastFillWord = getCurrentWordPos(); //new last fill word obtained.
				}
				
			} else if (newWord == ONES) {

				// check if the fill word of ones is incrementable
				if (isFill && !isSparse && fillBit) {
					if (LARGEST_FILL_LENGTH - fillLength > 0) {
						fillLength++;
						buffer[lastFillWord] ++;
					} else {
						// largest fill length reached: create a new fill word
						pushBack(FILL_BIT | 1);
						fillLength = 1;
						lastFillWord = getCurrentWordPos(); //new last fill word obtained.
					}

				} else { //Otherwise, the last word is not a fill of ones.
					pushBack(FILL_BIT | 1);
					isFill = true;
					fillBit = true;
					isSparse = false;
					fillLength = 1;
					literalCount = 0;
					lastFillWord = getCurrentWordPos(); //new last fill word obtained.
				}

			} else if (!isFill) { 
				// the last word is a literal word
				
				if (LARGEST_LITERAL_COUNT - literalCount > 0) { // a literal can still be added to the last fill word
					buffer[lastFillWord] += INCR_LITERAL_COUNT;
					literalCount++;
				} else {
					// largest literal count reached: create an empty fill word
					pushBack(INCR_LITERAL_COUNT);
					lastFillWord = getCurrentWordPos();
					literalCount = 1;
				}
				pushBack(newWord); // pushing the new word 

			} else if (!isSparse && Long.bitCount(newWord) <= NB_POSITIONS && !fillBit) {

				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForZeroFillWord(newWord);
				isSparse = true;

			} else if (!isSparse && fillBit && Long.bitCount(newWord) >= WORD_BIT_SIZE - NB_POSITIONS) {

				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForOneFillWord(newWord);
				isSparse = true;

			} else { // the literal word follows the last fill word

				buffer[lastFillWord] |= INCR_LITERAL_COUNT;
				pushBack(newWord); // appending
				isFill = false;
				literalCount = 1;
			}
			
			wordsAdded ++;
		}
		
	
		/**
		 * Adds a literal word which is never full. An empty literal extends or creates a fill of zeroes.
		 *
		 * @param newWord the new word to add
		 */
		protected void appendLiteralForAnd(final long newWord) {

			// This is like appendLiteral but without the full-word case, because AND results reach
			// here through appendLiteralForAnd.
			if (newWord == 0L) {
			
				// check if the zero fill word is incrementable
				if (isFill && !isSparse && !fillBit) {
					if (LARGEST_FILL_LENGTH - fillLength > 0) {
						fillLength++;
						buffer[lastFillWord]++;
					} else {
						// largest fill length reached: create a new fill word
						pushBack(1L);
						fillLength = 1;
						lastFillWord = getCurrentWordPos();
					}
				} else {
					pushBack(1L);
					isFill = true;
					fillBit = false;
					isSparse = false;
					fillLength = 1;
					literalCount = 0;
					lastFillWord = getCurrentWordPos(); //new last fill word obtained.
				}

			} else if (!isFill) { 
				// the last word is a literal word

				if (LARGEST_LITERAL_COUNT - literalCount > 0) { // a literal can still be added to the last fill word
					buffer[lastFillWord] += INCR_LITERAL_COUNT;
					literalCount++;
				} else {
					// largest literal count reached: create an empty fill word
					pushBack(INCR_LITERAL_COUNT);
					lastFillWord = getCurrentWordPos();
					literalCount = 1;
				}
				pushBack(newWord); // pushing the new word 

			} else if (!isSparse && Long.bitCount(newWord) <= NB_POSITIONS  && !fillBit) {// push the word into a sparse literal word

				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForZeroFillWord(newWord);
				isSparse = true;

			} else if (!isSparse && fillBit && Long.bitCount(newWord) >= WORD_BIT_SIZE - NB_POSITIONS) {// push the word into a sparse literal word

				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForOneFillWord(newWord);
				isSparse = true;
			
			} else { // the literal word follows the last fill word

				buffer[lastFillWord] |= INCR_LITERAL_COUNT;
				pushBack(newWord);
				isFill = false;
				literalCount = 1;
			}
			wordsAdded ++;

		}

		/**
		 * increments the number of literals in the last word
		 *
		 * @param i
		 *            the number of extra words
		 */
		private void incrLiteralCount2(final int i) {
			literalCount += i;
			final long k = ((long) i) << SHIFT_LITERAL_COUNT; //shifting.
			buffer[lastFillWord] += k;
			// Adding no literal leaves the fill open. Any literal closes it.
			isFill = isFill && (i == 0);
			isSparse = isSparse && i == 0;
		}

		/**
		 * Adds the union of two streams of literal words.
		 *
		 * @param buffer1
		 *            the array of the first stream
		 * @param start1
		 *            the position at which the first stream begins
		 * @param buffer2
		 *            the array of the second stream
		 * @param start2
		 *            the position at which the second stream begins
		 * @param number
		 *            the number of words to add
		 */
		protected void appendOrOfLiteralStreams(final long[] buffer1,
												final int start1, 
												final long[] buffer2,
												final int start2,  
												final int number) {
			// Short streams go through appendLiteral so that empty, full and sparse words stay
			// compressed.
			if (number < 6) { // Less than 6 literals, no gain, inserting them manually
				for (int i = 0, nextLiteral_1 = start1, nextLiteral2 = start2; i < number; i++, nextLiteral2++, nextLiteral_1++) {
					appendLiteral(buffer1[nextLiteral_1] | buffer2[nextLiteral2]);
				}

			} else { // several literal words
				// The buffer is grown once up front, because the helper writes slots directly
				// without pushBack. The extra number / LARGEST_LITERAL_COUNT covers the empty fill
				// words inserted at each literal count overflow.
				if ((1 + number + QFSBitmap.this.getCurrentWordPos()) >= QFSBitmap.this.buffer.length) {
					expandBuffer(number + 1 + number / LARGEST_LITERAL_COUNT);
				}
				this.addedLiterals = 0;
				// tempCurrentWordPos tracks the last slot written. It is stored back into
				// buffer[0] only when the literals are registered.
				this.tempCurrentWordPos = QFSBitmap.this.getCurrentWordPos();
					
				for (int i = 0, nextLiteral_1 = start1, nextLiteral2 = start2; i < number; i++, nextLiteral2++, nextLiteral_1++) {
					appendOrOfLiteralStreamsHelper(buffer1[nextLiteral_1] | buffer2[nextLiteral2]);
				}

				//register new count.
				incrLiteralCount2(this.addedLiterals);
				QFSBitmap.this.setCurrentWordPos(this.tempCurrentWordPos);
			}
		}

		protected void appendOrOfLiteralStreamsHelper(final long newWord) {

			// A full word cannot sit among raw literals. The pending literals are registered
			// first, so that appendOneFillWord sees the true cursor and count.
			if (newWord == ONES) {
				// register the pending literals and append a fill of ones
				incrLiteralCount2(this.addedLiterals);
				this.addedLiterals = 0;
				QFSBitmap.this.setCurrentWordPos(this.tempCurrentWordPos); //back to the last written word
				appendOneFillWord(1);
				this.tempCurrentWordPos = QFSBitmap.this.getCurrentWordPos();

			} else if(isFill && !isSparse && this.fillBit && Long.bitCount(newWord) >= (WORD_BIT_SIZE - NB_POSITIONS)) {

				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForOneFillWord(newWord);
				isSparse = true;
				wordsAdded ++;
			
			} else if (isFill && !isSparse && !fillBit && Long.bitCount(newWord) <= NB_POSITIONS) {

				buffer[lastFillWord] |= SPARSE_BIT | buildPositionListForZeroFillWord(newWord);
				isSparse = true;
				wordsAdded ++;

			} else {
				isFill = false;
				wordsAdded ++;
				// The literal count would reach 2^22 - 1 with the pending literals. They are
				// registered, and an empty fill word is written to hold the next ones.
				if ((literalCount +  this.addedLiterals - LARGEST_LITERAL_COUNT) == 0) {
					//register the literal count added so far
					incrLiteralCount(this.addedLiterals);
					//new empty fill word, followed by the word
					lastFillWord = this.tempCurrentWordPos + 1;
					// This is an empty fill word that carries the following literals, with the new
					// word written right after it.
					buffer[this.tempCurrentWordPos + 1] = EMPTY;
					buffer[this.tempCurrentWordPos + 2] = newWord;
					this.tempCurrentWordPos += 2;
					literalCount = 0;
					this.addedLiterals = 1;			
				} else {
					// push the new word
					buffer[++this.tempCurrentWordPos] = newWord;
					this.addedLiterals ++;
				}
			}
		}
	} // class QFSBitmapBuilder



	protected static QFSBitmap createEmpty() {
		return new QFSBitmap(MIN_BUFFER_SIZE);
	}

	/**
	 * Iterator over the set bits of a bitmap, decoding one word at a time.
	 */
	protected static class BitmapIterator implements IBitmapIterator {

		protected final QFSRun run;
		protected int pos;
		/**
		 * The list holds the set bits of at most one virtual word at a time. It is refilled from
		 * the run when it becomes empty.
		 */
		protected LinkedList<Integer> list;

		/**
		 * Constructor of an iterator over runs of bits
		 *
		 * @param run
		 *            the runner of the corresponding bitmap
		 */
		public BitmapIterator(final QFSRun run) {
			this.run = run;
			this.pos = 0;
			this.list = new LinkedList<>();
			fillList();
		}
		/**
		 * @return true if there is at least one more bit
		 */
		@Override
		public boolean hasNext() {
			return !list.isEmpty();
		}

		@Override
		public int next() {
			final int value = list.pop();
			if (list.isEmpty()) {
				fillList();
			}
			return value;
		}

		/**
		 * This decodes the next virtual word holding at least one set bit into the list. It
		 * returns false when the run is exhausted.
		 */
		private boolean fillList(){
			while (run.hasMoreWords) {
				
				if (run.fillLength > 0) {
					if (run.fillBit) {
						// A fill of ones is returned one word at a time, 64 indexes per refill,
						// rather than as the whole fill.
						for (int i = 0; i < WORD_BIT_SIZE; i++) {
							list.add(pos + i);
						}
						pos += WORD_BIT_SIZE;
						run.discardOne();
						return true;
					} 
					// A fill of zeroes is skipped in one step. If another fill is still ahead, the
					// loop goes round again.
					pos += run.fillLength * WORD_BIT_SIZE;
					run.discardFill();
					if (run.fillLength > 0) {
						continue;
					}
					
				}
				
				if (run.isSparse) {
					if (run.fillBit) {
						long literal = run.getSparseLiteral();
						for (int i = 0; i < WORD_BIT_SIZE; i ++) {
							if ((literal & SINGLE_BIT_LONGS[i]) != 0) {
								list.add(pos + i);
							}
						}
						pos += WORD_BIT_SIZE;
						run.discardFillAndSparse();
						return true;
					} 
					// For a fill of zeroes, the positions are the set bits themselves. A zero in
					// slot 1 or 2 ends the list.
					final long positionList = (run.currentWord & MASK_POSITION_LIST) >>> SHIFT_POSITION_LIST;
					int position = (int) (positionList & SINGLE_POSITION_MASK);
					list.add(pos + position);
					long newPositionList = positionList >>> SHIFT_POSITION;
					if (newPositionList == 0) {
						// early exit
						pos += WORD_BIT_SIZE;
						run.discardFillAndSparse();
						return true;
					}
					position = (int) (newPositionList & SINGLE_POSITION_MASK);
					list.add(pos + position);
					newPositionList = newPositionList >>> SHIFT_POSITION;
					if (newPositionList == 0) {
						// early exit
						pos += WORD_BIT_SIZE;
						run.discardFillAndSparse();
						return true;
					}
					position = (int) (newPositionList & SINGLE_POSITION_MASK);
					list.add(pos + position);
					newPositionList = newPositionList >>> SHIFT_POSITION;
					pos += WORD_BIT_SIZE;
					run.discardFillAndSparse();
					return true;		
				} 
								
				if (run.literalCount > 0) {
					final long literal = run.buffer[run.nextLiteral];
					for (int i = 0; i < WORD_BIT_SIZE; i++) {
						if ((literal & SINGLE_BIT_LONGS[i]) != 0) {
							list.add(pos + i);
						}
					}
					pos += WORD_BIT_SIZE;
					run.discardOne();
					return true;
				}
			}
			return false;
		}

		@Override
		public int peek(){
			if(this.list.isEmpty()){
				throw new NoSuchElementException();
			}
			return list.peek();
		}
		@Override
		public void jumpTo(int target) {
			// The iterator only moves forward, so a target behind the next value restarts from the
			// beginning.
			if(!hasNext() || peek() > target){
				rewind();
			}
			// This stops at the first set bit at or after target, or when the bits run out.
			while(hasNext() && peek() < target){
				next();
			}
		}
		@Override
		public void rewind() {
			// The shared run is rewound as well, so the iterator decodes the bitmap again from the
			// first run.
			run.rewind();
			this.pos = 0;
			this.list = new LinkedList<>();
			fillList();
		}
	}


	/**
	 * Verifies that the bitmap is identical to its safe clone, word by word up to the current word position.
	 * @param logId the id of the corresponding operation being stored
	 * @param result the bitmap that is supposedly wrong
	 */
	public static void checkMalformedBitmap(final long logId, QFSBitmap result) {
		final QFSBitmap expected = BitmapChecks.safeClone(result);

		// The comparison covers slots 0 and 1 as well as every word up to the current word of the
		// safe clone.
		for (int i = 0; i <= expected.getCurrentWordPos(); i++) {
			if (expected.buffer[i] != result.buffer[i]) {
				throw new IxdaRoRuntimeException(logId + " - A QFSBitmap is malformed:\n - actual: " + BitmapChecks
						.getBufferString(result) + "\n - expected: " + BitmapChecks.getBufferString(expected)
						+ "\n");
			}
		}
	}	
}
