package com.selsaren.dic.impl;

import com.selsaren.dic.IPoint;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.util.impl.PointHashing;

import java.util.Arrays;

/**
 * A dictionary of integer arrays of any length, keeping a reference to each array it maps: an array given to
 * {@link #map(int[])} must not be changed afterwards if it was added.
 */
public class IntegerArrayDictionary extends Dictionary<int[]> implements IWritableIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/** Flag of {@link #mapWithFlags(int[])}: the key was added by the call. */
	public static final long NEW_KEY_FLAG = 0x200000000L;

	/** Flag of {@link #mapWithFlags(int[])}: the dictionary kept no reference to the given array. */
	public static final long REUSABLE_INPUT_FLAG = 0x400000000L;

	/**
	 * Creates a dictionary for 16 keys.
	 */
	public IntegerArrayDictionary() {
		super();
	}

	/**
	 * @param initialCapacity the number of keys the dictionary can hold before growing
	 */
	public IntegerArrayDictionary(final long initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected int hashCode(final int[] key) {
		// An int[] hashes by identity, so hashing by content is needed here. It matches
		// Arrays.equals in equals.
		return PointHashing.hashCode(key);
	}

	@Override
	protected boolean equals(final int[] key, final int address) {
		return Arrays.equals(key, read(address));
	}

	@Override
	public synchronized long mapWithFlags(final int[] key) {
		// Synchronized on the same monitor as map, so no other mapping can change the size between
		// the two reads.
		final int before = size();
		final int position = map(key);
		// The position is a non-negative int, so it uses only the low 31 bits. The flags are bits
		// 33 and 34: a new key at position 5 gives 0x200000005.
		return position | (size() > before ? NEW_KEY_FLAG : REUSABLE_INPUT_FLAG);
	}

	@Override
	public long mapAndHash(final int[] key) {
		return Bits.pack(hashCode(key), map(key));
	}

	@Override
	public IPoint readPoint(final int pointPosition) {
		return new Point(readCoordinates(pointPosition));
	}

	@Override
	public int readLength(final int pointPosition) {
		return read(pointPosition).length;
	}

	@Override
	public int[] readCoordinates(final int pointPosition) {
		// This returns the stored array itself. Changing it would move the key away from its hash
		// code.
		return read(pointPosition);
	}

	@Override
	public int readCoordinate(final int pointPosition, final int coordinateIndex) {
		return read(pointPosition)[coordinateIndex];
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] coordinates) {
		final int[] point = read(pointPosition);
		// coordinates must hold at least as many elements as the point.
		System.arraycopy(point, 0, coordinates, 0, point.length);
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] filter, final int[] coordinates) {
		final int[] point = read(pointPosition);
		for (int i = 0; i < filter.length; i++) {
			// Entry i of filter picks the coordinate written to coordinates[i].
			coordinates[i] = point[filter[i]];
		}
	}

	@Override
	public boolean equals(final int position, final int[] coordinates) {
		return Arrays.equals(read(position), coordinates);
	}

	@Override
	public boolean equals(final int position, final int[] filter, final int[] coordinates) {
		final int[] point = read(position);
		for (int i = 0; i < filter.length; i++) {
			if (point[filter[i]] != coordinates[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final int position1, final int position2, final int coordinate) {
		return read(position1)[coordinate] == read(position2)[coordinate];
	}

	@Override
	public boolean equals(final int position1, final int position2, final int[] filter) {
		final int[] point1 = read(position1);
		final int[] point2 = read(position2);
		for (final int coordinate : filter) {
			if (point1[coordinate] != point2[coordinate]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IntegerArrayDictionary clone() {
		// Math.max avoids a zero initial capacity for an empty dictionary.
		final IntegerArrayDictionary clone = new IntegerArrayDictionary(Math.max(1, size()));
		final int size = size();
		for (int i = 0; i < size; i++) {
			// Mapping in position order gives each key the same position in the clone. The clone
			// stores the same arrays, not copies.
			clone.map(read(i));
		}
		return clone;
	}

}
