/*
 * Stores one column chunk of arbitrary objects in a fixed-size array, where a null slot is itself
 * the null marker, so no separate null flags exist. Typed reads cast or unbox the stored object,
 * and typed writes box the primitive and store it through write. The find methods scan either a
 * contiguous run of rows starting at chunkBase or the rows supplied by a filter iterator. Each row
 * is resolved to a slot with localRow and the row mapping, and each matching global row is set in
 * a result bitmap, optionally stopping once the bitmap holds limit bits. Versioned variants first
 * screen rows through a version chunk, an epoch or a deletions bitmap, and memory reporting
 * estimates heap size from the array length and adds statistics for blocks behind stored vectors.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.vector.IBlockVector;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Generic over the value type K. Because K is erased, write casts without any runtime check, so
 * any object can end up in the array.
 */
public class ChunkObject<K> extends AChunk<K> implements IChunkNullable<K>, Serializable {

	private static final long serialVersionUID = 4369823048304684430L;

	/**
	 * Backing storage, one slot per row. Its length is fixed at construction and is the capacity,
	 * and a null entry marks a null row.
	 */
	protected final K[] objects;

	@SuppressWarnings("unchecked")
	public ChunkObject(int chunkSize) {
		// K is erased, so an Object array is created and cast. Every slot starts null, so a new
		// chunk reads as all null rows.
		this.objects = (K[]) new Object[chunkSize];
	}

	@Override
	public int getBindingType() {
		return 128;
	}

	@Override
	public boolean isNull(int position) {
		// Nullness is read straight from the slot, since this class keeps no separate null flags.
		return null == this.objects[position];
	}

	@Override
	public int capacity() {
		// Capacity is the array length set in the constructor, not a count of written rows.
		return this.objects.length;
	}

	@Override
	public K read(int position) {
		return this.objects[position];
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isPrimitive() {
		// Reports non-primitive because values are held as object references, even when boxed
		// numbers were written through writeInt or writeLong.
		return false;
	}

	@Override
	public boolean readBoolean(int position) {
		// Unboxes the stored value. A null slot raises NullPointerException and a non-Boolean slot
		// raises ClassCastException, so a null row must be detected with isNull before reading it
		// here.
		return (Boolean) read(position);
	}

	@Override
	public int readInt(int position) {
		// Any Number subclass is accepted and narrowed with intValue. For example, a stored Long
		// 5000000000 reads as 705032704 after truncation. Null or non-Number slots throw, as in
		// readBoolean.
		return ((Number) read(position)).intValue();
	}

	@Override
	public long readLong(int position) {
		// Same path as readInt: cast to Number, then convert through the matching Number accessor,
		// so an Integer slot reads as a widened long.
		return ((Number) read(position)).longValue();
	}

	@Override
	public double readDouble(int position) {
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public float readFloat(int position) {
		return ((Number) read(position)).floatValue();
	}

	@Override
	public void copyInto(int position, IWritableCell cell) {
		// Hands the stored reference itself, including null, to the cell without conversion.
		cell.write(read(position));
	}

	@Override
	public void write(int position, Object value) {
		// The cast is unchecked because K is erased. A value of the wrong type is stored without
		// error and only fails where a caller later casts the read value.
		this.objects[position] = (K) value;
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		// The primitive is autoboxed and stored as its wrapper object. After writeInt, readLong
		// still works through Number, but read returns an Integer.
		write(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		write(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		write(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		write(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		write(position, value);
	}

	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		// Stores whatever object the cell reports, with no conversion or null check.
		write(position, cell.read());
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping,
			int numRows) {
		// rowsMapping holds numRows flat pairs of (source slot, destination row), so j advances by
		// two per row. For example, {3, 0, 5, 1} with numRows 2 copies slot 3 to row 0 and slot 5
		// to row 1. The array must hold at least 2 * numRows entries.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.write(to, destinationColumn, read(from));
		}
	}

	@Override
	public void reset() {
		// Clearing every slot to null drops the references and makes every row read as null
		// afterwards.
		Arrays.fill(this.objects, null);
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}

	/**
	 * The cleanup task captures only a weak reference to the array, not the chunk, so the returned
	 * Runnable does not keep either reachable. If the array has already been collected, the task
	 * does nothing; otherwise it nulls every slot, as reset does.
	 */
	static Runnable destroyer(ChunkObject<?> cm) {
		final WeakReference<?> objs = new WeakReference<>(cm.objects);
		return () -> {
			Object array;
			if((array = objs.get()) != null) {
				Arrays.fill((Object[]) array, null);
			}
		};
	}

	@Override
	public Runnable destroyNullFlags() {
		// null flags are included in the "objects"
		return ActiveCollector.EMPTY_CLEANER;
	}
	
	@Override
	public IChunk<K> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<K> defaultChunkCreator) {	
		// Passes this chunk, the row mapping, the slot remap array, the new size and the factory
		// unchanged to the shared helper, which decides the form of the returned chunk.
		return ChunkCompressionUtil.compressChunkObject(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}
	
	@Override
	public IChunk<K> compressAsNotNullable(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<K> defaultChunkCreator) {
		// Null is stored in the slots themselves, so the compression is the same as compress.
		return compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	/**
	 * Test the equality for a given position and a given value
	 */
	public boolean equals(final int position, final K testedValue) {
		// Null-safe comparison: a null test value matches only a null slot; otherwise the test
		// value's equals decides. A custom equals on K therefore governs matching in every
		// findRows...EqualTo method.
		final K storedValue = this.objects[position];
		return testedValue == null ? storedValue == null : testedValue.equals(storedValue);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		/*
		 * Using Object overheads.
		 */
		long footprint = 16L;

		footprint += 8L; // Object array reference.
		footprint += 16L; // Object array overhead
		footprint += (8 * this.objects.length); // Data

		return footprint;
	}

	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Scans chunk rows 0 to chunkLimit - 1 in order and reports matches as global rows
		// chunkBase + chunkRow. Whether value is null and whether limit is zero select one of four
		// loops that differ only in the match test and in counting.
		int chunkRow = 0;
		// A row passes the version test when its version is non-negative, or when it is negative
		// and below ~epoch, which equals ~rowVersion > epoch. For example, epoch 5 gives negEpoch
		// -6, so version -7 (~6) passes while -6 (~5) and -5 (~4) do not.
		final long negEpoch = ~epoch;
		// A limit of zero means no cap, so every matching row is set.
		if (limit == 0) {
			if (value != null) {
				final K match = (K) value;
				while (chunkRow < chunkLimit) {
					// row version check against the requested epoch
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || (negEpoch > rowVersion)) {
						final int localRow = localRow(chunkRow, mapping);
						// A null slot is rejected before equals is called, so only non-null stored
						// values reach the comparison.
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow += 1;
				}
			} else {
				// With a null value, the search selects null slots and never calls equals.
				while (chunkRow < chunkLimit) {
					// row version check against the requested epoch
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || (negEpoch > rowVersion)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow += 1;
				}
			}

		} else {
			// The count starts from the bits already in result, so they count toward the limit.
			// For example, with 3 bits already set and limit 5, at most 2 more rows are set before
			// returning.
			int resultSize = result.cardinality();
			if (value != null) {
				final K match = (K) value;
				while (chunkRow < chunkLimit) {
					// row version check against the requested epoch
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || (negEpoch > rowVersion)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							resultSize += 1;
							// Returns as soon as the total reaches limit, leaving later rows
							// unscanned. If result already held limit bits, one match is still set
							// before this check stops the scan.
							if (resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					// row version check against the requested epoch
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || (negEpoch > rowVersion)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow += 1;
				}

			}

		}

	}

	@Override
	public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Same scan as the epoch variant but with no version test, so every row below chunkLimit
		// is a candidate.
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final K match = (K) value;
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);
					}
					chunkRow += 1;
				}
			}

		} else {
			// Existing bits in result count toward limit here too.
			int resultSize = result.cardinality();
			if (value != null) {
				final K match = (K) value;
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
					chunkRow += 1;
				}

			}

		}
	}

	@Override
	public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow;
		// Rows come from the filter as global rows. Capacity from getPhysicalSize bounds the
		// chunk-relative offset, so the scan ends at the first filter row past this chunk.
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			if (value != null) {
				final K match = (K) value;
				// peek is read before next, so the row that ends the loop is not taken from the
				// iterator. For example, chunkBase 1024 and capacity 512 accept filter rows 1024
				// to 1535 and stop at 1536, since 1536 - 1024 is not below 512.
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					// The row set in result is the one consumed from the filter, which is the same
					// value whose offset gave chunkRow.
					final int globalRow = filter.next();
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}

		} else {
			// Limited form: existing result bits are counted first, and the method returns once
			// the total reaches limit.
			int resultSize = result.cardinality();
			if (value != null) {
				final K match = (K) value;
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (isNull(localRow)) {
						result.set(globalRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}

			}

		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Collects the non-null values that pass inRange into a hash set. Values rejected by
		// inRange can never match. Null is recorded separately because null slots are tested with
		// isNull. For example, {null, "a", "b"} gives match {"a", "b"} and containsNull true.
		final HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		// Nothing can match, so the method returns without reading version or touching result.
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		// Same version test as findRowsEqualTo: a non-negative version passes, and so does a
		// negative one below ~epoch.
		final long negEpoch = ~epoch;
		if (limit == 0) {
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					// row version check against the requested epoch
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || (negEpoch > rowVersion)) {
						final int localRow = localRow(chunkRow, mapping);
						// isNull is checked first, so a null slot is never looked up, and match
						// never holds null.
						if (!isNull(localRow) && match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					// row version check against the requested epoch
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || (negEpoch > rowVersion)) {
						final int localRow = localRow(chunkRow, mapping);
						// With null requested, a null slot matches directly, and every other slot
						// is looked up in match.
						if (isNull(localRow) || match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow += 1;
				}
			}
		} else {
			// Existing result bits count toward limit, as in findRowsEqualTo, and a match that
			// reaches the total ends the scan.
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					// row version check against the requested epoch
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || (negEpoch > rowVersion)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					// row version check against the requested epoch
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0L || (negEpoch > rowVersion)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow += 1;
				}
			}


		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Same value preparation and early return as the epoch variant.
		final HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		// No version test here, so every row below chunkLimit is checked against the set or null.
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow) || match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
					}
					chunkRow += 1;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow) || match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
					chunkRow += 1;
				}
			}


		}


	}

	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow;
		// Filter-driven scan bounded by getPhysicalSize, as in the filter form of findRowsEqualTo,
		// matching against the prepared set.
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			if (!containsNull) {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!isNull(localRow) && match.contains(read(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					// The row matches if its slot is null, since null was requested, or if its
					// value is in match.
					if ((isNull(localRow) || match.contains(read(localRow)))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!isNull(localRow) && match.contains(read(localRow))) {
						result.set(globalRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (isNull(localRow) || match.contains(read(localRow))) {
						result.set(globalRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}

		}


	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// Only rows whose version is non-negative are considered, and no epoch applies. A negative
		// version excludes the row whatever its value.
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final K match = (K) value;
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow += 1;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final K match = (K) value;
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}

					}
					chunkRow += 1;
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final K match = (K) value;
				while (chunkRow < chunkLimit) {
					// The global row is computed first because deletions is indexed by global row,
					// while version is indexed by chunk row.
					final int globalRow = chunkBase + chunkRow;
					// Both tests must pass: a non-negative version and no bit in deletions. The &&
					// skips the deletions lookup when the version test fails.
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
						}
					}

					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(globalRow);
						}
					}
					chunkRow += 1;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final K match = (K) value;
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}
					}

					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(globalRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow += 1;
				}
			}

		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		int chunkRow;
		// Filter rows get no version check here; only the deletions bitmap, indexed by global row,
		// can exclude a row before the value test.
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			if (value != null) {
				final K match = (K) value;
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					// deletions is tested first, so a deleted row is skipped without reading its
					// slot.
					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}

		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				final K match = (K) value;
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && isNull(localRow)) {
						result.set(globalRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}

			}

		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		final HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		// Rows with a negative version are skipped; the set and null handling follow
		// findRowsInSet.
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
					chunkRow += 1;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					if (version.readLong(chunkRow) >= 0L) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow += 1;
				}
			}


		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		final HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		// Requires both a non-negative version and no deletions bit for the global row before
		// matching against the set or null.
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(read(localRow))) {
							result.set(globalRow);
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(read(localRow))) {
							result.set(globalRow);
						}
					}
					chunkRow += 1;
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(read(localRow))) {
							result.set(globalRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow += 1;
				}
			} else {
				while (chunkRow < chunkLimit) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(read(localRow))) {
							result.set(globalRow);
							resultSize += 1;
							if (resultSize >= limit) {
								return;
							}
						}
					}
					chunkRow += 1;
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		final HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow;
		// Filter-driven: there is no version test, rows marked in deletions are skipped, and the
		// rest are matched against the set or null.
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			if (!containsNull) {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(read(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					// The parentheses apply the deletions test to null slots as well as to set
					// lookups.
					if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(read(localRow)))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(read(localRow))) {
						result.set(globalRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
					final int localRow = localRow(chunkRow, mapping);
					final int globalRow = filter.next();
					if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(read(localRow)))) {
						result.set(globalRow);
						resultSize += 1;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		if (this.objects != null) {
			// Builds a statistic named Chunk with the chunk id and capacity, then adds one child
			// for each distinct block behind a stored IBlockVector.
			final IMemoryStatisticBuilder mb = new ChunkStatistic.Builder()
					.withName("Chunk")
					.withAttribute("chunkId", getChunkId())
					.withAttribute("length", capacity());
			/*
			 * The set of all blocks' addresses. We need it to avoid adding the same
			 * block twice (or more), because it can happen on vector objects.
			 */
			final TLongSet addresses = new TLongHashSet();

			// Walks every slot; null and non-vector objects are passed over, since instanceof is
			// false for them.
			for (final K obj : this.objects) {
				if (obj instanceof IBlockVector<?>) {
					final IBlockVector<?> vector = (IBlockVector<?>) obj;
					final IMemoryStatistic blockStat = vector.getBlock().getMemoryStatistic();
					final IStatisticAttribute blockAddress = blockStat.getAttribute("address");
					// A block with no address attribute is always added. One with an address is
					// added only the first time that address is seen, because TLongSet.add returns
					// false for a duplicate, so vectors sharing a block are reported once.
					if (blockAddress == null || addresses.add(blockAddress.asLong())) {
						mb.withChild(blockStat.setName("VectorBlock"));
					}
				}
			}
			final IMemoryStatistic statistic = mb.withCreatorClasses(this.getClass()).build();
			// When no vector block was added, the built statistic is discarded and the method
			// falls back to the superclass statistic.
			if (statistic.getChildren() != null && !statistic.getChildren().isEmpty()) {
				return statistic;
			}
		}

		return super.getMemoryStatistic();
	}

	@Override
	public long getOffHeapMemoryUsed() {
		// Reports zero; the array and its references are counted only by getOnHeapMemoryUsed.
		return 0;
	}
}
