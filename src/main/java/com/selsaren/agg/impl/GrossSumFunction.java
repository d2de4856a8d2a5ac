/*
 * Computes a gross sum, the sum of absolute values, over a measure. getAggregatedType derives the
 * result type from the source type, and createAggregation dispatches on that result type to one of
 * the nested aggregation classes. Each of those supplies a chunk factory for storage and bindings
 * that move values from a reader to a writer. The scalar bindings write or add Math.abs of the
 * input and subtract it on disaggregate, so removing a contribution reverses adding it. The vector
 * binding gets the same effect through AbsVector and sign-split plus and minus.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.impl.AbsVector;

/**
 * Gross sum aggregation function implementation.
 * <p>
 * Sums aggregated values (with Math.abs on input aggregated values).
 */
public class GrossSumFunction extends AAggregationFunction {

	/** Serial version UID. */
	private static final long serialVersionUID = 60000L;

	/** Plugin key. */
	public static final String PLUGIN_KEY = "GROSS_SUM";

	/** Constructor. */
	public GrossSumFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(int sourceType) {
		// Dictionary-encoded sources are rejected before the content type is inspected, so no
		// dictionary type reaches the switch.
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		} else {
			// Numeric scalars and numeric arrays keep their own type, nullability included, so a
			// nullable long source yields a nullable long aggregate.
			switch (ExtendedContentType.fromType(sourceType)) {
				case INTEGER_ARRAY:
				case LONG_ARRAY:
				case FLOAT_ARRAY:
				case DOUBLE_ARRAY:
				case INTEGER:
				case LONG:
				case FLOAT:
				case DOUBLE:
					return sourceType;

				// Generic object sources are summed as nullable doubles; any other content type
				// falls to the default case and is rejected.
				case OBJECT:
					return Types.TYPE_DOUBLE_NULLABLE;

				default:
					throw unsupportedSourceType(sourceType);
			}
		}
	}

	@Override
	public IAggregation createAggregation(String sourceIdentifier, int sourceType) {
		// Dispatch is on the aggregated type, not the source type, so an OBJECT source lands in
		// the DOUBLE case and, its aggregated type being nullable, gets
		// GrossSumAggregationDoubleNullable.
		final int aggregatedType = getAggregatedType(sourceType);

		switch (ExtendedContentType.fromType(aggregatedType)) {
			case INTEGER_ARRAY:
			case LONG_ARRAY:
			case FLOAT_ARRAY:
			case DOUBLE_ARRAY:
				// All four array types share one vector aggregation, which receives the aggregated
				// type and hands it to its chunk factory.
				return new GrossSumAggregationVector(sourceIdentifier, this, sourceType, aggregatedType);

			case INTEGER:
				// Nullable types get the nullable aggregation, whose bindings check each row for
				// null; the non-nullable one reads every row as a number.
				if (Types.isNullable(aggregatedType)) {
					return new GrossSumAggregationIntNullable(sourceIdentifier, this, sourceType);
				} else {
					return new GrossSumAggregationInt(sourceIdentifier, this, sourceType);
				}

			case LONG:
				if (Types.isNullable(aggregatedType)) {
					return new GrossSumAggregationLongNullable(sourceIdentifier, this, sourceType);
				} else {
					return new GrossSumAggregationLong(sourceIdentifier, this, sourceType);
				}

			case FLOAT:
				if (Types.isNullable(aggregatedType)) {
					return new GrossSumAggregationFloatNullable(sourceIdentifier, this, sourceType);
				} else {
					return new GrossSumAggregationFloat(sourceIdentifier, this, sourceType);
				}

			case DOUBLE:
				if (Types.isNullable(aggregatedType)) {
					return new GrossSumAggregationDoubleNullable(sourceIdentifier, this, sourceType);
				} else {
					return new GrossSumAggregationDouble(sourceIdentifier, this, sourceType);
				}

			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	/** Gross Sum Long Aggregate */
	protected static class GrossSumAggregationLong extends AAggregation<GrossSumFunction> {

		/**
		 * Constructor
		 *
		 * @param id the name of the field to aggregate
		 * @param aggFun the aggregation function
		 */
		public GrossSumAggregationLong(String id, GrossSumFunction aggFun, int sourceType) {
			// The stored type is fixed to non-nullable long whatever the source type, which is
			// passed through unchanged.
			super(id, aggFun, sourceType, Types.TYPE_LONG);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			// The final false requests a chunk without null support, matching the TYPE_LONG given
			// to the superclass.
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			// Source rows and already-aggregated rows share this binding; Math.abs applied again
			// to an aggregate built only from absolute values leaves it unchanged.
			return new GrossSumBindingLong(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingLong(source, destination);
		}

	}

	/** Gross Sum Int Aggregate */
	protected static class GrossSumAggregationInt extends AAggregation<GrossSumFunction> {

		/**
		 * Constructor
		 *
		 * @param id the name of the field to aggregate
		 * @param aggFun the aggregation function
		 */
		public GrossSumAggregationInt(String id, GrossSumFunction aggFun, int sourceType) {
			// Same pattern as the long variant, on int storage with no null support.
			super(id, aggFun, sourceType, Types.TYPE_INT);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.intChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingInt(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingInt(source, destination);
		}

	}

	/** Gross Sum Long Nullable Aggregate */
	protected static class GrossSumAggregationLongNullable extends AAggregation<GrossSumFunction> {

		/**
		 * Constructor
		 *
		 * @param id the name of the field to aggregate
		 * @param aggFun the aggregation function
		 */
		public GrossSumAggregationLongNullable(String id, GrossSumFunction aggFun, int sourceType) {
			// The nullable long variant stores TYPE_LONG_NULLABLE and asks its chunk factory for
			// null support, so a cell can stay null when only nulls were copied into it.
			super(id, aggFun, sourceType, Types.TYPE_LONG_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			// True here is what lets the binding's write of null on copy be stored.
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingLongNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingLongNullable(source, destination);
		}

	}

	/** Gross Sum Int Nullable Aggregate */
	protected static class GrossSumAggregationIntNullable extends AAggregation<GrossSumFunction> {

		/**
		 * Constructor
		 *
		 * @param id the name of the field to aggregate
		 * @param aggFun the aggregation function
		 */
		public GrossSumAggregationIntNullable(String id, GrossSumFunction aggFun, int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_INT_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.intChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingIntNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingIntNullable(source, destination);
		}

	}

	/** Gross Sum Double Aggregate */
	protected static class GrossSumAggregationDouble extends AAggregation<GrossSumFunction> {

		/**
		 * Constructor
		 *
		 * @param id the name of the field to aggregate
		 * @param aggFun the aggregation function
		 */
		public GrossSumAggregationDouble(String id, GrossSumFunction aggFun, int sourceType) {
			// Double and float variants follow the same layout as the long and int ones, with
			// matching factory and binding types.
			super(id, aggFun, sourceType, Types.TYPE_DOUBLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingDouble(source, destination);
		}

	}

	/** Gross Sum Float Aggregate */
	protected static class GrossSumAggregationFloat extends AAggregation<GrossSumFunction> {

		/**
		 * Constructor
		 *
		 * @param id the name of the field to aggregate
		 * @param aggFun the aggregation function
		 */
		public GrossSumAggregationFloat(String id, GrossSumFunction aggFun, int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_FLOAT);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingFloat(source, destination);
		}

	}

	/** Gross Sum Double Nullable Aggregate */
	protected static class GrossSumAggregationDoubleNullable extends AAggregation<GrossSumFunction> {

		/**
		 * Constructor
		 *
		 * @param id the name of the field to aggregate
		 * @param aggFun the aggregation function
		 */
		public GrossSumAggregationDoubleNullable(String id, GrossSumFunction aggFun, int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_DOUBLE_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingDoubleNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingDoubleNullable(source, destination);
		}

	}

	/** Gross Sum Float Nullable Aggregate */
	protected static class GrossSumAggregationFloatNullable extends AAggregation<GrossSumFunction> {

		/**
		 * Constructor
		 *
		 * @param id the name of the field to aggregate
		 * @param aggFun the aggregation function
		 */
		public GrossSumAggregationFloatNullable(String id, GrossSumFunction aggFun, int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_FLOAT_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingFloatNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new GrossSumBindingFloatNullable(source, destination);
		}

	}

	/** Gross Sum Vector Aggregate */
	protected static class GrossSumAggregationVector extends AAggregation<GrossSumFunction> {

		/**
		 * Constructor
		 *
		 * @param id the name of the field to aggregate
		 * @param aggFun the aggregation function
		 */
		public GrossSumAggregationVector(String id, GrossSumFunction aggFun, int sourceType, int aggregatedType) {
			// Unlike the scalar variants, the aggregated type comes in as a parameter so one class
			// covers every array element type.
			super(id, aggFun, sourceType, aggregatedType);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			// The element type of the stored vectors is taken from getAggregatedDataType, the type
			// given to the constructor.
			return ChunkFactories.chunkMarkedVectorFactory(getAggregatedDataType(), isTransient, allocationSettings);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			// Only raw source vectors need the absolute-value binding.
			return new GrossSumBindingVector(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter aggregates) {
			// Aggregate vectors already hold sums of absolute values, so merging them uses the
			// plain vector sum binding with no absolute-value step.
			return new SumVectorAggregationBinding(source, aggregates);
		}

	}

	/** Binding */
	protected static class GrossSumBindingLong extends AAggregationBinding {

		/**
		 * The reader the rows come from and the writer of the aggregate column; both stay fixed
		 * for the life of the binding.
		 */
		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected GrossSumBindingLong(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// copy overwrites the destination with the absolute value; a source of -7 writes 7.
			this.output.writeLong(to, Math.abs(this.input.readLong(from)));
		}

		@Override
		public void aggregate(int from, int to) {
			// aggregate adds the absolute value, so contributions -3 and 5 give 3 + 5 = 8.
			this.output.addLong(to, Math.abs(this.input.readLong(from)));
		}

		@Override
		public void disaggregate(int from, int to) {
			// disaggregate subtracts the absolute value so it exactly reverses aggregate: removing
			// the -3 from 8 gives 5, whereas subtracting the raw -3 would give 11.
			this.output.addLong(to, -Math.abs(this.input.readLong(from)));
		}

	}

	/** Binding */
	protected static class GrossSumBindingInt extends AAggregationBinding {

		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected GrossSumBindingInt(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// Int form of the long binding: the destination is overwritten with the absolute
			// value.
			this.output.writeInt(to, Math.abs(this.input.readInt(from)));
		}

		@Override
		public void aggregate(int from, int to) {
			this.output.addInt(to, Math.abs(this.input.readInt(from)));
		}

		@Override
		public void disaggregate(int from, int to) {
			// Negating the absolute value keeps removal symmetric with aggregate, as in the long
			// binding.
			this.output.addInt(to, -Math.abs(this.input.readInt(from)));
		}

	}

	/** Binding */
	protected static class GrossSumBindingLongNullable extends AAggregationBinding {

		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected GrossSumBindingLongNullable(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// A null source row makes the destination null on copy rather than zero.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeLong(to, Math.abs(this.input.readLong(from)));
			}
		}

		@Override
		public void aggregate(int from, int to) {
			// Null rows add nothing, so aggregating null and -4 gives 4.
			if (!this.input.isNull(from)) {
				this.output.addLong(to, Math.abs(this.input.readLong(from)));
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			// Null rows are skipped here too, mirroring aggregate, so a removal takes away only
			// what an addition put in.
			if (!this.input.isNull(from)) {
				this.output.addLong(to, -Math.abs(this.input.readLong(from)));
			}
		}
	}

	/** Binding */
	protected static class GrossSumBindingIntNullable extends AAggregationBinding {

		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected GrossSumBindingIntNullable(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// Same null handling as the nullable long binding, on int storage.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeInt(to, Math.abs(this.input.readInt(from)));
			}
		}

		@Override
		public void aggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				this.output.addInt(to, Math.abs(this.input.readInt(from)));
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				this.output.addInt(to, -Math.abs(this.input.readInt(from)));
			}
		}
	}

	/** Binding */
	protected static class GrossSumBindingDouble extends AAggregationBinding {

		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected GrossSumBindingDouble(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// Double form: the destination is overwritten with the absolute value of the source
			// row.
			this.output.writeDouble(to, Math.abs(this.input.readDouble(from)));
		}

		@Override
		public void aggregate(int from, int to) {
			this.output.addDouble(to, Math.abs(this.input.readDouble(from)));
		}

		@Override
		public void disaggregate(int from, int to) {
			// Removing 2.5 after aggregating -2.5 subtracts 2.5, bringing the aggregate back to
			// its previous value.
			this.output.addDouble(to, -Math.abs(this.input.readDouble(from)));
		}

	}

	/** Binding */
	protected static class GrossSumBindingFloat extends AAggregationBinding {

		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected GrossSumBindingFloat(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// Float form of the same copy, aggregate and disaggregate triple.
			this.output.writeFloat(to, Math.abs(this.input.readFloat(from)));
		}

		@Override
		public void aggregate(int from, int to) {
			this.output.addFloat(to, Math.abs(this.input.readFloat(from)));
		}

		@Override
		public void disaggregate(int from, int to) {
			this.output.addFloat(to, -Math.abs(this.input.readFloat(from)));
		}

	}

	/** Binding */
	protected static class GrossSumBindingDoubleNullable extends AAggregationBinding {

		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected GrossSumBindingDoubleNullable(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			if (this.input.isNull(from)) {
				// A null source row is copied as null; the nullable double chunk accepts it.
				this.output.write(to, null);
			} else {
				this.output.writeDouble(to, Math.abs(this.input.readDouble(from)));
			}
		}

		@Override
		public void aggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				// Null rows leave the running double sum untouched.
				this.output.addDouble(to, Math.abs(this.input.readDouble(from)));
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				// Skipping null here matches aggregate, so adding then removing the same row
				// leaves the aggregate where it was.
				this.output.addDouble(to, -Math.abs(this.input.readDouble(from)));
			}
		}

	}

	/** Binding */
	protected static class GrossSumBindingFloatNullable extends AAggregationBinding {

		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected GrossSumBindingFloatNullable(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// Nullable float follows the nullable double logic on float storage.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeFloat(to, Math.abs(this.input.readFloat(from)));
			}
		}

		@Override
		public void aggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				this.output.addFloat(to, Math.abs(this.input.readFloat(from)));
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				this.output.addFloat(to, -Math.abs(this.input.readFloat(from)));
			}
		}

	}

	/** Binding */
	public static class GrossSumBindingVector extends SumVectorAggregationBinding {

		public GrossSumBindingVector(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		protected IVector sourceToAggregate(IVector from) {
			// Source vectors are wrapped in an AbsVector before being summed; a null source stays
			// null.
			return from == null ? null : new AbsVector(from);
		}

		@Override
		protected boolean selfDisaggregate(IVector from, IVector to) {
			// Detects that the destination is the very AbsVector wrapping this source vector,
			// checked by reference equality of the wrapped vector.
			return to instanceof AbsVector && from == ((AbsVector) to).getUnderlying();
		}

		@Override
		protected void plus(IVector from, IVector to) {
			// The two calls split the source by sign: its positive entries are added and its
			// negative entries subtracted, so each element contributes its absolute value; from
			// [2, -3] onto [0, 0], the first call gives [2, 0] and the second [2, 3].
			to.plusPositiveValues(from);
			to.minusNegativeValues(from);
		}

		@Override
		protected void minus(IVector from, IVector to) {
			// Reverses plus: positive entries are subtracted and negative entries added, so [2, 3]
			// minus the source [2, -3] returns to [0, 0].
			to.minusPositiveValues(from);
			to.plusNegativeValues(from);
		}

	}

}
