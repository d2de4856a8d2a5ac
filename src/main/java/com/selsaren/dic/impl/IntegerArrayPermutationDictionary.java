/*
 * Presents an underlying fixed-length dictionary with its coordinates reordered: coordinate i of
 * this view is coordinate mapping[i] of the base, while positions, size and storage are the base's
 * own. Reads, comparisons and filters are translated index by index through the mapping. map and
 * getPosition pass the mapping to the base together with the key. Size, clearing, destruction and
 * compression belong to the base, so they affect every view built on it; only the identifier is
 * this wrapper's own.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IPoint;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;

/**
 * Decorator of {@link AFixedLengthIntegerArrayDictionary} that allows reordering.
 *
 */
public class IntegerArrayPermutationDictionary implements IWritableIntegerArrayDictionary {

	private static final long serialVersionUID = 3349879165850604462L;

	/** The underlying dictionary. */
	protected final AFixedLengthIntegerArrayDictionary underlying;

	/** The array defining the dictionary to its underlying dictionary mapping. */
	protected final int[] mapping;

	/** The dictionary identifier. */
	protected final long dictionaryId;


	/**
	 * Keeps both references as given, so later changes to the mapping array change this view.
	 */
	public IntegerArrayPermutationDictionary(final AFixedLengthIntegerArrayDictionary underlying, final int[] mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
		this.dictionaryId = ID_GENERATOR.getAsLong();
	}

	/**
	 * Create a {@link IntegerArrayPermutationDictionary} starting from an
	 * existing {@link IntegerArrayPermutationDictionary}.
	 *
	 * @param underlying
	 * @param mapping
	 */
	public IntegerArrayPermutationDictionary(final IntegerArrayPermutationDictionary underlying, final int[] mapping) {
		// Composes the two mappings so the new view wraps the base dictionary directly, never
		// another wrapper.
		this(underlying.getUnderlying(),
				mergeMappings(mapping, underlying.getMapping()));
		// Checked after the delegation, since this(...) must come first; by then mergeMappings has
		// already used the top mapping's length.
		assert mapping.length == underlying.getMapping().length;
	}

	/**
	 * Gives the base index for each top index: newMapping[i] = lowMapping[topMapping[i]]. E.g. top
	 * {1, 0} over low {2, 0, 1} gives {0, 2}. The result has the top mapping's length, so the same
	 * method also turns a filter of view indices into base indices.
	 */
	protected static int[] mergeMappings(final int[] topMapping, final int[] lowMapping) {
		final int[] newMapping = new int[topMapping.length];
		for (int i = 0; i < newMapping.length; i++) {
			newMapping[i] = lowMapping[topMapping[i]];
		}
		return newMapping;
	}

	@Override
	public boolean supportConcurrentReads() {
		return this.underlying.supportConcurrentReads();
	}

	@Override
	public boolean supportConcurrentWrites() {
		return this.underlying.supportConcurrentWrites();
	}

	public AFixedLengthIntegerArrayDictionary getUnderlying() {
		return this.underlying;
	}

	protected int[] getMapping() {
		return this.mapping;
	}

	@Override
	public int[] read(final int position) {
		return this.underlying.readKey(position, this.mapping);
	}

	@Override
	public int size() {
		// Positions are shared with the base, so its size is this view's size.
		return this.underlying.size();
	}

	@Override
	@JmxAttribute(desc = "The order of the dictionary.")
	public int getOrder() {
		return this.underlying.getOrder();
	}

	@Override
	@JmxAttribute(desc = "The unique identifier of the dictionary.")
	public long getDictionaryId() {
		// A fresh identifier for each wrapper, distinct from the base's.
		return this.dictionaryId;
	}

	@Override
	public boolean isNullable() {
		return this.underlying.isNullable();
	}

	@Override
	public int getPosition(final int[] key) {
		return this.underlying.getPosition(key, this.mapping);
	}

	@Override
	public int map(final int[] key) {
		return this.underlying.map(key, this.mapping);
	}

	@Override
	public long mapAndHash(int[] key) {
		// The key is put back in the base dictionary's coordinate order, as map and getPosition do.
		return this.underlying.mapAndHash(this.underlying.unpermute(key, this.mapping));
	}
	
	@Override
	public long mapWithFlags(int[] key) {
		// As with mapAndHash, the key is put back in the base dictionary's coordinate order.
		return this.underlying.mapWithFlags(this.underlying.unpermute(key, this.mapping));
	}

	@Override
	public void clear() {
		// Clears the base itself, which empties every view built on it.
		this.underlying.clear();
	}

	@Override
	public int readHashCode(final int position) {
		return this.underlying.readHashCode(position);
	}

	@Override
	public void destroy() {
		this.underlying.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return this.underlying.compress(destroyOnly);
	}
	
	@Override
	public int[] readCoordinates(int pointPosition) {
		return this.read(pointPosition);
	}

	@Override
	public IPoint readPoint(int pointPosition) {
		return new Point(this.readCoordinates(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		return this.underlying.readLength(pointPosition);
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		// Translates the view's coordinate index into the base's.
		return this.underlying.readCoordinate(pointPosition, this.mapping[coordinateIndex]);
	}
	
	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		// The mapping serves as the filter, so coordinates[i] receives base coordinate mapping[i].
		this.underlying.transferCoordinates(pointPosition, this.mapping, coordinates);
	}
	
	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		// The filter holds view indices and is translated first; e.g. mapping {2, 0, 1} and filter
		// {1} read base coordinate 0.
		this.underlying.transferCoordinates(pointPosition, mergeMappings(filter, this.mapping), coordinates);
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		// Compares coordinates[i] with base coordinate mapping[i], so the array must be in this
		// view's coordinate order.
		return this.underlying.equals(position, this.mapping, coordinates);
	}
	
	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		// The same translation as mergeMappings, written out in place.
		final int[] translatedFilter = new int[filter.length];
		for (int i=0; i<filter.length; i++) {
			translatedFilter[i] = this.mapping[filter[i]];
		}
		return this.underlying.equals(position, translatedFilter, coordinates);
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		return this.underlying.equals(position1, position2, this.mapping[coordinate]);
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		return this.underlying.equals(position1, position2, mergeMappings(filter, this.mapping));
	}

	@Override
	public IntegerArrayPermutationDictionary clone() {
		throw new UnsupportedOperationException("Cannot clone a dictionary wrapper.");
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Reports the mapping array as this wrapper's own memory and the base's statistics as a
		// child named Underlying.
		return AbstractDictionary.createDefaultMemoryStatistics(this)
				.withMemoryFootPrint(0, AMemoryStatistic.arrayHeapFootPrint(int.class, this.mapping.length))
				.withChild(this.underlying.getMemoryStatistic().setName("Underlying"))
				.build();
	}

	@Override
	public int mapDouble(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapFloat(float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapInt(int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapLong(long key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws UnsupportedOperationException Not a single point dictionary.
	 */
	@Override
	public double readDouble(int position) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws UnsupportedOperationException Not a single point dictionary.
	 */
	@Override
	public float readFloat(int position) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws UnsupportedOperationException Not a single point dictionary.
	 */
	@Override
	public int readInt(int position) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws UnsupportedOperationException Not a single point dictionary.
	 */
	@Override
	public long readLong(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getDoublePosition(double value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFloatPosition(float value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getIntPosition(int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLongPosition(long value) {
		throw new UnsupportedOperationException();
	}

}
