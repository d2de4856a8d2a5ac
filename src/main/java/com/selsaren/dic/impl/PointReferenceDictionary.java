package com.selsaren.dic.impl;

import com.selsaren.dic.IPoint;
import com.selsaren.dic.IPointList;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.util.impl.PointHashing;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Points dictionary in which the points are references to another point list. Hence, this dictionary
 * does not store any point coordinates. Only one representation of a point can be stored, however, it
 * is possible to use different dictionaries over the same point list, allowing to store different
 * representations of the same list.
 */
public final class PointReferenceDictionary extends AbstractHash implements IPointList {

	/** UID */
	private static final long serialVersionUID = -127836277509L;

	/** The source of all coordinates */
	final IPointList source;

	/** The hash codes */
	private int[] hashes;

	/**
	 * Filter that allows to use another representation of the points in the source list. Each integer
	 * indicate (i) the position in this dictionary (index in the filter) (ii) and position in the
	 * source list (value in the filter)
	 */
	final int[] filter;

	/** The position of the points in the source list */
	private int[] keys;

	/**
	 * Creates a new instance.
	 */
	public PointReferenceDictionary() {
		this(null, null, true);
	}

	/**
	 * Creates a new instance.
	 */
	public PointReferenceDictionary(
			final IPointList source,
			final int[] filter,
			final boolean isTransient) {
		this(source, filter, 16, isTransient);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param initialCapacity
	 *            the initial capacity
	 */
	public PointReferenceDictionary(final IPointList source, final int[] filter, final int initialCapacity, final boolean isTransient) {
		super(initialCapacity, isTransient);

		this.source = source;
		this.filter = filter;

		this.hashes = new int[initialCapacity];
		this.keys = new int[initialCapacity];
	}

	public int[] createBuffer() {
		// A buffer fits exactly one filtered point, as used by map and getPosition.
		return new int[this.filter.length];
	}

	/**
	 * Returns the position of a key (a given point), or -1 if no such key could be found
	 *
	 * @param buffer
	 *            an integer array, of size readLength(position)
	 * @return the position of the key, if it exists, -1 otherwise
	 */
	public int getPosition(final int sourcePosition, final int[] buffer) {
		// The buffer is filled with the filtered coordinates of the source point, so its length
		// must be at least filter.length; it is overwritten on every call.
		this.source.transferCoordinates(sourcePosition, this.filter, buffer);

		final int size = size();
		HashTable hashTable = this.hashTable;
		final int hash = PointHashing.hashCode(buffer);
		int slot = hash;
		final int mask = hashTable.mask();
		for (;;) {
			// Linear probing: the slot wraps around through the mask, which relies on the table
			// length being a power of two.
			slot = slot & mask;
			final int recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
				return -1;
			}
			// Positions at or above size() may already be in the table but are not yet published
			// by setSize, so the lookup treats them as absent.
			if (recordedAddress >= size) {
				// The slot belongs to a key whose insertion is not yet visible
				return -1;
			}
			final int recordedHash = readHashCode(recordedAddress);
			if (recordedHash == hash) {
				// Found a hash equality
				if (this.equals(recordedAddress, buffer)) {
					return recordedAddress;
				}
			}
			slot++;
		}
	}

	public int map(final int sourcePosition, final int[] buffer) {
		this.source.transferCoordinates(sourcePosition, this.filter, buffer);

		HashTable hashTable = this.hashTable;
		final int mask = hashTable.mask();
		final int currentSize = size();
		final int hash = PointHashing.hashCode(buffer);
		int slot = hash;
		for (;;) {
			slot = slot & mask;
			final int recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
				if (currentSize >= keyCapacity()) {
					// Asks for one more slot than the current size; expandKeys doubles the
					// capacity, so 16 keys grow to 32.
					expandKeys(currentSize + 1);
				}
				// The key and hash are stored before setSize publishes the new position, so a
				// reader that sees the new size finds complete data.
				this.keys[currentSize] = sourcePosition;
				hashTable.write(slot, currentSize);
				this.hashes[currentSize] = hash;
				// The table is grown once it is half full, which keeps at least one empty slot so
				// probing always ends on -1.
				if (currentSize >= hashTable.length() >> 1) {
					hashTable = expandHashTable(hashTable);
					this.hashTable = hashTable;
				}
				setSize(currentSize + 1);
				return currentSize;
			} else {
				// The hashes array is read directly here, while getPosition goes through
				// readHashCode; both return the same value.
				final int recordedHash = this.hashes[recordedAddress];
				if (recordedHash == hash) {
					// Found a hash equality
					if (this.equals(recordedAddress, buffer)) {
						return recordedAddress;
					}
				}
			}
			slot++;
		}
	}

	@Override
	public int readHashCode(final int position) {
		return this.hashes[position];
	}

	@Override
	public boolean equals(final int position, final int[] coordinates) {
		final int sourcePosition = this.keys[position];
		return this.source.equals(sourcePosition, this.filter, coordinates);
	}

	@Override
	public boolean equals(final int position, final int[] filter, final int[] coordinates) {
		final int sourcePosition = this.keys[position];
		for (int i = 0; i < filter.length; i++) {
			// The given filter indexes this dictionary's coordinates, which are mapped again
			// through this.filter to reach source coordinates.
			if (coordinates[i] != this.source.readCoordinate(sourcePosition, this.filter[filter[i]])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final int pointPosition1, final int pointPosition2, final int[] filter) {
		final int sourcePosition1 = this.keys[pointPosition1];
		final int sourcePosition2 = this.keys[pointPosition2];
		// Two positions that reference the same source point are equal without reading any
		// coordinate.
		if (sourcePosition1 == sourcePosition2) {
			return true;
		}
		for (int i = 0; i < filter.length; i++) {
			if (!this.source.equals(sourcePosition1, sourcePosition2, this.filter[filter[i]])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final int position1, final int position2, final int coordinate) {
		return this.source.equals(this.keys[position1], this.keys[position2], this.filter[coordinate]);
	}

	@Override
	public int[] readCoordinates(final int pointPosition) {
		final int[] coordinates = new int[readLength(pointPosition)];
		transferCoordinates(pointPosition, coordinates);
		return coordinates;
	}

	@Override
	public IPoint readPoint(final int pointPosition) {
		final int[] coordinates = new int[readLength(pointPosition)];
		transferCoordinates(pointPosition, coordinates);
		return new Point(coordinates);
	}

	public int readSourcePosition(final int pointPosition) {
		return this.keys[pointPosition];
	}

	@Override
	public int keyCapacity() {
		return this.keys.length;
	}

	@Override
	protected void expandKeys(final int capacity) {
		final int[] oldKeys = this.keys;
		final int[] oldHashes = this.hashes;

		final long currentCapacity = oldHashes.length;
		long newCapacity = currentCapacity;
		while (newCapacity < capacity) {
			// Doubling is clamped at Integer.MAX_VALUE, and the long arithmetic keeps 2 * capacity
			// from overflowing int.
			newCapacity = Math.min((long) Integer.MAX_VALUE, 2 * newCapacity);
		}

		// Nothing is copied when the current capacity already covers the request.
		if (newCapacity != currentCapacity) {
			// Reallocate
			this.hashes = Arrays.copyOf(oldHashes, (int) newCapacity);
			this.keys = Arrays.copyOf(oldKeys, (int) newCapacity);
		}
	}

	@Override
	public int readLength(final int position) {
		return this.filter.length;
	}

	@Override
	public void transferCoordinates(final int position, final int[] coordinates) {
		this.source.transferCoordinates(this.keys[position], this.filter, coordinates);
	}

	@Override
	public void transferCoordinates(final int position, final int[] filter, final int[] coordinates) {
		final int sourcePosition = this.keys[position];
		for (int i = 0; i < filter.length; i++) {
			final int c = this.filter[filter[i]];
			coordinates[i] = this.source.readCoordinate(sourcePosition, c);
		}
	}

	private void transferSourceCoordinates8(final int sourcePosition, final int[] coordinates) {
		this.source.transferCoordinates(sourcePosition, this.filter, coordinates);
	}

	@Override
	public int readCoordinate(final int position, final int coordinateIndex) {
		return this.source.readCoordinate(this.keys[position], this.filter[coordinateIndex]);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("Reference dictionaries cannot be serialized.");
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("Reference dictionaries cannot be serialized.");
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return super.getMemoryStatistic().append(
				new DefaultMemoryStatistic.Builder()
						.withMemoryFootPrint(
								0L,
								AMemoryStatistic.arrayHeapFootPrint(int.class, this.keys.length)
										+ AMemoryStatistic.arrayHeapFootPrint(int.class, this.filter.length)
										+ AMemoryStatistic.arrayHeapFootPrint(int.class, this.hashes.length))
						.withCreatorClasses(getClass())
						.build());
	}

}
