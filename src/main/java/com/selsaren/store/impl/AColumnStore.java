/*
 * Stores table rows as an array of ChunkSet blocks, each covering 2^chunkOrder rows, and routes
 * every row/column access to one block by splitting the row index into a block number (row >>>
 * chunkOrder) and an offset inside it (row & chunkMask). ColumnView and its composite subclass
 * each expose one column of the store. ColumnView reads the store's chunks array, order and mask
 * on every call, while CompositeColumnView copies the order and mask when it is built. Reads call
 * ActiveCollector.needsFencing with true only for non-transient stores; writes skip that call.
 * Externalization writes, and reads back, the chunk order, the transient flag, the chunk count and
 * then each chunk, in that order.
 */
package com.selsaren.store.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ObjectArrayCursor;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkComposite;
import com.selsaren.chunk.IDecoratedArray;
import com.selsaren.chunk.IVectorArrayWriter;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.ChunkObject;
import com.selsaren.column.IColumn;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.serialization.SerializableFunction;
import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;
import com.selsaren.vector.impl.Vectors;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Abstract columnar store.
 *
 */
public abstract class AColumnStore extends AColumnChunkSet implements IWritableTable, Externalizable {

	/** <code>true</code> if the chunks of this store are transient */
	protected boolean isTransient;

	/**
	 * Constructor for Externalization.
	 */
	protected AColumnStore() {
		// Leaves chunkOrder, chunkMask, chunks and isTransient unset until readExternal fills them
		// in, so the store must not be read or written before that.
		super();
	}

	/**
	 * Constructs a new column store.
	 *
	 * @param maxBlockSize the size of the chunks of the store
	 * @param isTransient <code>true</code> if the chunks for that store are transient, and <code>false</code> otherwise
	 */
	protected AColumnStore(final int maxBlockSize, boolean isTransient) {
		super(maxBlockSize);
		// Kept so that every read can pass !isTransient to ActiveCollector.needsFencing and so
		// that views can report it through isTransient().
		this.isTransient = isTransient;
	}

	/**
	 * Each call returns a new view sharing this store; T is not checked against the stored values,
	 * so the view's read casts without checking.
	 */
	public <T> ColumnView<T> wrapColumn(int columnIndex, IAllocationSettings allocationSettings) {
		return new ColumnView<>(this, columnIndex, allocationSettings);
	}

	@Override
	public boolean isNull(final int row, final int column) {
		// The fencing call always comes before the chunk access, with true for non-transient
		// stores and false for transient ones.
		ActiveCollector.needsFencing(!this.isTransient);
		// With chunkOrder 10 the mask is 1023, so row 2050 goes to chunks[2] at offset 2; a block
		// number at or past chunks.length throws ArrayIndexOutOfBoundsException.
		return chunks[row >>> chunkOrder].isNull(row & chunkMask, column);
	}

	@Override
	public Object read(final int row, final int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return chunks[row >>> chunkOrder].read(row & chunkMask, column);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return chunks[row >>> chunkOrder].readBoolean(row & chunkMask, column);
	}

	@Override
	public int readInt(final int row, final int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return chunks[row >>> chunkOrder].readInt(row & chunkMask, column);
	}

	@Override
	public long readLong(final int row, final int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return chunks[row >>> chunkOrder].readLong(row & chunkMask, column);
	}

	@Override
	public double readDouble(final int row, final int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return chunks[row >>> chunkOrder].readDouble(row & chunkMask, column);
	}

	@Override
	public float readFloat(final int row, final int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return chunks[row >>> chunkOrder].readFloat(row & chunkMask, column);
	}

	@Override
	public void write(final int row, final int column, Object value) {
		// Writes go straight to the chunk set without the fencing call that reads make, and no
		// capacity is ensured, so the target chunk set must already exist.
		chunks[row >>> chunkOrder].write(row & chunkMask, column, value);
	}

	@Override
	public void writeBoolean(final int row, final int column, boolean value) {
		chunks[row >>> chunkOrder].writeBoolean(row & chunkMask, column, value);
	}

	@Override
	public void writeInt(final int row, final int column, int value) {
		chunks[row >>> chunkOrder].writeInt(row & chunkMask, column, value);
	}

	@Override
	public void writeLong(final int row, final int column, long value) {
		chunks[row >>> chunkOrder].writeLong(row & chunkMask, column, value);
	}

	@Override
	public void writeDouble(final int row, final int column, double value) {
		chunks[row >>> chunkOrder].writeDouble(row & chunkMask, column, value);
	}

	@Override
	public void writeFloat(final int row, final int column, float value) {
		chunks[row >>> chunkOrder].writeFloat(row & chunkMask, column, value);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// This field order must match readExternal exactly: chunk order, transient flag, chunk
		// count, then each chunk set's own data.
		out.writeInt(this.chunkOrder);
		out.writeBoolean(this.isTransient);
		// Local copy so the count and the loop both use the same array.
		ChunkSet[] chunks = this.chunks;
		// A null chunks array is written as a count of zero, so it reads back as an empty array
		// rather than null.
		int numChunks = chunks != null ? chunks.length : 0;
		out.writeInt(numChunks);
		for (int cs = 0; cs < numChunks; cs++) {
			chunks[cs].writeExternal(out);
		}
	}

	/**
	 * The header is the same as in writeExternal(ObjectOutput), so readExternal cannot tell the
	 * two forms apart; only each chunk set's data is limited to the selected columns.
	 */
	public void writeExternal(ObjectOutput out, int[] selectedColumns) throws IOException {
		out.writeInt(this.chunkOrder);
		out.writeBoolean(this.isTransient);
		ChunkSet[] chunks = this.chunks;
		int numChunks = chunks != null ? chunks.length : 0;
		out.writeInt(numChunks);
		for (int cs = 0; cs < numChunks; cs++) {
			chunks[cs].writeExternal(out, selectedColumns);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.chunkOrder = in.readInt();
		// The mask is rebuilt from the order instead of being stored: order 10 gives (1 << 10) - 1
		// = 1023.
		this.chunkMask = (1 << this.chunkOrder) - 1;
		this.isTransient = in.readBoolean();

		int numChunks = in.readInt();
		this.chunks = new ChunkSet[numChunks];
		for (int cs = 0; cs < numChunks; cs++) {
			// Each chunk set is created empty and then filled from the stream, consuming the
			// chunks in the order they were written.
			chunks[cs] = new ChunkSet();
			chunks[cs].readExternal(in);
		}
	}

	/**
	 * A view for a column in this store.
	 *
	 *
	 * @param <K> Type of the values of the column.
	 */
	public static class ColumnView<K> implements
			IColumn<K>,
			IDecoratedArray<Object, K>,
			IVectorArrayWriter,
			/* For Serializable */
			Serializable {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/** The store containing the column. */
		protected final AColumnStore store;

		/** The index of the column in the store. */
		protected final int index;

		/** Allocation settings for the column. */
		protected final IAllocationSettings allocationSettings;

		/**
		 * Constructor.
		 *
		 * @param store Store containing the column
		 * @param index Index of the column in the store
		 * @param allocationSettings Allocation settings for this column
		 */
		public ColumnView(final AColumnStore store,
				final int index,
				final IAllocationSettings allocationSettings) {
			this.store = store;
			this.index = index;
			this.allocationSettings = allocationSettings;
		}

		@Override
		public int ensureCapacity(final int capacity) {
			// Delegates to the store, so capacity is shared by the store and every view over it;
			// growing one view grows them all.
			return this.store.ensureCapacity(capacity);
		}

		@Override
		public int growCapacity(final int targetCapacity) {
			final int capacity = getCapacity();
			if (capacity < targetCapacity) {
				// Grows to at least double: capacity 100 with target 150 asks for max(150, 200) =
				// 200. A target at or below the current capacity returns that capacity without
				// touching the store.
				return ensureCapacity(Math.max(targetCapacity, capacity << 1));
			} else {
				return capacity;
			}
		}

		@Override
		public int getCapacity() {
			return this.store.capacity();
		}

		@Override
		public boolean isNull(final int row) {
			// Local copy of the final field; the chunks array, order and mask are still read from
			// the store on each call.
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!this.store.isTransient);
			// Because the store's current chunks array is used, a view stays usable after the
			// store replaces its chunks.
			return store.chunks[row >>> store.chunkOrder].isNull(row & store.chunkMask, this.index);
		}

		@SuppressWarnings("unchecked")
		@Override
		public K read(final int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!this.store.isTransient);
			return (K) store.chunks[row >>> store.chunkOrder].read(row & store.chunkMask, this.index);
		}

		@Override
		public boolean readBoolean(final int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!this.store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readBoolean(row & store.chunkMask, this.index);
		}

		@Override
		public int readInt(final int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!this.store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readInt(row & store.chunkMask, this.index);
		}

		@Override
		public long readLong(final int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!this.store.isTransient);
			// Reports the block number and column index when that chunk set is missing; it runs
			// only with assertions enabled.
			assert store.chunks[row >>> store.chunkOrder] != null: (row >>> store.chunkOrder) + " " + index;
			return store.chunks[row >>> store.chunkOrder].readLong(row & store.chunkMask, this.index);
		}

		@Override
		public double readDouble(final int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!this.store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readDouble(row & store.chunkMask, this.index);
		}

		@Override
		public float readFloat(final int row) {
			final AColumnStore store = this.store;
			ActiveCollector.needsFencing(!this.store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readFloat(row & store.chunkMask, this.index);
		}

		@Override
		public void write(final int row, final Object value) {
			final AColumnStore store = this.store;
			// Writes skip the fencing call that the view's reads make.
			store.chunks[row >>> store.chunkOrder].write(row & store.chunkMask, this.index, value);
		}

		@Override
		public void writeBoolean(final int row, final boolean value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeBoolean(row & store.chunkMask, this.index, value);
		}

		@Override
		public void writeInt(final int row, final int value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeInt(row & store.chunkMask, this.index, value);
		}

		@Override
		public void writeLong(final int row, final long value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeLong(row & store.chunkMask, this.index, value);
		}

		@Override
		public void writeDouble(final int row, final double value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeDouble(row & store.chunkMask, this.index, value);
		}

		@Override
		public void writeFloat(final int row, final float value) {
			final AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeFloat(row & store.chunkMask, this.index, value);
		}

		@Override
		public void addInt(int position, int addedValue) {
			AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			int addr = position & store.chunkMask;
			int column = this.index;
			// Goes to this column's own chunk from getChunks() and adds in place, instead of
			// reading and then writing through the chunk set.
			chunk.getChunks()[column].addInt(addr, addedValue);
		}

		@Override
		public void addLong(int position, long addedValue) {
			AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			int addr = position & store.chunkMask;
			int column = this.index;
			chunk.getChunks()[column].addLong(addr, addedValue);
		}

		@Override
		public void addDouble(int position, double addedValue) {
			AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			int addr = position & store.chunkMask;
			int column = this.index;
			chunk.getChunks()[column].addDouble(addr, addedValue);
		}

		@Override
		public void addFloat(int position, float addedValue) {
			AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			int addr = position & store.chunkMask;
			int column = this.index;
			chunk.getChunks()[column].addFloat(addr, addedValue);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getDecoratedValue(int position) {
			AColumnStore store = this.store;
			IDecoratedArray<?, ?> chunk = (IDecoratedArray<?, ?>)
					store.chunks[position >>> store.chunkOrder].getChunks()[this.index];
			// The column chunk must implement IDecoratedArray or the cast throws
			// ClassCastException; the raw cast lets any value type through.
			return ((IDecoratedArray)chunk).getDecoratedValue(position & store.chunkMask);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setDecoratedValue(int position, Object value) {
			AColumnStore store = this.store;
			IDecoratedArray<Object, ?> chunk = (IDecoratedArray<Object, ?>)
					store.chunks[position >>> store.chunkOrder].getChunks()[this.index];
			chunk.setDecoratedValue(position & store.chunkMask, value);
		}

		@Override
		public boolean isTransient() {
			return this.store.isTransient;
		}

		@Override
		public IAllocationSettings getAllocationSettings() {
			return this.allocationSettings;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();

			for (int i = 0; i < this.store.chunks.length; i++) {
				// One child statistic per chunk set, each taken from that set's chunk for this
				// column, so the column's figure spans every chunk set.
				builder.withChild(this.store.chunks[i].getColumn(this.index).getMemoryStatistic());
			}

			return builder
					.withName("Column")
					.withCreatorClasses(getClass())
					.withAttribute("indexWithinParent", this.index)
					.build();
		}

		@Override
		public IArrayCursor createArrayCursor() {
			// The cursor is built over this view rather than over a single chunk.
			return new ObjectArrayCursor(this);
		}

	}

	/**
	 * Returns a view of a composite on this chunk
	 *
	 * @param index The index of the field of the composite to view
	 * @param allocationSettings The allocation settings for this column
	 * @param evaluator The evaluator to apply to the column to obtain a value
	 * @param bufferTypes The types of the values of the composite chunk
	 * @return a view on the column with given index
	 */
	protected ColumnView<Object> wrapCompositeColumn(int index, IAllocationSettings allocationSettings, SerializableFunction<IArrayReader, ?> evaluator, int[] bufferTypes) {
		// Returns the composite subclass typed as a plain ColumnView, so callers needing
		// ICompositeColumn methods must cast.
		return new CompositeColumnView(this, index, allocationSettings, evaluator, bufferTypes);
	}

	/**
	 * A view for a composite column.
	 * <p>
	 * This class exposes a single column of a composite chunk-set. It returns the results after an evaluator has been applied to the underlying storage.
	 *
	 *
	 */
	public static class CompositeColumnView extends ColumnView<Object> implements ICompositeColumn {

		/** Serial version UID */
		private static final long serialVersionUID = 50903L;

		/**
		 * Evaluator to apply to the aggregation buffer.
		 */
		private final SerializableFunction<IArrayReader, ?> evaluator;
		/**
		 * Order of the chunks.
		 */
		private final int chunkOrder;
		/**
		 * Mask for the rows within each chunk.
		 */
		private final int chunkMask;

		/**
		 * The default values for this composite.
		 */
		private final IArrayReader defaultValues;

		/**
		 * Allocation settings for each of the underlying arrays.
		 */
		private final IAllocationSettings[] vectorSettings;

		public CompositeColumnView(final AColumnStore store, int index, IAllocationSettings settings, SerializableFunction<IArrayReader, ?> evaluator, int[] bufferTypes) {
			super(store, index, settings);
			this.evaluator = evaluator;
			// Order and mask are copied here, so rows are located with the values the store had
			// when this view was built.
			this.chunkOrder = store.chunkOrder;
			this.chunkMask = store.chunkMask;
			// Defaults are built once from the buffer types and handed to every cursor this view
			// creates.
			this.defaultValues = createDefaultValues(bufferTypes);
			this.vectorSettings = new IAllocationSettings[bufferTypes.length];
			for (int i = 0; i < bufferTypes.length; ++i) {
				int type = bufferTypes[i];
				// Only array-typed fields get allocation settings, taken from the vector defaults
				// for their content type; every other entry stays null.
				if (Types.isArray(type)) {
					this.vectorSettings[i] = Vectors.getDefaultAllocationSettings(Types.getContentType(type));
				}
			}
		}

		@Override
		public Object getDecoratedValue(int position) {
			// Decorated reads are not supported here; read applies the evaluator, and doRead
			// returns the raw buffer.
			throw new UnsupportedOperationException("This method should not be called for this type of Column");
		}

		@Override
		public void setDecoratedValue(int position, Object value) {
			// The value must be an IArrayReader, or the cast throws ClassCastException; it is
			// copied into the composite chunk, not stored as given.
			copy(position, (IArrayReader) value);
		}

		@Override
		public ICompositeColumnCursor createCursor() {
			// The cursor receives the transient flag, per-field vector settings, mask and
			// defaults, but not the chunk order.
			return new CompositeColumnCursor(this, this.store.isTransient, this.vectorSettings, this.chunkMask, this.defaultValues);
		}

		@Override
		public Object read(int row) {
			// Reads the raw buffer at the row and returns what the evaluator makes of it; the
			// assertion rejects an evaluator that returns the buffer itself.
			final IArrayReader reader = doRead(row);
			final Object r = this.evaluator.apply(reader);
			assert r != reader : "The final result of an UDAF cannot be the aggregation buffer";
			return r;
		}

		@Override
		public boolean readBoolean(int row) {
			// Typed reads unbox the evaluated result, so a null result throws NullPointerException
			// and a result of another boxed type throws ClassCastException.
			return (boolean) read(row);
		}

		@Override
		public int readInt(int row) {
			return (int) read(row);
		}

		@Override
		public long readLong(int row) {
			return (long) read(row);
		}

		@Override
		public double readDouble(int row) {
			return (double) read(row);
		}

		@Override
		public float readFloat(int row) {
			return (float) read(row);
		}

		@Override
		public boolean isNull(int row) {
			// Null means the evaluated result is null, so this also runs the evaluator.
			return read(row) == null;
		}

		@Override
		public IChunkComposite getChunk(int row) {
			// Returns the whole composite chunk holding the row, not a view on the row; callers
			// apply the mask themselves.
			return (IChunkComposite) this.store.chunks[row >> this.chunkOrder].getColumn(this.index);
		}

		/**
		 * Undecorated read. Returns a view on the chunk at the given position.
		 *
		 * @param position Position to read
		 * @return The value at that position
		 */
		protected IArrayReader doRead(int position) {
			// The chunk is found from the full row, and the row inside it is given by the masked
			// offset.
			return getChunk(position).read(position & this.chunkMask);
		}

		@Override
		public void copy(int row, IArrayReader value) {
			getChunk(row).copy(row & this.chunkMask, value);
		}
	}

	/**
	 * Creates an array reader with the default values for the given field types.
	 *
	 * @param bufferTypes the field types of the array
	 * @return an array reader of the given types with the default value for the corresponding type
	 */
	public static IArrayReader createDefaultValues(int[] bufferTypes) {
		int size = bufferTypes.length;
		// One slot per field, indexed like bufferTypes.
		IChunk<?> res = new ChunkObject<>(size);
		for (int i = 0; i < size; ++i) {
			// Only primitive, non-nullable fields get a non-null default; nullable or
			// non-primitive fields default to null.
			if (Types.isPrimitive(bufferTypes[i]) && !Types.isNullable(bufferTypes[i])) {
				// Switch on the physical type code
				switch (Types.getPhysicalType(bufferTypes[i])) {
				// Each listed physical type code writes its own zero value (false, 0, 0L, 0.0f or
				// 0.0), and codes 128 and 144 share TypeValues.GLOBAL_DEFAULT_OBJECT.
				case 0:
					res.write(i, false);
					break;
				case 48:
					res.write(i, 0);
					break;
				case 64:
					res.write(i, 0L);
					break;
				case 80:
					res.write(i, 0.0f);
					break;
				case 96:
					res.write(i, 0.0);
					break;
				case 128: // fall through
				case 144:
					res.write(i, TypeValues.GLOBAL_DEFAULT_OBJECT);
					break;
				// should never reach this point
				default:
					// Any other code for a primitive, non-nullable field throws, so a new physical
					// type needs its own case here.
					throw new IllegalStateException("Unexpected type received. The default values of this Composite Chunk cannot be determined.");
				}
			} else {
				res.write(i, null);
			}
		}
		// Returned as an IArrayReader, so defaults are read by field position.
		return res;
	}

}
