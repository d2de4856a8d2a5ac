package com.selsaren.bitmap.impl;

/**
 * A cursor over the runs of a {@link QFSBitmap} buffer.
 * <p>
 * A run is a fill word, the sparse word it may announce, and the literal words that follow it.
 * The cursor holds what remains of the current run: words are consumed from its front, first the
 * fill, then the sparse word, then the literals, and consuming past the end of a run moves the
 * cursor to the next one.
 */
public class QFSRun {

	/** The buffer of the bitmap. */
	protected final long[] buffer;
	/** The position of the first fill word in the buffer. */
	protected final int start;
	/** The position of the last used word in the buffer. */
	protected final int end;

	/** The position of the fill word of the current run in the buffer. */
	protected int pos;
	/** The fill word of the current run. */
	protected long currentWord;
	/** The value of the bits of the fill. */
	protected boolean fillBit;
	/** Whether the fill words or the sparse word of the current run are not all consumed. */
	protected boolean isFill;
	/** Whether the sparse word of the current run is not consumed. */
	protected boolean isSparse;
	/** The number of fill words left in the current run. */
	protected int fillLength;
	/** The number of literal words left in the current run. */
	protected int literalCount;
	/** The position of the next literal word in the buffer. */
	protected int nextLiteral;
	/** The number of virtual words left in the current run. */
	protected int runSize;
	/** Whether words are left, in this run or in the next ones. */
	protected boolean hasMoreWords;

	/**
	 * @param buffer the buffer of the bitmap
	 * @param start the position of the first fill word
	 * @param end the position of the last used word
	 */
	public QFSRun(final long[] buffer, final int start, final int end) {
		this.buffer = buffer;
		this.start = start;
		this.end = end;
		load(start);
	}

	/**
	 * Reads the run whose fill word is at the given position.
	 *
	 * @param position the position of a fill word
	 */
	protected void load(final int position) {
		this.pos = position;
		this.currentWord = this.buffer[position];
		this.fillBit = (this.currentWord & QFSBitmap.FILL_BIT) != 0;
		this.isSparse = (this.currentWord & QFSBitmap.SPARSE_BIT) != 0;
		this.fillLength = (int) (this.currentWord & QFSBitmap.MASK_FILL_LENGTH);
		// The literal count sits in its own bit field of the fill word. It is shifted down so the
		// field reads as a plain count.
		this.literalCount = (int) ((this.currentWord & QFSBitmap.MASK_LITERAL_COUNT) >>> QFSBitmap.SHIFT_LITERAL_COUNT);
		// The literal words of a run are stored right after its fill word. The sparse word is held
		// in the fill word itself, not in the buffer.
		this.nextLiteral = position + 1;
		update();
		// A run with no word left still has more words when another run follows it.
		this.hasMoreWords = this.runSize > 0 || hasNextRun();
	}

	/** Recomputes the derived fields after a change. */
	protected void update() {
		this.isFill = this.fillLength > 0 || this.isSparse;
		// The sparse word counts as one virtual word. For example, 2 fills, a sparse word and 3
		// literals give a run size of 6.
		this.runSize = this.fillLength + (this.isSparse ? 1 : 0) + this.literalCount;
	}

	/** Moves the cursor back to the first run. */
	public void rewind() {
		load(this.start);
	}

	/**
	 * @return the position of the fill word of the next run
	 */
	protected int nextRunPos() {
		// This uses the literal count held in the fill word, not the field being consumed, so it
		// stays right after literals are consumed. A fill word at 10 with 3 literals puts the next
		// run at 14.
		return this.pos + 1 + (int) ((this.currentWord & QFSBitmap.MASK_LITERAL_COUNT) >>> QFSBitmap.SHIFT_LITERAL_COUNT);
	}

	/**
	 * @return true if another run follows the current one
	 */
	public boolean hasNextRun() {
		// end is inclusive: it is the last used word.
		return nextRunPos() <= this.end;
	}

	/** Moves to the next run, which must exist. */
	public void nextRun() {
		load(nextRunPos());
	}

	/** Moves to the next run, or marks the end when there is none. */
	public void safeNextRun() {
		if (hasNextRun()) {
			nextRun();
		} else {
			// At the end every count is zero, so runSize is 0 and getWord returns ZEROES from then
			// on.
			this.fillLength = 0;
			this.isSparse = false;
			this.literalCount = 0;
			this.nextLiteral = nextRunPos();
			update();
			this.hasMoreWords = false;
		}
	}

	/**
	 * @return true if a word follows the fill words of the current run
	 */
	public boolean hasMoreWordAfterFill() {
		return this.isSparse || this.literalCount > 0 || hasNextRun();
	}

	/**
	 * @return the sparse word announced by the fill word of the current run
	 */
	public long getSparseLiteral() {
		return QFSBitmap.getSparseLiteral(this.currentWord);
	}

	/**
	 * Consumes the next virtual word.
	 *
	 * @return the next virtual word, 0 if there is none left
	 */
	public long getWord() {
		final long word;
		// Words are handed out in the order fill, sparse, then literals, the order in which
		// discard consumes them.
		if (this.fillLength > 0) {
			word = this.fillBit ? QFSBitmap.ONES : QFSBitmap.ZEROES;
		} else if (this.isSparse) {
			word = getSparseLiteral();
		} else if (this.literalCount > 0) {
			word = this.buffer[this.nextLiteral];
		} else {
			return QFSBitmap.ZEROES;
		}
		discard(1);
		return word;
	}

	/**
	 * Consumes virtual words, moving to the next runs when needed.
	 *
	 * @param count the number of virtual words to consume
	 */
	public void discard(long count) {
		while (this.hasMoreWords) {
			// The comparison is strict. When count equals fillLength, all fills are consumed and
			// the sparse word is kept.
			if (count < this.fillLength) {
				this.fillLength -= (int) count;
				update();
				return;
			}
			count -= this.fillLength;
			this.fillLength = 0;
			// The sparse word is consumed only if some count is left after the fills.
			if (this.isSparse && count > 0) {
				this.isSparse = false;
				count--;
			}
			if (count < this.literalCount) {
				this.literalCount -= (int) count;
				this.nextLiteral += (int) count;
				count = 0;
			} else {
				count -= this.literalCount;
				this.nextLiteral += this.literalCount;
				this.literalCount = 0;
			}
			update();
			// Returning here leaves count at 0. For example, discard(4) on 2 fills, a sparse word
			// and 3 literals leaves 2 literals.
			if (this.runSize > 0) {
				return;
			}
			safeNextRun();
			// The next run is loaded whole, so the loop goes on only while count remains. Count
			// left when no word remains is dropped.
			if (count == 0) {
				return;
			}
		}
	}

	/**
	 * Consumes virtual words, moving to the next runs when needed.
	 *
	 * @param count the number of virtual words to consume
	 * @return true if no word is left
	 */
	public boolean discard2(final long count) {
		discard(count);
		return !this.hasMoreWords;
	}

	/** Consumes one virtual word. */
	public void discardOne() {
		discard(1);
	}

	/** Consumes the fill words of the current run, keeping its sparse word. */
	public void discardFill() {
		// Only the fills are consumed here. The run moves on only if nothing, neither a sparse
		// word nor literals, follows them.
		this.fillLength = 0;
		endOfChange();
	}

	/** Consumes the fill words and the sparse word of the current run. */
	public void discardFillAndSparse() {
		this.fillLength = 0;
		this.isSparse = false;
		endOfChange();
	}

	/** Moves to the next run if the current one has no word left. */
	protected void endOfChange() {
		update();
		if (this.runSize == 0) {
			safeNextRun();
		}
	}

}
