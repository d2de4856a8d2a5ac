/*
 * Defines an aggregation function that sums only the non-negative part of each value: every scalar
 * binding reads a value v and writes or adds Math.max(0, v), and disaggregation adds the negated
 * clamped value, so removing a value undoes exactly what adding it did. getAggregatedType maps a
 * source type to the stored type, and createAggregation picks one of nine aggregation classes by
 * that type's content type and nullability. Each scalar aggregation pairs a chunk factory of
 * matching primitive type and nullability with one binding class used for both source rows and
 * partial aggregates. Array types go to a vector aggregation whose source binding wraps vectors in
 * PositiveVector.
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
import com.selsaren.vector.impl.PositiveVector;

public class LongFunction extends AAggregationFunction {
	/**
	 * Version stamp for Java serialization of this function.
	 */
	private static final long serialVersionUID = 60000L;

	/**
	 * Passed to the superclass and returned by key(), so both report the same identifier.
	 */
	public static final String PLUGIN_KEY = "LONG";

	public LongFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// Dictionary-encoded sources are rejected before the switch, whatever their content type.
		if (Types.isDictionary(sourceType))
			throw unsupportedSourceType(sourceType);

		// Numeric and numeric-array sources keep their exact type, nullability included, so the
		// aggregate uses the same representation as the source.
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
		case OBJECT:
			// Object sources get a nullable double aggregate type, so aggregate cells can hold
			// null.
			return Types.TYPE_DOUBLE_NULLABLE;
		default:
			throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		// Going through getAggregatedType first means dictionary and unsupported sources throw
		// here before anything is built, and the aggregated type, not the source type, picks the
		// class. Example: a nullable long source keeps its type, its content type is LONG and
		// isNullable is true, so LongAggregationLongNullable is returned.
		final int aggregatedType = getAggregatedType(sourceType);
		switch (ExtendedContentType.fromType(aggregatedType)) {
		case INTEGER_ARRAY:
		case LONG_ARRAY:
		case FLOAT_ARRAY:
		case DOUBLE_ARRAY:
			// All four array kinds share one vector aggregation, which also receives the
			// aggregated type to choose its chunk layout.
			return new LongAggregationVector(sourceIdentifier, this, sourceType, aggregatedType);
		case INTEGER:
			if (Types.isNullable(aggregatedType)) {
				return new LongAggregationIntNullable(sourceIdentifier, this, sourceType);
			} else {
				return new LongAggregationInt(sourceIdentifier, this, sourceType);
			}
		case LONG:
			if (Types.isNullable(aggregatedType)) {
				return new LongAggregationLongNullable(sourceIdentifier, this, sourceType);
			} else {
				return new LongAggregationLong(sourceIdentifier, this, sourceType);
			}
		case FLOAT:
			if (Types.isNullable(aggregatedType)) {
				return new LongAggregationFloatNullable(sourceIdentifier, this, sourceType);
			} else {
				return new LongAggregationFloat(sourceIdentifier, this, sourceType);
			}
		case DOUBLE:
			if (Types.isNullable(aggregatedType)) {
				return new LongAggregationDoubleNullable(sourceIdentifier, this, sourceType);
			} else {
				return new LongAggregationDouble(sourceIdentifier, this, sourceType);
			}
		default:
			throw unsupportedSourceType(sourceType);
		}
	}

	// #####################################################################
	// ###################### Aggregations impl ############################
	// #####################################################################

	protected static class LongAggregationLong extends AAggregation<LongFunction> {
		/**
		 * Declares TYPE_LONG as the aggregated type whatever srcType is; the chunk factory below
		 * matches it with long chunks.
		 */
		public LongAggregationLong(final String identifier, final LongFunction aggFun, final int srcType) {
			super(identifier, aggFun, srcType, Types.TYPE_LONG);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean sparse, IAllocationSettings allocationSettings) {
			// The last argument is false here and true in each nullable variant, matching the
			// nullability of the declared aggregated type.
			return ChunkFactories.longChunkFactory(sparse, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingLong(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial aggregates go through the same clamping binding as source rows; a stored sum
			// that is non-negative passes Math.max(0, v) unchanged.
			return new LongBindingLong(source, destination);
		}
	}

	/**
	 * Int counterpart of LongAggregationLong: declares TYPE_INT and uses int chunks and
	 * LongBindingInt.
	 */
	protected static class LongAggregationInt extends AAggregation<LongFunction> {
		public LongAggregationInt(final String identifier, final LongFunction aggFun, final int srcType) {
			super(identifier, aggFun, srcType, Types.TYPE_INT);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean sparse, IAllocationSettings allocationSettings) {
			return ChunkFactories.intChunkFactory(sparse, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingInt(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingInt(source, destination);
		}
	}

	/**
	 * Nullable long variant: declares TYPE_LONG_NULLABLE and requests nullable long chunks so
	 * cells can hold null.
	 */
	protected static class LongAggregationLongNullable extends AAggregation<LongFunction> {
		public LongAggregationLongNullable(final String identifier, final LongFunction aggFun, final int srcType) {
			super(identifier, aggFun, srcType, Types.TYPE_LONG_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean sparse, IAllocationSettings allocationSettings) {
			return ChunkFactories.longChunkFactory(sparse, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingLongNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingLongNullable(source, destination);
		}
	}

	/**
	 * Nullable int variant, pairing TYPE_INT_NULLABLE with nullable int chunks and
	 * LongBindingIntNullable.
	 */
	protected static class LongAggregationIntNullable extends AAggregation<LongFunction> {
		public LongAggregationIntNullable(final String identifier, final LongFunction aggFun, final int srcType) {
			super(identifier, aggFun, srcType, Types.TYPE_INT_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean sparse, IAllocationSettings allocationSettings) {
			return ChunkFactories.intChunkFactory(sparse, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingIntNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingIntNullable(source, destination);
		}
	}

	/**
	 * Double counterpart, declaring TYPE_DOUBLE with non-nullable double chunks.
	 */
	protected static class LongAggregationDouble extends AAggregation<LongFunction> {
		public LongAggregationDouble(final String identifier, final LongFunction aggFun, final int srcType) {
			super(identifier, aggFun, srcType, Types.TYPE_DOUBLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean sparse, IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(sparse, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingDouble(source, destination);
		}
	}

	/**
	 * Float counterpart, declaring TYPE_FLOAT with non-nullable float chunks.
	 */
	protected static class LongAggregationFloat extends AAggregation<LongFunction> {
		public LongAggregationFloat(final String identifier, final LongFunction aggFun, final int srcType) {
			super(identifier, aggFun, srcType, Types.TYPE_FLOAT);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean sparse, IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(sparse, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingFloat(source, destination);
		}
	}

	/**
	 * Nullable double variant; getAggregatedType sends object sources to TYPE_DOUBLE_NULLABLE,
	 * which this class declares.
	 */
	protected static class LongAggregationDoubleNullable extends AAggregation<LongFunction> {
		public LongAggregationDoubleNullable(final String identifier, final LongFunction aggFun, final int srcType) {
			super(identifier, aggFun, srcType, Types.TYPE_DOUBLE_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean sparse, IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(sparse, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingDoubleNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingDoubleNullable(source, destination);
		}
	}

	/**
	 * Nullable float variant, pairing TYPE_FLOAT_NULLABLE with nullable float chunks.
	 */
	protected static class LongAggregationFloatNullable extends AAggregation<LongFunction> {
		public LongAggregationFloatNullable(final String identifier, final LongFunction aggFun, final int srcType) {
			super(identifier, aggFun, srcType, Types.TYPE_FLOAT_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean sparse, IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(sparse, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingFloatNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new LongBindingFloatNullable(source, destination);
		}
	}

	/**
	 * Sums the positive part of long values. Example: sources 7, -3 and 2 give 7 + 0 + 2 = 9 in
	 * the destination, and disaggregating the 2 adds -2, leaving 7.
	 */
	protected static class LongBindingLong extends AAggregationBinding {
		final protected IArrayReader input;
		final protected IArrayWriter output;

		protected LongBindingLong(final IArrayReader source, final IArrayWriter destination) {
			this.input = source;
			this.output = destination;
		}

		@Override
		public void copy(final int srcAddress, final int dstAddress) {
			// copy overwrites rather than adds, so it starts a destination cell; a source of -5
			// writes 0.
			this.output.writeLong(dstAddress, Math.max(0, this.input.readLong(srcAddress)));
		}

		@Override
		public void aggregate(final int srcAddress, final int dstAddress) {
			this.output.addLong(dstAddress, Math.max(0, this.input.readLong(srcAddress)));
		}

		@Override
		public void disaggregate(final int srcAddress, final int dstAddress) {
			// Adds the negation of what aggregate added for the same source; the clamped value is
			// between 0 and Long.MAX_VALUE, so negating it cannot overflow, and Long.MIN_VALUE
			// itself clamps to 0.
			this.output.addLong(dstAddress, -Math.max(0, this.input.readLong(srcAddress)));
		}
	}

	/**
	 * Int version of LongBindingLong; Math.max(0, int) stays an int, so reads, clamping and
	 * additions all use int values.
	 */
	protected static class LongBindingInt extends AAggregationBinding {
		final protected IArrayReader input;
		final protected IArrayWriter output;

		protected LongBindingInt(final IArrayReader source, final IArrayWriter destination) {
			this.input = source;
			this.output = destination;
		}

		public void copy(final int srcAddress, final int dstAddress) {
			this.output.writeInt(dstAddress, Math.max(0, this.input.readInt(srcAddress)));
		}

		public void aggregate(final int srcAddress, final int dstAddress) {
			this.output.addInt(dstAddress, Math.max(0, this.input.readInt(srcAddress)));
		}

		public void disaggregate(final int srcAddress, final int dstAddress) {
			this.output.addInt(dstAddress, -Math.max(0, this.input.readInt(srcAddress)));
		}
	}

	/**
	 * Like LongBindingLong, but null source cells are never read as numbers: copy stores null for
	 * them and aggregate or disaggregate skip them.
	 */
	protected static class LongBindingLongNullable extends AAggregationBinding {
		final protected IArrayReader input;
		final protected IArrayWriter output;

		protected LongBindingLongNullable(final IArrayReader source, final IArrayWriter destination) {
			this.input = source;
			this.output = destination;
		}

		@Override
		public void copy(int srcAddress, int dstAddress) {
			if (this.input.isNull(srcAddress)) {
				// A null source leaves the destination null rather than 0, keeping a missing value
				// apart from a clamped negative one.
				this.output.write(dstAddress, null);
			} else {
				this.output.writeLong(dstAddress, Math.max(0, this.input.readLong(srcAddress)));
			}
		}

		@Override
		public void aggregate(int srcAddress, int dstAddress) {
			// Skipping null inputs keeps aggregate and disaggregate symmetric: a null cell neither
			// adds nor removes anything.
			if (!this.input.isNull(srcAddress)) {
				this.output.addLong(dstAddress, Math.max(0, this.input.readLong(srcAddress)));
			}
		}

		@Override
		public void disaggregate(int srcAddress, int dstAddress) {
			if (!this.input.isNull(srcAddress)) {
				this.output.addLong(dstAddress, -Math.max(0, this.input.readLong(srcAddress)));
			}
		}
	}

	/**
	 * Nullable int binding with the same null handling as LongBindingLongNullable.
	 */
	protected static class LongBindingIntNullable extends AAggregationBinding {
		final protected IArrayReader input;
		final protected IArrayWriter output;

		protected LongBindingIntNullable(final IArrayReader source, final IArrayWriter destination) {
			this.input = source;
			this.output = destination;
		}

		@Override
		public void copy(int srcAddress, int dstAddress) {
			if (this.input.isNull(srcAddress)) {
				this.output.write(dstAddress, null);
			} else {
				this.output.writeInt(dstAddress, Math.max(0, this.input.readInt(srcAddress)));
			}
		}

		@Override
		public void aggregate(int srcAddress, int dstAddress) {
			if (!this.input.isNull(srcAddress)) {
				this.output.addInt(dstAddress, Math.max(0, this.input.readInt(srcAddress)));
			}
		}

		@Override
		public void disaggregate(int srcAddress, int dstAddress) {
			if (!this.input.isNull(srcAddress)) {
				this.output.addInt(dstAddress, -Math.max(0, this.input.readInt(srcAddress)));
			}
		}
	}

	/**
	 * Double binding; Math.max here takes a double, so the int 0 widens to 0.0.
	 */
	protected static class LongBindingDouble extends AAggregationBinding {
		final protected IArrayReader input;
		final protected IArrayWriter output;

		protected LongBindingDouble(final IArrayReader source, final IArrayWriter destination) {
			this.input = source;
			this.output = destination;
		}

		@Override
		public void copy(int srcAddress, int dstAddress) {
			// Negative doubles become 0.0; a NaN source stays NaN, since Math.max returns NaN when
			// either argument is NaN, and is written as it is.
			this.output.writeDouble(dstAddress, Math.max(0, this.input.readDouble(srcAddress)));
		}

		@Override
		public void aggregate(int srcAddress, int dstAddress) {
			this.output.addDouble(dstAddress, Math.max(0, this.input.readDouble(srcAddress)));
		}

		@Override
		public void disaggregate(final int srcAddress, final int dstAddress) {
			// Adds -Math.max(0.0, v), the exact amount aggregate added for the same source.
			this.output.addDouble(dstAddress, -Math.max(0, this.input.readDouble(srcAddress)));
		}
	}

	/**
	 * Float binding with the same clamping as LongBindingDouble, done in float arithmetic.
	 */
	protected static class LongBindingFloat extends AAggregationBinding {
		final protected IArrayReader input;
		final protected IArrayWriter output;

		protected LongBindingFloat(final IArrayReader source, final IArrayWriter destination) {
			this.input = source;
			this.output = destination;
		}

		@Override
		public void copy(int srcAddress, int dstAddress) {
			// 0 widens to 0.0f; negative floats become 0, while NaN passes through Math.max
			// unchanged.
			this.output.writeFloat(dstAddress, Math.max(0, this.input.readFloat(srcAddress)));
		}

		@Override
		public void aggregate(int srcAddress, int dstAddress) {
			this.output.addFloat(dstAddress, Math.max(0, this.input.readFloat(srcAddress)));
		}

		@Override
		public void disaggregate(int srcAddress, int dstAddress) {
			this.output.addFloat(dstAddress, -Math.max(0, this.input.readFloat(srcAddress)));
		}
	}

	/**
	 * Nullable double binding: null source cells are written as null on copy and skipped on
	 * aggregate and disaggregate.
	 */
	protected static class LongBindingDoubleNullable extends AAggregationBinding {
		final protected IArrayReader input;
		final protected IArrayWriter output;

		protected LongBindingDoubleNullable(final IArrayReader source, final IArrayWriter destination) {
			this.input = source;
			this.output = destination;
		}

		@Override
		public void copy(int srcAddress, int dstAddress) {
			if (this.input.isNull(srcAddress)) {
				// The null goes through the generic write, since writeDouble has no way to store a
				// missing value.
				this.output.write(dstAddress, null);
			} else {
				this.output.writeDouble(dstAddress, Math.max(0, this.input.readDouble(srcAddress)));
			}
		}

		@Override
		public void aggregate(int srcAddress, int dstAddress) {
			if (!this.input.isNull(srcAddress)) {
				this.output.addDouble(dstAddress, Math.max(0, this.input.readDouble(srcAddress)));
			}
		}

		@Override
		public void disaggregate(int srcAddress, int dstAddress) {
			if (!this.input.isNull(srcAddress)) {
				this.output.addDouble(dstAddress, -Math.max(0, this.input.readDouble(srcAddress)));
			}
		}
	}

	/**
	 * Nullable float binding with the same null handling as the nullable double binding.
	 */
	protected static class LongBindingFloatNullable extends AAggregationBinding {
		final protected IArrayReader input;
		final protected IArrayWriter output;

		protected LongBindingFloatNullable(final IArrayReader source, final IArrayWriter destination) {
			this.input = source;
			this.output = destination;
		}

		@Override
		public void copy(int srcAddress, int dstAddress) {
			if (this.input.isNull(srcAddress)) {
				// A null source keeps the destination null instead of storing 0.
				this.output.write(dstAddress, null);
			} else {
				this.output.writeFloat(dstAddress, Math.max(0, this.input.readFloat(srcAddress)));
			}
		}

		@Override
		public void aggregate(int srcAddress, int dstAddress) {
			if (!this.input.isNull(srcAddress)) {
				this.output.addFloat(dstAddress, Math.max(0, this.input.readFloat(srcAddress)));
			}
		}

		@Override
		public void disaggregate(int srcAddress, int dstAddress) {
			if (!this.input.isNull(srcAddress)) {
				this.output.addFloat(dstAddress, -Math.max(0, this.input.readFloat(srcAddress)));
			}
		}
	}

	/**
	 * Unlike the scalar aggregations, keeps the aggregated type it is given and passes it to the
	 * marked vector chunk factory, so one class serves all four array kinds.
	 */
	protected static class LongAggregationVector extends AAggregation<LongFunction> {
		public LongAggregationVector(final String identifier, final LongFunction aggFun, final int srcType, final int aggType) {
			super(identifier, aggFun, srcType, aggType);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean sparse, IAllocationSettings allocationSettings) {
			return ChunkFactories.chunkMarkedVectorFactory(
					this.getAggregatedDataType(),
					sparse,
					allocationSettings);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			// Only source rows go through the positive-part binding; partial aggregates are
			// combined with the plain SumVectorAggregationBinding, without filtering again.
			return new LongBindingVector(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter aggregates) {
			return new SumVectorAggregationBinding(source, aggregates);
		}
	}

	/**
	 * Overrides the hooks of the vector sum binding so that source vectors take part through
	 * PositiveVector wrappers and the positive-value add and subtract operations.
	 */
	public static class LongBindingVector extends SumVectorAggregationBinding {
		public LongBindingVector(final IArrayReader sources, final IArrayWriter aggregates) {
			super(sources, aggregates);
		}

		@Override
		protected IVector sourceToAggregate(IVector from) {
			// A null source vector maps to null rather than to a wrapper around null.
			if (from == null) {
				return null;
			} else {
				return new PositiveVector(from);
			}
		}

		@Override
		protected boolean selfDisaggregate(IVector from, IVector to) {
			// True only when the target is a PositiveVector whose underlying vector is this very
			// source instance; the test uses ==, so an equal but distinct vector does not match.
			return (to instanceof PositiveVector) && (from == ((PositiveVector) to).getUnderlying());
		}

		@Override
		protected void plus(IVector from, IVector to) {
			// Uses the target's positive-value addition, paired with minusPositiveValues in minus
			// so removing a source mirrors adding it.
			to.plusPositiveValues(from);
		}

		@Override
		protected void minus(IVector from, IVector to) {
			to.minusPositiveValues(from);
		}
	}
}
