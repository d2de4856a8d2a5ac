package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;

/**
 * The "MIN" aggregation function: keeps the minimum of the contributed numbers.
 * <p>
 * Numerical scalars keep their own type, nullability included; objects are read as nullable doubles. Null
 * contributions are skipped. A minimum cannot be undone without the contributions, so removals need the
 * {@link MinHistoryFunction}, given by {@link #withRemovalSupport()}.
 */
public class MinFunction extends AAggregationFunction {

	/** Serial version UID. */
	private static final long serialVersionUID = 60000L;

	/** Plugin key. */
	public static final String PLUGIN_KEY = MIN_FUNCTION_PLUGIN_KEY;

	/** Constructor. */
	public MinFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// Dictionary-encoded sources are refused before the content type is looked at.
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		switch (ExtendedContentType.fromType(sourceType)) {
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
				// The result is one of the inputs, so it keeps the source type.
				return sourceType;
			case OBJECT:
				// Object sources are bound as doubles by the default branch of bindSource. The
				// result is nullable because a cell may receive only nulls.
				return Types.TYPE_DOUBLE_NULLABLE;
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		return new MinAggregation(sourceIdentifier, this, sourceType, getAggregatedType(sourceType));
	}

	@Override
	public IAggregationFunction withRemovalSupport() {
		// Once the current minimum is removed, the next one cannot be found without the
		// contributions, which the history function keeps.
		return new MinHistoryFunction();
	}

	/** Min of the values of one field, stored in a chunk of the aggregated type. */
	protected static class MinAggregation extends AAggregation<MinFunction> {

		public MinAggregation(final String id, final MinFunction aggFun, final int sourceType, final int aggregatedType) {
			super(id, aggFun, sourceType, aggregatedType);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			// MaxFunction's factory is used because the chunk only depends on the aggregated type.
			// Non-scalar types get object chunks.
			return MaxFunction.scalarChunkFactory(getAggregatedDataType(), isTransient, allocationSettings);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			// The default branch covers DOUBLE and also OBJECT sources, whose aggregated type is a
			// nullable double.
			switch (ExtendedContentType.fromType(getAggregatedDataType())) {
				case INTEGER:
					return new MinBindingInt(source, destination);
				case LONG:
					return new MinBindingLong(source, destination);
				case FLOAT:
					return new MinBindingFloat(source, destination);
				default:
					return new MinBindingDouble(source, destination);
			}
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// The minimum of partial minimums is the minimum of all the values.
			return bindSource(source, destination);
		}
	}

	/** Keeps the minimum of int values; null sources are copied as null and otherwise skipped. */
	public static class MinBindingInt extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		/** Destination array, read */
		protected final IArrayReader outputReader;

		protected MinBindingInt(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
			// The destination is read back to compare with the current minimum. It must also be an
			// IArrayReader, or this cast throws ClassCastException.
			this.outputReader = (IArrayReader) output;
		}

		@Override
		public void copy(final int from, final int to) {
			// A null first contribution gives a null cell, which the next non-null value replaces.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeInt(to, this.input.readInt(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			// A null contribution leaves the aggregate as it is.
			if (!this.input.isNull(from)) {
				final int value = this.input.readInt(from);
				// An aggregate that only received nulls takes the first value.
				if (this.outputReader.isNull(to) || value < this.outputReader.readInt(to)) {
					this.output.writeInt(to, value);
				}
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Every removal throws, even the removal of a value above the minimum.
			throw new UnsupportedOperationException("A " + PLUGIN_KEY + " aggregate cannot remove a value, use " + MinHistoryFunction.PLUGIN_KEY);
		}
	}

	/** Keeps the minimum of long values; null sources are copied as null and otherwise skipped. */
	public static class MinBindingLong extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		/** Destination array, read */
		protected final IArrayReader outputReader;

		protected MinBindingLong(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
			// The destination is read back to compare values, so it must also be an IArrayReader.
			this.outputReader = (IArrayReader) output;
		}

		@Override
		public void copy(final int from, final int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeLong(to, this.input.readLong(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (!this.input.isNull(from)) {
				final long value = this.input.readLong(from);
				// An aggregate that only received nulls takes the first value.
				if (this.outputReader.isNull(to) || value < this.outputReader.readLong(to)) {
					this.output.writeLong(to, value);
				}
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			throw new UnsupportedOperationException("A " + PLUGIN_KEY + " aggregate cannot remove a value, use " + MinHistoryFunction.PLUGIN_KEY);
		}
	}

	/** Keeps the minimum of float values; null sources are copied as null and otherwise skipped. */
	public static class MinBindingFloat extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		/** Destination array, read */
		protected final IArrayReader outputReader;

		protected MinBindingFloat(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
			// The destination is read back to compare values, so it must also be an IArrayReader.
			this.outputReader = (IArrayReader) output;
		}

		@Override
		public void copy(final int from, final int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeFloat(to, this.input.readFloat(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (!this.input.isNull(from)) {
				// A NaN value fails the comparison, so it is only kept when the cell is null. Once
				// the cell holds NaN, no later value replaces it.
				final float value = this.input.readFloat(from);
				// An aggregate that only received nulls takes the first value.
				if (this.outputReader.isNull(to) || value < this.outputReader.readFloat(to)) {
					this.output.writeFloat(to, value);
				}
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			throw new UnsupportedOperationException("A " + PLUGIN_KEY + " aggregate cannot remove a value, use " + MinHistoryFunction.PLUGIN_KEY);
		}
	}

	/** Keeps the minimum of double values; null sources are copied as null and otherwise skipped. */
	public static class MinBindingDouble extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		/** Destination array, read */
		protected final IArrayReader outputReader;

		protected MinBindingDouble(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
			this.outputReader = (IArrayReader) output;
		}

		@Override
		public void copy(final int from, final int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeDouble(to, this.input.readDouble(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (!this.input.isNull(from)) {
				// A NaN value fails the comparison, so it is only kept when the cell is null. Once
				// the cell holds NaN, no later value replaces it.
				final double value = this.input.readDouble(from);
				// An aggregate that only received nulls takes the first value.
				if (this.outputReader.isNull(to) || value < this.outputReader.readDouble(to)) {
					this.output.writeDouble(to, value);
				}
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Every removal throws. The history function must be used when contributions can be
			// removed.
			throw new UnsupportedOperationException("A " + PLUGIN_KEY + " aggregate cannot remove a value, use " + MinHistoryFunction.PLUGIN_KEY);
		}
	}
}
