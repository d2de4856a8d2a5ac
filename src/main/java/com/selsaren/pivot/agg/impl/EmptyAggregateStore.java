/*
 * Stands for an aggregate store with no columns and no rows through one shared INSTANCE. Metadata
 * queries return empty collections, 0 or -1. Column access, binding, capacity changes, reads and
 * writes throw IxdaRoRuntimeException. spawn, filterByName and clone return the shared instance.
 * combineWith drops empty inputs and hands any remaining ones to a new AggregateStore. Java
 * serialization writes a Serializer in its place, which resolves back to INSTANCE, so
 * deserializing never creates a second empty store.
 */
package com.selsaren.pivot.agg.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregation;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.IColumn;
import com.selsaren.column.IColumnarTable;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;

import gnu.trove.list.array.TIntArrayList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Empty instance aggregate store with no column.
 *
 */
@InternalApi(since = "6.0.5")
public class EmptyAggregateStore implements IAggregateStore {

	/** The only empty aggregate store instance */
	public static final EmptyAggregateStore INSTANCE = new EmptyAggregateStore();

	/** Constructor. */
	protected EmptyAggregateStore() {
		// explicitly define an empty constructor to document the visibility level
	}

	/**
	 * Always reported as transient, whatever flag the caller would have passed to spawn.
	 */
	@Override
	public boolean isTransient() {
		return true;
	}

	@Override
	public IColumn<?> getColumn(final int columnIndex) {
		throw new IxdaRoRuntimeException("Empty aggregate store has no columns. Requesting " + columnIndex);
	}

	@Override
	public int getColumnIndex(final String columnName) {
		return -1;
	}

	@Override
	public List<String> getColumnNames() {
		return Collections.emptyList();
	}

	@Override
	public String getColumnName(final int columnIdx) {
		throw new IxdaRoRuntimeException("Empty aggregate store has no columns. Requesting " + columnIdx);
	}

	@Override
	public int getColumnDataType(final int columnIdx) {
		throw new IxdaRoRuntimeException("Empty aggregate store has no columns. Requesting type of " + columnIdx);
	}

	@Override
	public int getColumnCount() {
		return 0;
	}

	@Override
	public String[] getColumnInputFieldNames(final int columnIdx) {
		throw new IxdaRoRuntimeException("Empty aggregate store has no columns. Requesting field name of " + columnIdx);
	}

	/**
	 * Delegates to getColumnIndex, so every measure id gives -1.
	 */
	@Override
	public int getMeasureColumnIndex(final String measureId) {
		return getColumnIndex(measureId);
	}

	@Override
	public Map<String, IGenericAggregation> getColumnNamesAndAggregations() {
		return Collections.emptyMap();
	}

	@Override
	public int getCountColumnIndex() {
		return -1;
	}

	/**
	 * Returns 0 for any row number, with no bounds check, although reads of the same row throw.
	 */
	@Override
	public long count(final int row) {
		return 0;
	}

	@Override
	public int getChunkSize() {
		return 0;
	}

	@Override
	public int capacity() {
		return 0;
	}

	/**
	 * Throws for every requested capacity, 0 included.
	 */
	@Override
	public int ensureCapacity(final int capacity) {
		throw new IxdaRoRuntimeException("Empty aggregate store has no rows. Capacity cannot be set");
	}

	@Override
	public Set<String> getAvailableMeasures() {
		return Collections.emptySet();
	}

	/**
	 * Both flags are ignored, so every spawned store is the shared instance.
	 */
	@Override
	public IAggregateStore spawn(final boolean isTransient) {
		return INSTANCE;
	}

	@Override
	public IAggregateStore spawn(final int chunkSize, final boolean isTransient) {
		return INSTANCE;
	}

	@Override
	public IAggregateStore filterByName(final Collection<String> selectedColumns) {
		return this;
	}

	@Override
	public IAggregationBinding bindSource(final IArrayReader source, final int column) {
		throw new IxdaRoRuntimeException("An empty aggregate has no column. It cannot be bound to a source " + source);
	}

	@Override
	public IAggregateStoreBinding bindSource(final IColumnarTable source) {
		throw new IxdaRoRuntimeException("An empty aggregate has no column. It cannot be bound to a source " + source);
	}

	@Override
	public IAggregationBinding bindAggregates(final IArrayReader aggregateSource, final int column) {
		throw new IxdaRoRuntimeException("An empty aggregate has no column. It cannot be bound to aggregates " + aggregateSource);
	}

	@Override
	public IAggregateStoreBinding bindAggregates(final IColumnarTable aggregateStore) throws IllegalArgumentException {
		throw new IxdaRoRuntimeException("An empty aggregate has no column. It cannot be bound to the aggregates " + aggregateStore);
	}

	/**
	 * The one-argument partialBindAggregates inherited from the interface also ends here and
	 * throws.
	 */
	@Override
	public IAggregateStoreBinding partialBindAggregates(final IAggregateStore aggregateStore,
			final boolean bindCount) {
		throw new IxdaRoRuntimeException("An empty aggregate has no column. It cannot be partially bound to the aggregates " + aggregateStore);
	}

	@Override
	public IAggregateStore combineWith(
			final IAggregateStore[] otherStores,
			final int[][] otherToThisPointIndexes,
			final List<String> combinedMeasureNames,
			final int combinedColumnsSize,
			final boolean aggregateDuplicateAggregates) {
		// Checked only when assertions are enabled.
		assert !combinedMeasureNames.isEmpty();
		// Keeps the positions of the non-empty stores; with [Empty, S1, Empty, S2] the list is [1,
		// 3].
		final TIntArrayList others = new TIntArrayList();
		for (int i = 0; i < otherStores.length; i++) {
			final IAggregateStore other = otherStores[i];
			if (!(other instanceof EmptyAggregateStore)) {
				others.add(i);
			}
		}
		// Also reached when otherStores has length 0, so the result stays the empty instance.
		if (others.isEmpty()) {

			return INSTANCE;

		} else {

			final IAggregateStore[] newOthers = new IAggregateStore[others.size()];
			final int[][] newOtherIndexes = new int[others.size()][];
			// Copies the stores and their row mappings in the same order, so newOthers[i] and
			// newOtherIndexes[i] still belong together; the example gives [S1, S2] and the
			// mappings at positions 1 and 3.
			for (int i = 0; i < others.size(); i++) {

				newOthers[i] = otherStores[others.getQuick(i)];
				newOtherIndexes[i] = otherToThisPointIndexes[others.getQuick(i)];
			}
			// A fresh AggregateStore with no columns takes this store's place, so combining it
			// with the remaining stores produces a new store holding their columns.
			final AggregateStore emptyBase = new AggregateStore(List.of(), true);
			return emptyBase.combineWith(newOthers, newOtherIndexes, combinedMeasureNames, combinedColumnsSize, aggregateDuplicateAggregates);
		}
	}

	/**
	 * Returns true for any measure name, since there are no values to clear.
	 */
	@Override
	public boolean clearMeasure(final String measure) {
		return true;
	}

	/**
	 * Primitive values are boxed into the Object parameter, so one method serves every typed write
	 * and the message can show the value's simple class name, or <null>.
	 */
	protected void throwOnWrite(final int row, final int column, final Object value) {
		// only object is used, as it is the base of all.
		throw new IxdaRoRuntimeException(
				String.format(
						"Cannot write values in an empty aggregate store. Attempting to write %s (%s) at row [%d] col [%d]",
						value, (value != null ? value.getClass().getSimpleName() : "<null>"), row, column));
	}

	@Override
	public void write(final int row, final int column, final Object value) {
		throwOnWrite(row, column, value);
	}

	@Override
	public void writeBoolean(final int row, final int column, final boolean value) {
		throwOnWrite(row, column, value);
	}

	@Override
	public void writeInt(final int row, final int column, final int value) {
		throwOnWrite(row, column, value);
	}

	@Override
	public void writeLong(final int row, final int column, final long value) {
		throwOnWrite(row, column, value);
	}

	@Override
	public void writeDouble(final int row, final int column, final double value) {
		throwOnWrite(row, column, value);
	}

	@Override
	public void writeFloat(final int row, final int column, final float value) {
		throwOnWrite(row, column, value);
	}

	/**
	 * The generic return type lets every typed read return this call directly; it always throws,
	 * so no value is produced or unboxed.
	 */
	protected <T> T throwOnRead(final int row, final int column) {
		throw new IxdaRoRuntimeException(
				String.format(
						"Cannot write values in an empty aggregate store. "
								+ "Attempting to read row [%d] col [%d]",
						row, column));
	}

	@Override
	public boolean isNull(final int row, final int column) {
		return throwOnRead(row, column);
	}

	@Override
	public Object read(final int row, final int column) {
		return throwOnRead(row, column);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return throwOnRead(row, column);
	}

	@Override
	public int readInt(final int row, final int column) {
		return throwOnRead(row, column);
	}

	@Override
	public long readLong(final int row, final int column) {
		return throwOnRead(row, column);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return throwOnRead(row, column);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return throwOnRead(row, column);
	}

	/**
	 * Does not call super.clone, so every clone is the shared instance.
	 */
	@SuppressWarnings("CloneDoesntCallSuperClone")
	@Override
	public EmptyAggregateStore clone() {
		return INSTANCE;
	}

	/**
	 * Serialization writes a Serializer instead of this store, so no state of this class is
	 * written.
	 */
	Object writeReplace() throws ObjectStreamException {
		return Serializer.INSTANCE;
	}

	/**
	 * Externalizable needs the public no-argument constructor below to rebuild the object while
	 * reading.
	 */
	protected static class Serializer implements Externalizable {
		protected static final Serializer INSTANCE = new Serializer();

		/**
		 * Constructor.
		 */
		public Serializer() {
			// explicitly define an empty constructor to document the visibility level
		}

		/**
		 * Has no state to write, so the serialized form holds only the class.
		 */
		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			// nothing to write
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			// nothing to read
		}

		/**
		 * Replaces the read Serializer with the shared store, so equality by reference to INSTANCE
		 * survives a round trip.
		 */
		Object readResolve() throws ObjectStreamException {
			return EmptyAggregateStore.INSTANCE;
		}

	}

}
