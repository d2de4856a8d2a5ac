package com.selsaren.dic;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.monitoring.memory.IMemoryMonitored;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * A dictionary gives each of its keys a dense position, from 0 to its size minus one, and reads a key back from its
 * position.
 *
 * @param <K> the type of the keys
 */
public interface IDictionary<K> extends Serializable, IMemoryMonitored {

	/** Generates the unique identifiers of the dictionaries. */
	LongSupplier ID_GENERATOR = new AtomicLong()::incrementAndGet;

	/**
	 * @param position a position
	 * @return the key at that position
	 */
	K read(int position);

	/**
	 * @param position a position
	 * @return the key at that position, as an int
	 */
	int readInt(int position);

	/**
	 * @param position a position
	 * @return the key at that position, as a long
	 */
	long readLong(int position);

	/**
	 * @param position a position
	 * @return the key at that position, as a float
	 */
	float readFloat(int position);

	/**
	 * @param position a position
	 * @return the key at that position, as a double
	 */
	double readDouble(int position);

	/**
	 * Writes the key at the given position into a cell.
	 *
	 * @param position a position
	 * @param cell the cell to write into
	 */
	default void copyInto(final int position, final IWritableCell cell) {
		// Goes through read, so the key is read as an object even when the dictionary holds
		// primitives.
		cell.write(read(position));
	}

	/**
	 * @return the number of keys
	 */
	int size();

	/**
	 * @return the base 2 logarithm of the capacity of the dictionary
	 */
	int getOrder();

	/**
	 * @return the unique identifier of this dictionary
	 */
	long getDictionaryId();

	/**
	 * @return true if this dictionary can hold the null key
	 */
	boolean isNullable();

	/**
	 * @param key a key
	 * @return the position of the key, -1 if it is not in the dictionary
	 */
	int getPosition(K key);

	/**
	 * @param key an int key
	 * @return the position of the key, -1 if it is not in the dictionary
	 */
	int getIntPosition(int key);

	/**
	 * @param key a long key
	 * @return the position of the key, -1 if it is not in the dictionary
	 */
	int getLongPosition(long key);

	/**
	 * @param key a float key
	 * @return the position of the key, -1 if it is not in the dictionary
	 */
	int getFloatPosition(float key);

	/**
	 * @param key a double key
	 * @return the position of the key, -1 if it is not in the dictionary
	 */
	int getDoublePosition(double key);

	/**
	 * @return the type of this dictionary
	 */
	@JmxAttribute(desc = "The type of the dictionary.")
	default String getType() {
		return getClass().getSimpleName();
	}

	/**
	 * @return the number of keys
	 */
	@JmxAttribute(desc = "The number of keys.")
	default int getSize() {
		// Mirrors size() for the JMX attribute.
		return size();
	}

	/**
	 * @return the first keys of the dictionary, with their positions
	 */
	@JmxAttribute(desc = "The first keys of the dictionary.")
	default List<String> getFirstElements() {
		// At most 100 keys are listed: a dictionary of 3 keys gives 3 lines, one of 500 keys gives
		// 100.
		final int count = Math.min(100, size());
		final List<String> elements = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Positions are padded to three digits, which covers 0 to 99: position 7 gives "007: "
			// then the key, with "null" for a null key.
			elements.add(String.format("%03d: %s", i, read(i)));
		}
		return elements;
	}

}
