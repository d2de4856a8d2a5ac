/*
 * Stores floats in the value buffer inherited from BufferChunkFloat, alongside a LongBuffer bitmap
 * with one bit per row: 1 when the row holds a value, 0 when it is null. Typed writes set the bit
 * and then store the float, while a null write only clears the bit. Boxed reads, copies, transfers
 * and searches test the bit before reading the float. The search methods scan either a contiguous
 * row range or the rows given by a filter iterator, optionally restricted by per-row versions and
 * a deletion bitmap, and set matching global row indices in a result bitmap. Destruction returns
 * cleanup Runnables instead of freeing at once, and serialization goes through a nested
 * Externalizable proxy.
 */
package com.selsaren.chunk.buffer.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TFloatHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.nio.LongBuffer;
import java.util.Set;

/**
 * A float chunk backed by buffers, which can also store null values.
 * <p>
 * The nullity of each value is kept in a separate bitmap buffer.
 */
public class BufferChunkFloatNullable extends BufferChunkFloat
		implements
		IArrayNullable, IChunkNullable<Float> {

	/**
	 * Bitmap storing the nullity of values.
	 * A bit set to 0 means the value is set to null.
	 * <p>
	 * Only the first bits with an index below the size of the chunk are used.
	 */
	protected LongBuffer nulls;

	/**
	 * Leaves the inherited buffers and the bitmap unset, so any method that touches the bitmap
	 * throws a NullPointerException until it is assigned, for example by readFlags.
	 */
	public BufferChunkFloatNullable() {}

	/**
	 * @param chunkSize The number of cells that will be allocated for this chunk
	 * @param bufferAllocator Allocator used to allocate buffer storage
	 */
	public BufferChunkFloatNullable(final int chunkSize, final IBufferAllocator bufferAllocator) {
		super(chunkSize, bufferAllocator);
		// The bitmap is sized in long words so that it covers chunkSize bits, one bit per cell.
		this.nulls = bufferAllocator.allocateLongBuffer(Bits.longWordCount(chunkSize));
	}

	@Override
	public boolean isNull(final int position) {
		// A cleared bit means null, so any position whose bit was never set, or was cleared by
		// reset, reads as null.
		return 0 == Buffers.readBit(this.nulls, position);
	}

	@Override
	public Float read(final int position) {
		// Null rows give a null Float rather than the float still held in the value buffer at that
		// position.
		if (isNull(position)) {
			return null;
		} else {
			return super.readFloat(position);
		}
	}

	@Override
	public double readDouble(final int position) {
		// Goes through readFloat, so it widens the stored float without consulting the null bit.
		return readFloat(position);
	}

	@Override
	public void write(final int position, final Object value) {
		if (null == value) {
			// Only the bit is cleared; the float already in the value buffer stays there and is
			// overwritten by the next writeFloat.
			Buffers.writeBit(this.nulls, position, 0);
		} else {
			// The cast accepts only Float; a Double or Integer passed here throws
			// ClassCastException.
			writeFloat(position, ((Float) value).floatValue());
		}
	}

	@Override
	public void writeInt(final int position, final int value) {
		// Routing through writeFloat sets the null bit as well. The int is converted to float,
		// which can round: 16777217 is stored as 16777216.0f.
		writeFloat(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		// As with writeInt, the long is converted to float, so large values lose precision, and
		// the null bit is set by writeFloat.
		writeFloat(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		// The bit is set first, so the row is marked non-null even though the value store happens
		// after it.
		Buffers.writeBit(this.nulls, position, 1);
		super.writeFloat(position, value);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		// Marks the row non-null, then adds to whatever float the value buffer holds at that
		// position, which a null write does not clear.
		Buffers.writeBit(this.nulls, position, 1);
		super.addFloat(position, addedValue);
	}

	@Override
	public void transfer(
			final IWritableTable destination,
			final int destinationColumn,
			final int[] rowsMapping,
			final int numRows) {
		// rowsMapping holds numRows (from, to) pairs laid out flat, so it needs at least 2 *
		// numRows entries. With {3, 0, 7, 1} and numRows 2, row 3 goes to destination row 0 and
		// row 7 goes to row 1.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			// Null rows are written as null to the destination, so the stale float behind a null
			// never leaks into the destination column.
			if (isNull(from)) {
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeFloat(to, destinationColumn, readFloat(from));
			}
		}
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		if (isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeFloat(readFloat(position));
		}
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		if (cell.isNull()) {
			// A null cell goes through write(position, null), which clears the bit and leaves the
			// stored float in place.
			write(position, null);
		} else {
			writeFloat(position, cell.readFloat());
		}

	}

	@Override
	public Runnable destroy() {
		// Merges the parent's cleaner with the one for the null bitmap, so running the single
		// returned Runnable releases both buffers.
		return ActiveCollector.merge(super.destroy(), destroyNullFlags());
    }

	@Override
	public void reset() {
		super.reset();
		// Zeroing the bitmap after the parent reset makes every row read as null until it is
		// written again.
		Buffers.zeroize(this.nulls);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = super.getOnHeapMemoryUsed();
		// Fixed amounts of 8 and 16 bytes are added for this subclass on top of the parent's
		// figure.
		footprint += 8;
		footprint += 16L;
		
		// A heap-backed bitmap counts 8 bytes per long of capacity, so a capacity of 4 adds 32
		// bytes. A direct bitmap is counted in getOffHeapMemoryUsed instead.
		if (!this.nulls.isDirect())
			footprint += 8L * this.nulls.capacity();

		return footprint;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// The bitmap's direct allocation is added only when it is a direct buffer, so each bitmap
		// is counted either on heap or off heap, never both.
		return this.nulls.isDirect() ? super.getOffHeapMemoryUsed() + DirectBufferAllocator.getAllocatedMemory(this.nulls) : super.getOffHeapMemoryUsed();
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// chunkRow runs over 0 to chunkLimit - 1 in chunk coordinates. localRow maps each chunkRow
		// to its slot through mapping, and a match sets chunkBase + chunkRow in result.
		int chunkRow = 0;
		// A row is visible when its version is non-negative or when ~epoch is greater than the
		// version. With epoch 5, ~epoch is -6, so version -7 passes while -6 and -3 are skipped.
		final long negEpoch = ~epoch;
		// A limit of 0 means no cap, so every matching row in the range is set.
		if (limit == 0) {
			if (value != null) {
				final float match = ((Float) value).floatValue();
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// The null bit is tested first, so a non-null value never matches a null
						// row, whatever float remains stored there.
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// A null search value matches exactly the rows whose null bit is cleared.
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// The cap counts bits already in result, so it limits the total result size, not only
			// the rows added here. If result already has 8 bits and limit is 10, at most 2 more
			// rows are added.
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = ((Float) value).floatValue();
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Same scan as the versioned overload, but every row up to chunkLimit is considered with
		// no visibility test.
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final float match = ((Float) value).floatValue();
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = ((Float) value).floatValue();
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Filter values are global row indices. Only those below chunkBase plus the chunk's
		// physical size belong to this chunk.
		final int capacity = getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = ((Float) value).floatValue();
				while (filter.hasNext()) {
					// peek reads the next global row without consuming it, so a row that belongs
					// to a later chunk stays in the iterator.
					final int chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						final int localRow = localRow(chunkRow, mapping);
						// next is called only after the bound check, so the iterator advances past
						// exactly the rows this chunk has examined.
						final int globalRow = filter.next();
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					} else {
						// The filter is assumed to be ascending here: the first row beyond this
						// chunk ends the scan and is left for the next chunk's call.
						break;
					}
				}
			} else {
				while (filter.hasNext()) {
					final int chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						final int localRow = localRow(chunkRow, mapping);
						final int globalRow = filter.next();
						if (isNull(localRow)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								// When the cap is reached the matched row has already been
								// consumed by next, so a later call resumes at the row after it.
								break;
							}
						}
					} else {
						break;
					}
				}
			}
		} else if (value != null) {
			final float match = ((Float) value).floatValue();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				} else {
					break;
				}
			}
		} else {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (isNull(localRow)) {
						result.set(globalRow);
					}
				} else {
					break;
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The requested values are split into a primitive float set plus a flag for null, so each
		// row needs one hash lookup and no boxing.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = ((Float) value).floatValue();
				// Values that fail inRange are dropped from the set, since no stored float can
				// equal them.
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		// When the set is empty and null was not requested, nothing can match, so no row is
		// scanned and result is left untouched.
		if (!match.isEmpty() || containsNull) {
			int chunkRow = 0;
			final long negEpoch = ~epoch;
			if (limit == 0) {
				// Two loop variants keep the null test out of the hot path. Without null, null
				// rows are skipped before their float is read.
				if (!containsNull) {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final long rowVersion = version.readLong(chunkRow);
						if (rowVersion >= 0L || negEpoch > rowVersion) {
							final int localRow = localRow(chunkRow, mapping);
							if (!isNull(localRow) && match.contains(readFloat(localRow))) {
								result.set(chunkBase + chunkRow);
							}
						}
					}
				} else {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final long rowVersion = version.readLong(chunkRow);
						if (rowVersion >= 0L || negEpoch > rowVersion) {
							final int localRow = localRow(chunkRow, mapping);
							// With null requested, a null row matches at once and a non-null row
							// matches if its float is in the set. For values {1.5f, null}, rows
							// holding null or 1.5f are set.
							if (isNull(localRow) || match.contains(readFloat(localRow))) {
								result.set(chunkBase + chunkRow);
							}
						}
					}
				}
			} else {
				int resultSize = result.cardinality();
				if (!containsNull) {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final long rowVersion = version.readLong(chunkRow);
						if (rowVersion >= 0L || negEpoch > rowVersion) {
							final int localRow = localRow(chunkRow, mapping);
							if (!isNull(localRow) && match.contains(readFloat(localRow))) {
								result.set(chunkBase + chunkRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						}
					}
				} else {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final long rowVersion = version.readLong(chunkRow);
						if (rowVersion >= 0L || negEpoch > rowVersion) {
							final int localRow = localRow(chunkRow, mapping);
							if (isNull(localRow) || match.contains(readFloat(localRow))) {
								result.set(chunkBase + chunkRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Builds the same float set and null flag as the versioned overload, then scans every row
		// up to chunkLimit with no visibility test.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = ((Float) value).floatValue();
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (!match.isEmpty() || containsNull) {
			int chunkRow = 0;
			if (limit == 0) {
				if (!containsNull) {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				} else {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				int resultSize = result.cardinality();
				if (!containsNull) {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				} else {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Builds the same float set and null flag, then walks the filter iterator with the same
		// peek-then-next bound check as the filtered findRowsEqualTo.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = ((Float) value).floatValue();
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (!match.isEmpty() || containsNull) {
			// The bound is computed only after the early exit, so an empty request does not
			// consume anything from the filter.
			final int capacity = getPhysicalSize(mapping);
			if (limit != 0) {
				int resultSize = result.cardinality();
				if (!containsNull) {
					while (filter.hasNext()) {
						final int chunkRow = filter.peek() - chunkBase;
						if (chunkRow < capacity) {
							final int localRow = localRow(chunkRow, mapping);
							final int globalRow = filter.next();
							if (!isNull(localRow) && match.contains(readFloat(localRow))) {
								result.set(globalRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						} else {
							break;
						}
					}
				} else {
					while (filter.hasNext()) {
						final int chunkRow = filter.peek() - chunkBase;
						if (chunkRow < capacity) {
							final int localRow = localRow(chunkRow, mapping);
							final int globalRow = filter.next();
							if (isNull(localRow) || match.contains(readFloat(localRow))) {
								result.set(globalRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						} else {
							break;
						}
					}
				}
			} else if (!containsNull) {
				while (filter.hasNext()) {
					final int chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						final int localRow = localRow(chunkRow, mapping);
						final int globalRow = filter.next();
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(globalRow);
						}
					} else {
						break;
					}
				}
			} else {
				while (filter.hasNext()) {
					final int chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						final int localRow = localRow(chunkRow, mapping);
						final int globalRow = filter.next();
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(globalRow);
						}
					} else {
						break;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final float match = ((Float) value).floatValue();
				for (; chunkRow < chunkLimit; ++chunkRow) {
					// The transaction variants keep only rows whose version is non-negative.
					// Unlike the epoch variants, no negative version passes.
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = ((Float) value).floatValue();
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final float match = ((Float) value).floatValue();
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					// The deletions bitmap is indexed by global row, so it is tested with
					// chunkBase + chunkRow, not with the chunk-local row.
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = ((Float) value).floatValue();
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Follows the filtered findRowsEqualTo, adding a per-row deletions test on the global row
		// returned by next.
		final int capacity = getPhysicalSize(mapping);
		if (limit != 0) {
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = ((Float) value).floatValue();
				while (filter.hasNext()) {
					final int chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						final int localRow = localRow(chunkRow, mapping);
						final int globalRow = filter.next();
						// The deletion test comes first, so deleted rows are rejected before their
						// null bit or value is read.
						if (!deletions.get(globalRow)
								&& !isNull(localRow)
								&& equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					} else {
						break;
					}
				}
			} else {
				while (filter.hasNext()) {
					final int chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						final int localRow = localRow(chunkRow, mapping);
						final int globalRow = filter.next();
						// For a null search, only rows that are not deleted and whose null bit is
						// cleared are set.
						if (!deletions.get(globalRow) && isNull(localRow)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					} else {
						break;
					}
				}
			}
		} else if (value != null) {
			final float match = ((Float) value).floatValue();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				} else {
					break;
				}
			}
		} else {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && isNull(localRow)) {
						result.set(globalRow);
					}
				} else {
					break;
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The same set construction as findRowsInSet. The scan below differs only in requiring a
		// non-negative version.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = ((Float) value).floatValue();
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (!match.isEmpty() || containsNull) {
			int chunkRow = 0;
			if (limit == 0) {
				if (!containsNull) {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						if (version.readLong(chunkRow) >= 0L) {
							final int localRow = localRow(chunkRow, mapping);
							if (!isNull(localRow) && match.contains(readFloat(localRow))) {
								result.set(chunkBase + chunkRow);
							}
						}
					}
				} else {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						if (version.readLong(chunkRow) >= 0L) {
							final int localRow = localRow(chunkRow, mapping);
							if (isNull(localRow) || match.contains(readFloat(localRow))) {
								result.set(chunkBase + chunkRow);
							}
						}
					}
				}
			} else {
				int resultSize = result.cardinality();
				if (!containsNull) {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						if (version.readLong(chunkRow) >= 0L) {
							final int localRow = localRow(chunkRow, mapping);
							if (!isNull(localRow) && match.contains(readFloat(localRow))) {
								result.set(chunkBase + chunkRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						}
					}
				} else {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						if (version.readLong(chunkRow) >= 0L) {
							final int localRow = localRow(chunkRow, mapping);
							if (isNull(localRow) || match.contains(readFloat(localRow))) {
								result.set(chunkBase + chunkRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The same set construction. Rows must have a non-negative version and be absent from the
		// deletions bitmap, which is tested on the global row.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = ((Float) value).floatValue();
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (!match.isEmpty() || containsNull) {
			int chunkRow = 0;
			if (limit == 0) {
				if (!containsNull) {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final int globalRow = chunkBase + chunkRow;
						if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
							final int localRow = localRow(chunkRow, mapping);
							if (!isNull(localRow) && match.contains(readFloat(localRow))) {
								result.set(globalRow);
							}
						}
					}
				} else {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final int globalRow = chunkBase + chunkRow;
						if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
							final int localRow = localRow(chunkRow, mapping);
							if (isNull(localRow) || match.contains(readFloat(localRow))) {
								result.set(globalRow);
							}
						}
					}
				}
			} else {
				int resultSize = result.cardinality();
				if (!containsNull) {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final int globalRow = chunkBase + chunkRow;
						if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
							final int localRow = localRow(chunkRow, mapping);
							if (!isNull(localRow) && match.contains(readFloat(localRow))) {
								result.set(globalRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						}
					}
				} else {
					for (; chunkRow < chunkLimit; ++chunkRow) {
						final int globalRow = chunkBase + chunkRow;
						if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
							final int localRow = localRow(chunkRow, mapping);
							if (isNull(localRow) || match.contains(readFloat(localRow))) {
								result.set(globalRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The same set construction, then a filter-driven scan that checks deletions on the global
		// row before the null bit and the set.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = ((Float) value).floatValue();
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (!match.isEmpty() || containsNull) {
			final int capacity = getPhysicalSize(mapping);
			if (limit != 0) {
				int resultSize = result.cardinality();
				if (!containsNull) {
					while (filter.hasNext()) {
						final int chunkRow = filter.peek() - chunkBase;
						if (chunkRow < capacity) {
							final int localRow = localRow(chunkRow, mapping);
							final int globalRow = filter.next();
							if (!deletions.get(globalRow)
									&& !isNull(localRow)
									&& match.contains(readFloat(localRow))) {
								result.set(globalRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						} else {
							break;
						}
					}
				} else {
					while (filter.hasNext()) {
						final int chunkRow = filter.peek() - chunkBase;
						if (chunkRow < capacity) {
							final int localRow = localRow(chunkRow, mapping);
							final int globalRow = filter.next();
							// The parentheses keep the deletion test applied to both the null
							// match and the value match.
							if (!deletions.get(globalRow)
									&& (isNull(localRow) || match.contains(readFloat(localRow)))) {
								result.set(globalRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						} else {
							break;
						}
					}
				}
			} else if (!containsNull) {
				while (filter.hasNext()) {
					final int chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						final int localRow = localRow(chunkRow, mapping);
						final int globalRow = filter.next();
						if (!deletions.get(globalRow)
								&& !isNull(localRow)
								&& match.contains(readFloat(localRow))) {
							result.set(globalRow);
						}
					} else {
						break;
					}
				}
			} else {
				while (filter.hasNext()) {
					final int chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						final int localRow = localRow(chunkRow, mapping);
						final int globalRow = filter.next();
						if (!deletions.get(globalRow)
								&& (isNull(localRow) || match.contains(readFloat(localRow)))) {
							result.set(globalRow);
						}
					} else {
						break;
					}
				}
			}
		}
	}

	@Override
	public Runnable replaceBy(final IChunk<?> replacement) {
		// Three cases: replaced by itself, nothing is freed; replaced by a non-nullable float
		// chunk, only the null bitmap is freed because the value buffer now belongs to the
		// replacement; any other replacement frees both buffers.
		if (replacement == this) {
			return ActiveCollector.EMPTY_CLEANER;
		} else if (replacement instanceof BufferChunkFloat && !(replacement instanceof BufferChunkFloatNullable)) {
			// The replacement must wrap this chunk's value buffer. This is checked only when
			// assertions are enabled.
			assert ((BufferChunkFloat) replacement).buffer == this.buffer;
			return destroyNullFlags();
		} else
			return destroy();
	}

	@Override
	public IChunk<Float> compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		// Compression is done entirely by the shared helper, which receives this chunk along with
		// the mappings and factory unchanged.
		return ChunkCompressionUtil.compressChunkFloat(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public IChunk<Float> compressAsNotNullable(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		// With the identity mapping, the result wraps the same value buffer without the bitmap, so
		// it reports stored floats even for rows that were null here.
		if (mapping == IdentityRowMapping.INSTANCE)
			return new BufferChunkFloat(this.buffer);

		// Keeps the caller's allocator, transient flag and allocation settings but forces
		// non-nullable float chunks through the allocation lambda.
		final IChunkFactory<Float> nonNullableFactory = new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(), defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkFloat(size, false));

		final IChunk<Float> compressed = nonNullableFactory.createChunk(newChunkSize);
		// arrayMapping holds (from, to) pairs, hence length / 2 rows. The copy goes through the
		// bound transfer, so null rows are written to the new chunk as nulls.
		Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);
		// The compact chunk is returned behind mapping, so callers keep addressing rows by their
		// old positions.
		return new SparseChunk<>(compressed, mapping);
	}

	@Override
	public Runnable destroyNullFlags() {
		// Only builds the deallocator for the bitmap; nothing is freed until the returned Runnable
		// runs.
		return new BufferChunkAllocator.BufferDeallocator(this.nulls);
	}

	/**
	 * Extracts flags from the given {@link ObjectInput}.
	 * 
	 * @param in the {@link ObjectInput} to use
	 * 
	 * @throws IOException in case of I/O exception
	 */
	protected void readFlags(final ObjectInput in) throws IOException {
		// Replaces the current bitmap with the one read from the stream; any buffer held before is
		// simply dropped here.
		this.nulls = Buffers.readExternalLong(in);
	}

	/**
	 * Write flags on the given {@link ObjectOutput}.
	 * 
	 * @param out the {@link ObjectOutput} to use
	 * 
	 * @throws IOException in case of I/O exception
	 */
	protected void writeFlags(final ObjectOutput out) throws IOException {
		// Writes the whole bitmap, so the reader gets the null state of every row before any float
		// is read.
		Buffers.writeExternal(this.nulls, out);
	}

	/**
	 * Java serialization calls this hook, so the stream holds a Serializer in place of the chunk
	 * itself.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * A serialization proxy: the stream holds a length, the bitmap, then the floats of non-null
	 * rows only.
	 */
	private static class Serializer implements Externalizable {
		BufferChunkFloatNullable chunk;

		/** Public no-arg constructor for {@link Externalizable}. */
		public Serializer() {
			// Nothing to initialize
		}

		Serializer(final BufferChunkFloatNullable chunk) {
			this.chunk = chunk;
		}

		/**
		 * Deserialization hands back the rebuilt chunk instead of this proxy.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final BufferChunkFloatNullable chunk = this.chunk;
			// The length written is the chunk's full capacity, not a count of rows in use, so
			// every cell is covered.
			final int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			// Null rows write no float. With length 3 and only row 1 null, two floats follow the
			// bitmap.
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					out.writeFloat(chunk.readFloat(i));
				}
			}
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			// Reads in exactly the order writeExternal writes: length, bitmap, then floats.
			final int length = in.readInt();
			// The rebuilt chunk uses the transient buffer allocator, regardless of how the
			// serialized chunk was allocated.
			final BufferChunkFloatNullable chunk = new BufferChunkFloatNullable(
					length,
					Chunks.transientAllocator().getBufferAllocator());
			// The bitmap must be read before the loop, because isNull decides which positions have
			// a float in the stream.
			chunk.readFlags(in);
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					// writeFloat sets the null bit again, which it already holds, and stores the
					// value read from the stream.
					chunk.writeFloat(i, in.readFloat());
				}
			}
			this.chunk = chunk;
		}
	}
}
