/*
 * Implements the SQ_SUM aggregation, which sums the square of each source value. getAggregatedType
 * maps a source type to a result type. createAggregation then picks one of six aggregation classes
 * from that result type's content kind (long, float or double) and its nullability. Each
 * aggregation supplies three things: a chunk factory of the matching primitive kind, a square-sum
 * binding for raw source rows, and a SumFunction binding for merging values that are already
 * aggregated. Each binding's copy, aggregate and disaggregate read one input row and then write,
 * add or subtract its square at one output row.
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
 * <p>
 * The "SQ_SUM" AggregationFunction.
 * </p>
 * 
 * <p>
 * It returns the sum over a set of element where each element is the square
 * of the value associated with this element:
 * 
 * <pre>
 * SQ_SUM([1, 2, 3, 4]) = 1² + 2² + 3² + 4² = 30
 * </pre>
 * 
 * </p>
 * 
 */
public class SquareSumFunction extends AAggregationFunction {
	private static final long serialVersionUID = 60000L;
	/** Plugin key */
	public final static String PLUGIN_KEY = "SQ_SUM";

	public SquareSumFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(int sourceType) {
		// Dictionary-typed sources are rejected before the switch. An INTEGER source is widened to
		// long, keeping its nullability, which lets squares beyond the int range be held, e.g.
		// 100000² = 10^10. LONG, FLOAT and DOUBLE keep the source type unchanged, including its
		// nullable flag. OBJECT always yields nullable double. Any other content type leaves the
		// switch and throws.
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}

		switch (ExtendedContentType.fromType(sourceType)) {
			case INTEGER:
				return Types.isNullable(sourceType) ? Types.TYPE_LONG_NULLABLE : Types.TYPE_LONG;
			case LONG:
			case FLOAT:
			case DOUBLE:
				return sourceType;
			case OBJECT:
				return Types.TYPE_DOUBLE_NULLABLE;
		}

		throw unsupportedSourceType(sourceType);
	}

	@Override
	public IAggregation createAggregation(
			String sourceIdentifier,
			int sourceType) {
		// The class is chosen from the aggregated type, not the source type. An INTEGER source
		// therefore lands on the LONG branch and an OBJECT source on the nullable DOUBLE branch,
		// while the original source type is still handed on to the aggregation.
		int aggregatedType = getAggregatedType(sourceType);

		switch (ExtendedContentType.fromType(aggregatedType)) {
			case LONG:
				if (Types.isNullable(aggregatedType)) {
					return new SquareSumAggregationLongNullable(sourceIdentifier, this, sourceType);
				} else {
					return new SquareSumAggregationLong(sourceIdentifier, this, sourceType);
				}
			case FLOAT:
				if (Types.isNullable(aggregatedType)) {
					return new SquareSumAggregationFloatNullable(sourceIdentifier, this, sourceType);
				} else {
					return new SquareSumAggregationFloat(sourceIdentifier, this, sourceType);
				}
			case DOUBLE:
				if (Types.isNullable(aggregatedType)) {
					return new SquareSumAggregationDoubleNullable(sourceIdentifier, this, sourceType);
				} else {
					return new SquareSumAggregationDouble(sourceIdentifier, this, sourceType);
				}
		}

		// Every type that getAggregatedType returns has content kind LONG, FLOAT or DOUBLE, so
		// each accepted source type is matched by a branch above.
		throw unsupportedSourceType(sourceType);
	}

	/**
	 * Source rows are squared by SquareSumBindingLong, but partial results are merged with
	 * SumFunction's plain long sum, because a sum of square sums is itself a square sum: partials
	 * 1²+2² = 5 and 3²+4² = 25 merge to 30.
	 */
	protected static class SquareSumAggregationLong extends AAggregation<SquareSumFunction> {

		public SquareSumAggregationLong(String id, SquareSumFunction aggFun, int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_LONG);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			// The last argument is false here and true in each nullable variant, matching the
			// result type given to the parent constructor.
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingLong(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingLong(source, destination);
		}
	}

	/**
	 * Nullable form of the long aggregation: it uses a nullable chunk and null-aware bindings on
	 * both the source side and the merge side.
	 */
	protected static class SquareSumAggregationLongNullable extends AAggregation<SquareSumFunction> {

		public SquareSumAggregationLongNullable(String id, SquareSumFunction aggFun, int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_LONG_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingLongNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingLongNullable(source, destination);
		}
	}

	/**
	 * This class and the float and nullable classes below follow the long pattern and differ only
	 * in the primitive kind of their chunk and bindings.
	 */
	protected static class SquareSumAggregationDouble extends AAggregation<SquareSumFunction> {

		public SquareSumAggregationDouble(String id, SquareSumFunction aggFun, int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_DOUBLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingDouble(source, destination);
		}
	}

	protected static class SquareSumAggregationFloat extends AAggregation<SquareSumFunction> {

		public SquareSumAggregationFloat(String id, SquareSumFunction aggFun, int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_FLOAT);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingFloat(source, destination);
		}
	}

	protected static class SquareSumAggregationDoubleNullable extends AAggregation<SquareSumFunction> {

		public SquareSumAggregationDoubleNullable(String id, SquareSumFunction aggFun, int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_DOUBLE_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingDoubleNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingDoubleNullable(source, destination);
		}
	}

	protected static class SquareSumAggregationFloatNullable extends AAggregation<SquareSumFunction> {

		public SquareSumAggregationFloatNullable(String id, SquareSumFunction aggFun, int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_FLOAT_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingFloatNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingFloatNullable(source, destination);
		}
	}

	/**
	 * copy sets a destination row to the square, aggregate adds the square and disaggregate
	 * subtracts it. Running aggregate and then disaggregate on the same source row leaves the
	 * destination as it was: 10 + 3² - 3² = 10.
	 */
	public static class SquareSumBindingLong extends AAggregationBinding {
		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SquareSumBindingLong(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			long in = this.input.readLong(from);
			// The product uses long arithmetic, and Java long multiplication wraps silently on
			// overflow, which happens for magnitudes above about 3.04 × 10^9.
			this.output.writeLong(to, in * in);
		}

		@Override
		public void aggregate(int from, int to) {
			long in = this.input.readLong(from);
			this.output.addLong(to, in * in);
		}

		@Override
		public void disaggregate(int from, int to) {
			long in = this.input.readLong(from);
			// Unary minus binds before multiplication, so this is (-in) * in, which equals -(in *
			// in); e.g. in = -4 gives 4 * -4 = -16.
			this.output.addLong(to, -in * in);
		}
	}

	/**
	 * Null source rows contribute nothing to a total: copy writes null into the destination row
	 * instead of a zero, while aggregate and disaggregate skip them.
	 */
	public static class SquareSumBindingLongNullable extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SquareSumBindingLongNullable(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			if (this.input.isNull(from)) {
				// Writing null rather than 0 means a row filled from a null source is not reported
				// as a square sum of zero.
				this.output.write(to, null);
			} else {
				long in = this.input.readLong(from);
				this.output.writeLong(to, in * in);
			}
		}

		@Override
		public void aggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				long in = this.input.readLong(from);
				this.output.addLong(to, in * in);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				long in = this.input.readLong(from);
				this.output.addLong(to, -in * in);
			}
		}
	}

	/**
	 * Same scheme as the long binding, in double arithmetic. Negative inputs give positive
	 * squares, e.g. -1.5 gives 2.25, and NaN or infinite inputs follow IEEE 754 rules.
	 */
	public static class SquareSumBindingDouble extends AAggregationBinding {
		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SquareSumBindingDouble(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			double in = this.input.readDouble(from);
			this.output.writeDouble(to, in * in);
		}

		@Override
		public void aggregate(int from, int to) {
			double in = this.input.readDouble(from);
			this.output.addDouble(to, in * in);
		}

		@Override
		public void disaggregate(int from, int to) {
			double in = this.input.readDouble(from);
			// Because of floating-point rounding, subtracting a square may not restore the exact
			// earlier total, so a small residue can remain after an aggregate and disaggregate
			// pair.
			this.output.addDouble(to, -in * in);
		}
	}

	/**
	 * Squares are formed in float precision, with about seven significant digits; e.g. 4097f *
	 * 4097f is exactly 16785409, which float rounds to 16785408.
	 */
	public static class SquareSumBindingFloat extends AAggregationBinding {
		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SquareSumBindingFloat(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			float in = this.input.readFloat(from);
			this.output.writeFloat(to, in * in);
		}

		@Override
		public void aggregate(int from, int to) {
			float in = this.input.readFloat(from);
			this.output.addFloat(to, in * in);
		}

		@Override
		public void disaggregate(int from, int to) {
			float in = this.input.readFloat(from);
			this.output.addFloat(to, -in * in);
		}
	}

	/**
	 * Double counterpart of the nullable long binding: a null input becomes a null destination on
	 * copy and is skipped on aggregate and disaggregate.
	 */
	public static class SquareSumBindingDoubleNullable extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SquareSumBindingDoubleNullable(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				double in = this.input.readDouble(from);
				this.output.writeDouble(to, in * in);
			}
		}

		@Override
		public void aggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				double in = this.input.readDouble(from);
				this.output.addDouble(to, in * in);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				double in = this.input.readDouble(from);
				this.output.addDouble(to, -in * in);
			}
		}
	}

	/**
	 * Float counterpart of the nullable bindings; non-null values are squared in float precision,
	 * as in SquareSumBindingFloat.
	 */
	public static class SquareSumBindingFloatNullable extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected SquareSumBindingFloatNullable(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				float in = this.input.readFloat(from);
				this.output.writeFloat(to, in * in);
			}
		}

		@Override
		public void aggregate(int from, int to) {
			if (!this.input.isNull(from)) {
				float in = this.input.readFloat(from);
				this.output.addFloat(to, in * in);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			// Mirrors aggregate, including the null check, so removing a null row changes nothing,
			// just as adding it did.
			if (!this.input.isNull(from)) {
				float in = this.input.readFloat(from);
				this.output.addFloat(to, -in * in);
			}
		}
	}
}
