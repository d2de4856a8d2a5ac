/*
 * Turns a source type into a sum aggregation and then into bindings that add source cells into
 * aggregate cells. getAggregatedType picks the result type, createAggregation maps it to one
 * aggregation class per scalar kind and nullability (or one shared class for all array kinds), and
 * each aggregation supplies the chunk factory for the aggregate column and the binding that fills
 * it. Every binding follows one contract: copy starts a destination cell from one source cell,
 * aggregate adds a source cell into it, and disaggregate subtracts one. Source values and partial
 * aggregates use the same binding class, since a sum of partial sums is the total; CountFunction
 * also reuses SumBindingLong to add partial counts.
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

/**
 * The "SUM" aggregation function: sums the contributed values.
 * <p>
 * Numerical scalars and arrays keep their own type, nullability included; objects are summed as nullable doubles.
 * Null contributions are skipped, and a cell that only received nulls stays null.
 */
public class SumFunction extends AAggregationFunction {

	/** Serial version UID. */
	private static final long serialVersionUID = 60000L;

	/** Plugin key. */
	public static final String PLUGIN_KEY = SUM_FUNCTION_PLUGIN_KEY;

	/** Constructor. */
	public SumFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	/**
	 * Numeric scalars and arrays keep the source's nullability, so a non-nullable long source
	 * gives a non-nullable long sum, while an OBJECT source always yields a nullable double; any
	 * other content kind is rejected with unsupportedSourceType.
	 */
	@Override
	public int getAggregatedType(final int sourceType) {
		// Dictionary-encoded sources cannot be summed.
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		switch (ExtendedContentType.fromType(sourceType)) {
			case INTEGER_ARRAY:
			case LONG_ARRAY:
			case FLOAT_ARRAY:
			case DOUBLE_ARRAY:
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
				// Returning sourceType unchanged keeps its nullable flag, which createAggregation
				// reads back to choose between the plain and the null-aware classes.
				return sourceType;
			case OBJECT:
				// Object sources hold numbers, summed as doubles; the result may be null.
				return Types.TYPE_DOUBLE_NULLABLE;
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		// The type is derived again here rather than taken from sourceType, so the class chosen
		// always matches what getAggregatedType reports, and dictionary or unsupported sources
		// already throw on this line.
		final int aggregatedType = getAggregatedType(sourceType);
		// Example: an OBJECT source gives TYPE_DOUBLE_NULLABLE, so nullable is true and the DOUBLE
		// branch returns SumAggregationDoubleNullable; a non-nullable int source keeps its type
		// and reaches SumAggregationInt.
		final boolean nullable = Types.isNullable(aggregatedType);
		switch (ExtendedContentType.fromType(aggregatedType)) {
			case INTEGER_ARRAY:
			case LONG_ARRAY:
			case FLOAT_ARRAY:
			case DOUBLE_ARRAY:
				// All four array kinds share one aggregation, which receives the aggregated type
				// so its chunk factory can build vectors of the matching component type.
				return new SumAggregationVector(sourceIdentifier, this, sourceType, aggregatedType);
			case INTEGER:
				return nullable
						? new SumAggregationIntNullable(sourceIdentifier, this, sourceType)
						: new SumAggregationInt(sourceIdentifier, this, sourceType);
			case LONG:
				return nullable
						? new SumAggregationLongNullable(sourceIdentifier, this, sourceType)
						: new SumAggregationLong(sourceIdentifier, this, sourceType);
			case FLOAT:
				return nullable
						? new SumAggregationFloatNullable(sourceIdentifier, this, sourceType)
						: new SumAggregationFloat(sourceIdentifier, this, sourceType);
			case DOUBLE:
				return nullable
						? new SumAggregationDoubleNullable(sourceIdentifier, this, sourceType)
						: new SumAggregationDouble(sourceIdentifier, this, sourceType);
			// Reports the source type, not the aggregated one, in the same form as
			// getAggregatedType.
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	/** Sum of int values. */
	protected static class SumAggregationInt extends AAggregation<SumFunction> {

		public SumAggregationInt(final String id, final SumFunction aggFun, final int sourceType) {
			// The aggregated type is fixed here instead of passed in, because createAggregation
			// builds this class only for a non-nullable int result.
			super(id, aggFun, sourceType, Types.TYPE_INT);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			// The final false asks for a chunk without null support, matching TYPE_INT.
			return ChunkFactories.intChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new SumBindingInt(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial sums are summed again.
			return new SumBindingInt(source, destination);
		}
	}

	/** Sum of int values, null when only nulls were contributed. */
	protected static class SumAggregationIntNullable extends AAggregation<SumFunction> {

		public SumAggregationIntNullable(final String id, final SumFunction aggFun, final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_INT_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			// The final true asks for a nullable chunk, so that the binding's copy can store null
			// when the first source cell is null.
			return ChunkFactories.intChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new SumBindingIntNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial sums are summed again.
			return new SumBindingIntNullable(source, destination);
		}
	}

	/** Sum of long values. */
	protected static class SumAggregationLong extends AAggregation<SumFunction> {

		public SumAggregationLong(final String id, final SumFunction aggFun, final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_LONG);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new SumBindingLong(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial sums are summed again.
			return new SumBindingLong(source, destination);
		}
	}

	/** Sum of long values, null when only nulls were contributed. */
	protected static class SumAggregationLongNullable extends AAggregation<SumFunction> {

		public SumAggregationLongNullable(final String id, final SumFunction aggFun, final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_LONG_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new SumBindingLongNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial sums are summed again.
			return new SumBindingLongNullable(source, destination);
		}
	}

	/** Sum of float values. */
	protected static class SumAggregationFloat extends AAggregation<SumFunction> {

		public SumAggregationFloat(final String id, final SumFunction aggFun, final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_FLOAT);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new SumBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial sums are summed again.
			return new SumBindingFloat(source, destination);
		}
	}

	/** Sum of float values, null when only nulls were contributed. */
	protected static class SumAggregationFloatNullable extends AAggregation<SumFunction> {

		public SumAggregationFloatNullable(final String id, final SumFunction aggFun, final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_FLOAT_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new SumBindingFloatNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial sums are summed again.
			return new SumBindingFloatNullable(source, destination);
		}
	}

	/** Sum of double values. */
	protected static class SumAggregationDouble extends AAggregation<SumFunction> {

		public SumAggregationDouble(final String id, final SumFunction aggFun, final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_DOUBLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new SumBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial sums are summed again.
			return new SumBindingDouble(source, destination);
		}
	}

	/** Sum of double values, null when only nulls were contributed. */
	protected static class SumAggregationDoubleNullable extends AAggregation<SumFunction> {

		public SumAggregationDoubleNullable(final String id, final SumFunction aggFun, final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_DOUBLE_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new SumBindingDoubleNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial sums are summed again.
			return new SumBindingDoubleNullable(source, destination);
		}
	}

	/** Sum of vectors, component by component. */
	protected static class SumAggregationVector extends AAggregation<SumFunction> {

		public SumAggregationVector(final String id, final SumFunction aggFun, final int sourceType, final int aggregatedType) {
			super(id, aggFun, sourceType, aggregatedType);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			// The factory gets the full aggregated type and chooses the vector component kind from
			// it; the scalar aggregations name their typed factory directly instead.
			return ChunkFactories.chunkMarkedVectorFactory(getAggregatedDataType(), isTransient, allocationSettings);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			// Source values and partial vector sums use the same binding, since adding vectors
			// component by component works the same at both levels.
			return new SumVectorAggregationBinding(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new SumVectorAggregationBinding(source, destination);
		}
	}

	/** Adds int values into a int aggregate. */
	public static class SumBindingInt extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		/**
		 * Holds the two arrays for its whole life; every call addresses them only through the
		 * positions it is given.
		 */
		protected SumBindingInt(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		/**
		 * copy overwrites the destination cell, which is how a cell is started; aggregate instead
		 * adds to the cell's current content.
		 */
		@Override
		public void copy(final int from, final int to) {
			this.output.writeInt(to, this.input.readInt(from));
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Example: source cells 4 and 6 into one destination cell: copy writes 4, aggregate
			// adds 6, giving 10.
			this.output.addInt(to, this.input.readInt(from));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Subtracting by adding the negated value undoes an earlier aggregate into the same
			// cell: from 10, removing the 6 leaves 4.
			this.output.addInt(to, -this.input.readInt(from));
		}
	}

	/** Like SumBindingInt, but a null source is copied as null and skipped when aggregating or disaggregating. */
	public static class SumBindingIntNullable extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SumBindingIntNullable(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// A null source starts the cell as null rather than 0, so the aggregate stays
			// distinguishable from a real sum of zero.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeInt(to, this.input.readInt(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Nulls are skipped, not read as 0: copying 3, then aggregating null and 5 gives 8,
			// and disaggregating 3 afterwards leaves 5.
			if (!this.input.isNull(from)) {
				this.output.addInt(to, this.input.readInt(from));
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// The null check mirrors aggregate, so removing a null contribution leaves the cell
			// exactly as adding it did.
			if (!this.input.isNull(from)) {
				this.output.addInt(to, -this.input.readInt(from));
			}
		}
	}

	/** Adds long values into a long aggregate. */
	public static class SumBindingLong extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SumBindingLong(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Same steps as the int binding on 64-bit values; this class is also what
			// CountFunction binds to add partial counts, each a non-nullable long.
			this.output.writeLong(to, this.input.readLong(from));
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Example with partial counts: a cell copied from 2 and then aggregated with 3 holds
			// 5.
			this.output.addLong(to, this.input.readLong(from));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Removing a partial count of 3 from that cell of 5 leaves 2.
			this.output.addLong(to, -this.input.readLong(from));
		}
	}

	/** Like SumBindingLong, but a null source is copied as null and skipped when aggregating or disaggregating. */
	public static class SumBindingLongNullable extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SumBindingLongNullable(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// As in the int case, a null first source leaves the long cell null instead of 0.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeLong(to, this.input.readLong(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (!this.input.isNull(from)) {
				this.output.addLong(to, this.input.readLong(from));
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if (!this.input.isNull(from)) {
				this.output.addLong(to, -this.input.readLong(from));
			}
		}
	}

	/** Adds float values into a float aggregate. */
	public static class SumBindingFloat extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SumBindingFloat(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Floating-point additions round at each step, so a cell that aggregates and then
			// disaggregates the same values can end slightly off its starting value.
			this.output.writeFloat(to, this.input.readFloat(from));
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Example: copying 0.5f and aggregating 0.25f gives 0.75f.
			this.output.addFloat(to, this.input.readFloat(from));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			this.output.addFloat(to, -this.input.readFloat(from));
		}
	}

	/** Like SumBindingFloat, but a null source is copied as null and skipped when aggregating or disaggregating. */
	public static class SumBindingFloatNullable extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SumBindingFloatNullable(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// The null test comes first so that readFloat is only called on cells that hold a
			// value.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeFloat(to, this.input.readFloat(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (!this.input.isNull(from)) {
				this.output.addFloat(to, this.input.readFloat(from));
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if (!this.input.isNull(from)) {
				this.output.addFloat(to, -this.input.readFloat(from));
			}
		}
	}

	/** Adds double values into a double aggregate. */
	public static class SumBindingDouble extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SumBindingDouble(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			this.output.writeDouble(to, this.input.readDouble(from));
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Non-nullable double sources come here; every cell is read as a double and added with
			// no null check.
			this.output.addDouble(to, this.input.readDouble(from));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Removal again adds the negation: from 7.5, removing 2.5 leaves 5.0.
			this.output.addDouble(to, -this.input.readDouble(from));
		}
	}

	/** Like SumBindingDouble, but a null source is copied as null and skipped when aggregating or disaggregating. */
	public static class SumBindingDoubleNullable extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SumBindingDoubleNullable(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// A null first source, including a null OBJECT contribution, starts the double cell as
			// null.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeDouble(to, this.input.readDouble(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			// OBJECT sources arrive in this binding, since their aggregated type is
			// TYPE_DOUBLE_NULLABLE; each non-null cell is read through readDouble and added.
			if (!this.input.isNull(from)) {
				this.output.addDouble(to, this.input.readDouble(from));
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Skipping nulls as aggregate does keeps additions and removals balanced: after
			// copying 1.5, aggregating 2.0 and disaggregating 2.0, the cell holds 1.5 again.
			if (!this.input.isNull(from)) {
				this.output.addDouble(to, -this.input.readDouble(from));
			}
		}
	}
}
