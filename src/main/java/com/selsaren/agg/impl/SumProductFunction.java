package com.selsaren.agg.impl;

import com.ixdaro.agg.impl.AMultiSourceVectorAggregationBinding;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IMultiSourceAggregation;
import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;

import java.util.Arrays;
import java.util.List;

/**
 * {@link AggregationFunction} that computes the sum of the product of N {@link IMultiSourceAggregation#getSourceDataTypes() source
 * data types}.
 */

public class SumProductFunction extends AMultiSourceAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key */
	public static final String PLUGIN_KEY = "SUM_PRODUCT";

	/** Constructor. */
	public SumProductFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int[] sourceDataTypes) {
		// Fewer than 2 sources are rejected because a product of one value is a plain sum.
		if (sourceDataTypes.length < 2) {
			throw new IxdaRoRuntimeException(
					unsupportedSourceTypeCombination(sourceDataTypes),
					"Expecting at least 2 sources for the Sum Product aggregation function. Otherwise, SumFunction will be more efficient.");
		}
		// Dictionary-encoded sources are rejected before any per-position check.
		if (Arrays.stream(sourceDataTypes).anyMatch(Types::isDictionary)) {
			throw unsupportedSourceTypeCombination(sourceDataTypes);
		} else {
			// Every source but the last must be a scalar number, since it serves as a multiplier
			// for the last one.
			for (int i = 0; i < sourceDataTypes.length - 1; i++) {
				if (Types.isArray(sourceDataTypes[i])) {
					throw new IxdaRoRuntimeException(
							unsupportedSourceTypeCombination(sourceDataTypes),
							"Sum Product aggregation function can only be used with arrays if the source containing arrays is found at the last position.");
				} else if (!Types.isNumericalType(sourceDataTypes[i])) {
					throw new IxdaRoRuntimeException(
							unsupportedSourceTypeCombination(sourceDataTypes),
							"Sum Product aggregation function can only be used with numerical values.");
				}
			}
			// The last source may be a scalar or an array of numbers.
			final int typeOfLastSource = sourceDataTypes[sourceDataTypes.length - 1];

			// Check that last source type is a numerical (scalar or array) type.
			if (!AggregationUtils.ORDERED_NUMERICAL_VECTOR_TYPES.contains(ExtendedContentType.fromType(typeOfLastSource))
					&& !AggregationUtils.ORDERED_NUMERICAL_TYPES.contains(ExtendedContentType.fromType(typeOfLastSource))) {
				throw new IxdaRoRuntimeException(
						unsupportedSourceTypeCombination(sourceDataTypes),
						"Sum Product aggregation function can only be used with numerical values. The last source can either be numerical or contain arrays of numerical values.");
			}
			return inferAggregatedType(sourceDataTypes);
		}
	}

	/**
	 * Infers the aggregated type for the given source data types. The {@link Types#TYPE_NULLABLE_OPTION} is
	 * propagated such that the result is nullable only if a {@link Types#TYPE_NULLABLE_OPTION nullable} source
	 * has been provided, <b>even if that nullable source is only present as the first arguments of a
	 * multi-source aggregation.</b>
	 *
	 * @param sourceDataTypes The source data types.
	 * @return The appropriate aggregated type for the source data types, as defined in {@link Types types}.
	 */
	public static int inferAggregatedType(final int[] sourceDataTypes) {
		// The widest scalar type is taken across all sources; when arrays are present, the wider
		// of it and the widest vector type picks the element type of the resulting array.
		ExtendedContentType widestType = AggregationUtils.getWidestNumericalType(sourceDataTypes);
		boolean containArray =  Arrays.stream(sourceDataTypes).anyMatch(Types::isArray);
		if (containArray) { // In the case we work on vector, we need to check the other types
			final ExtendedContentType widestVectorType = AggregationUtils.getWidestNumericalVectorType(sourceDataTypes);
			// The two ordered lists are compared by index, which assumes they list the same
			// element types in the same order. For example, a double scalar with an integer array
			// gives the double position, and so a double array.
			final int widestIndex = Math.max(
					AggregationUtils.ORDERED_NUMERICAL_TYPES.indexOf(widestType),
					AggregationUtils.ORDERED_NUMERICAL_VECTOR_TYPES.indexOf(widestVectorType));
			// The index from either list is used to look up the vector list, so the result is
			// always an array type when any source is an array.
			widestType = AggregationUtils.ORDERED_NUMERICAL_VECTOR_TYPES.get(widestIndex);
		}
		// A single nullable source makes the whole result nullable, whatever its position.
		final boolean isNullable = Arrays.stream(sourceDataTypes).anyMatch(Types::isNullable);
		switch (widestType) {
		case DOUBLE:
			return isNullable ? Types.TYPE_DOUBLE_NULLABLE : Types.TYPE_DOUBLE;
		case FLOAT:
			return isNullable ? Types.TYPE_FLOAT_NULLABLE : Types.TYPE_FLOAT;
		// Integer products are widened to long, to leave more room before overflow.
		case INTEGER:
		case LONG:
			return isNullable ? Types.TYPE_LONG_NULLABLE : Types.TYPE_LONG;
		// Array results carry no nullable variant; nulls are handled in the vector binding by
		// skipping or writing a null aggregate.
		case DOUBLE_ARRAY:
			return Types.TYPE_DOUBLE_ARRAY;
		case FLOAT_ARRAY:
			return Types.TYPE_FLOAT_ARRAY;
		case INTEGER_ARRAY:
		case LONG_ARRAY:
			return Types.TYPE_LONG_ARRAY;
		default:
			throw unsupportedSourceTypeCombination(SumProductFunction.class.getSimpleName(), sourceDataTypes);
		}
	}

	@Override
	public IMultiSourceAggregation createAggregation(
			final List<String> sourceFieldNames,
			final int[] sourceDataTypes) {
		// The aggregated type is recomputed here, so the same validation applies before any
		// aggregation is built.
		final int aggregatedType = getAggregatedType(sourceDataTypes);
		switch (ExtendedContentType.fromType(aggregatedType)) {
		case DOUBLE:
			return Types.isNullable(aggregatedType) ? new SumProductAggregationDoubleNullable(sourceFieldNames, sourceDataTypes, this) : new SumProductAggregationDouble(sourceFieldNames, sourceDataTypes, this);
		case FLOAT:
			return Types.isNullable(aggregatedType) ? new SumProductAggregationFloatNullable(sourceFieldNames, sourceDataTypes, this) : new SumProductAggregationFloat(sourceFieldNames, sourceDataTypes, this);
		case LONG:
			return Types.isNullable(aggregatedType) ? new SumProductAggregationLongNullable(sourceFieldNames, sourceDataTypes, this) : new SumProductAggregationLong(sourceFieldNames, sourceDataTypes, this);
		case DOUBLE_ARRAY:
			return new SumProductAggregationVectorDouble(sourceFieldNames, sourceDataTypes, this);
		case FLOAT_ARRAY:
			return new SumProductAggregationVectorFloat(sourceFieldNames, sourceDataTypes, this);
		case LONG_ARRAY:
			return new SumProductAggregationVectorLong(sourceFieldNames, sourceDataTypes, this);
		default:
			throw unsupportedSourceTypeCombination(sourceDataTypes);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for summation.
	 *
	 */
	protected static class SumProductAggregationDoubleNullable extends AMultiSourceAggregation {

		public SumProductAggregationDoubleNullable(
				final List<String> sourceFieldNames,
				final int[] sourceDataTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceFieldNames, sourceDataTypes, Types.TYPE_DOUBLE_NULLABLE, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingDoubleNullable(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader input, final IArrayWriter output) {
			// Aggregates bindings are the same as SUM because the products have already
			// been computed when writing source values to aggregates.
			return new SumFunction.SumBindingDoubleNullable(input, output);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			// The final argument requests a nullable chunk, matching the nullable aggregated type.
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, true);
		}
	}

	public static class SumProductBindingDoubleNullable extends AAggregationBinding {
		/** Input array of the aggregation */
		protected final IArrayReader[] sources;
		/** Output array of the aggregation */
		protected final IArrayWriter aggregates;

		public SumProductBindingDoubleNullable(final IArrayReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			// The product starts at 1, the neutral element of multiplication.
			double result = 1d;
			for (IArrayReader source : sources) {
				// A null in any source makes the copied aggregate null, and the loop stops at the
				// first one.
				if (source.isNull(from)) {
					this.aggregates.write(to, null);
					return;
				}
				result *= source.readDouble(from);
			}
			this.aggregates.writeDouble(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			double result = 1d;
			for (IArrayReader source : sources) {
				// A row with any null source adds nothing, leaving the aggregate unchanged;
				// disaggregate skips the same rows so the two stay symmetric.
				if (source.isNull(from)) return;
				result *= source.readDouble(from);
			}
			this.aggregates.addDouble(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			double result = 1d;
			for (IArrayReader source : sources) {
				if (source.isNull(from)) return;
				result *= source.readDouble(from);
			}
			// Removal adds the negated product, the exact reverse of aggregate for the same row.
			this.aggregates.addDouble(to, -result);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for summation.
	 *
	 */
	protected static class SumProductAggregationDouble extends AMultiSourceAggregation {

		public SumProductAggregationDouble(
				final List<String> sourceFieldNames,
				final int[] sourceDataTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceFieldNames, sourceDataTypes, Types.TYPE_DOUBLE, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingDouble(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader input, final IArrayWriter output) {
			// Aggregates bindings are the same as SUM because the products have already
			// been computed when writing source values to aggregates.
			return new SumFunction.SumBindingDouble(input, output);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			// A non-nullable chunk, matching the non-nullable aggregated type.
			return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, false);
		}
	}

	public static class SumProductBindingDouble extends AAggregationBinding {
		/** Input array of the aggregation */
		protected final IArrayReader[] sources;
		/** Output array of the aggregation */
		protected final IArrayWriter aggregates;

		public SumProductBindingDouble(final IArrayReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			double result = 1d;
			for (IArrayReader source : sources) {
				// Without null checks the product uses whatever value each reader returns for the
				// row.
				result *= source.readDouble(from);
			}
			this.aggregates.writeDouble(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			double result = 1d;
			for (IArrayReader source : sources) {
				result *= source.readDouble(from);
			}
			this.aggregates.addDouble(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			double result = 1d;
			for (IArrayReader source : sources) {
				result *= source.readDouble(from);
			}
			this.aggregates.addDouble(to, -result);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for nullable summation of floats.
	 *
	 */
	protected static class SumProductAggregationFloatNullable extends AMultiSourceAggregation {

		public SumProductAggregationFloatNullable(
				final List<String> sourceFieldNames,
				final int[] sourceDataTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceFieldNames, sourceDataTypes, Types.TYPE_FLOAT_NULLABLE, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingFloatNullable(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader input, final IArrayWriter output) {
			// Aggregates bindings are the same as SUM because the products have already
			// been computed when writing source values to aggregates.
			return new SumFunction.SumBindingFloatNullable(input, output);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, true);
		}
	}

	public static class SumProductBindingFloatNullable extends AAggregationBinding {
		/** Input array of the aggregation */
		protected final IArrayReader[] sources;
		/** Output array of the aggregation */
		protected final IArrayWriter aggregates;

		public SumProductBindingFloatNullable(final IArrayReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			float result = 1f;
			for (IArrayReader source : sources) {
				if (source.isNull(from)) {
					this.aggregates.write(to, null);
					return;
				}
				result *= source.readFloat(from);
			}
			this.aggregates.writeFloat(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			float result = 1f;
			for (IArrayReader source : sources) {
				if (source.isNull(from)) return;
				result *= source.readFloat(from);
			}
			this.aggregates.addFloat(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			float result = 1f;
			for (IArrayReader source : sources) {
				if (source.isNull(from)) return;
				result *= source.readFloat(from);
			}
			this.aggregates.addFloat(to, -result);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for summation of floats.
	 *
	 */
	protected static class SumProductAggregationFloat extends AMultiSourceAggregation {

		public SumProductAggregationFloat(
				final List<String> sourceFieldNames,
				final int[] sourceDataTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceFieldNames, sourceDataTypes, Types.TYPE_FLOAT, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingFloat(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader input, final IArrayWriter output) {
			// Aggregates bindings are the same as SUM because the products have already
			// been computed when writing source values to aggregates.
			return new SumFunction.SumBindingFloat(input, output);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, false);
		}
	}

	public static class SumProductBindingFloat extends AAggregationBinding {
		/** Input array of the aggregation */
		protected final IArrayReader[] sources;
		/** Output array of the aggregation */
		protected final IArrayWriter aggregates;

		public SumProductBindingFloat(final IArrayReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			float result = 1f;
			for (IArrayReader source : sources) {
				result *= source.readFloat(from);
			}
			this.aggregates.writeFloat(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			float result = 1f;
			for (IArrayReader source : sources) {
				result *= source.readFloat(from);
			}
			this.aggregates.addFloat(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			float result = 1f;
			for (IArrayReader source : sources) {
				result *= source.readFloat(from);
			}
			this.aggregates.addFloat(to, -result);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for nullable summation.
	 *
	 */
	protected static class SumProductAggregationLongNullable extends AMultiSourceAggregation {

		public SumProductAggregationLongNullable(
				final List<String> sourceFieldNames,
				final int[] sourceDataTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceFieldNames, sourceDataTypes, Types.TYPE_LONG_NULLABLE, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingLongNullable(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader input, final IArrayWriter output) {
			// Aggregates bindings are the same as SUM because the products have already
			// been computed when writing source values to aggregates.
			return new SumFunction.SumBindingLongNullable(input, output);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, true);
		}
	}

	public static class SumProductBindingLongNullable extends AAggregationBinding {
		/** Input array of the aggregation */
		protected final IArrayReader[] sources;
		/** Output array of the aggregation */
		protected final IArrayWriter aggregates;

		public SumProductBindingLongNullable(final IArrayReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			// Long products wrap silently on overflow.
			long result = 1l;
			for (IArrayReader source : sources) {
				if (source.isNull(from)) {
					this.aggregates.write(to, null);
					return;
				}
				result *= source.readLong(from);
			}
			this.aggregates.writeLong(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			long result = 1l;
			for (IArrayReader source : sources) {
				if (source.isNull(from)) return;
				result *= source.readLong(from);
			}
			this.aggregates.addLong(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			long result = 1l;
			for (IArrayReader source : sources) {
				if (source.isNull(from)) return;
				result *= source.readLong(from);
			}
			this.aggregates.addLong(to, -result);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for summation of integers.
	 *
	 */
	protected static class SumProductAggregationLong extends AMultiSourceAggregation {

		public SumProductAggregationLong(
				final List<String> sourceFieldNames,
				final int[] sourceDataTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceFieldNames, sourceDataTypes, Types.TYPE_LONG, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingLong(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader input, final IArrayWriter output) {
			// Aggregates bindings are the same as SUM because the products have already
			// been computed when writing source values to aggregates.
			return new SumFunction.SumBindingLong(input, output);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, false);
		}
	}

	public static class SumProductBindingLong extends AAggregationBinding {
		/** Input array of the aggregation */
		protected final IArrayReader[] sources;
		/** Output array of the aggregation */
		protected final IArrayWriter aggregates;

		public SumProductBindingLong(final IArrayReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			long result = 1l;
			for (IArrayReader source : sources) {
				result *= source.readLong(from);
			}
			this.aggregates.writeLong(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			long result = 1l;
			for (IArrayReader source : sources) {
				result *= source.readLong(from);
			}
			this.aggregates.addLong(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			long result = 1l;
			for (IArrayReader source : sources) {
				result *= source.readLong(from);
			}
			this.aggregates.addLong(to, -result);
		}
	}

	/**
	 * Computes the sum of Compressed numerical vectors (VectorDouble, VectorFloat or VectorLong) multiplied by a scalar numerical
	 * value taking possible null values into account.
	 *
	 */
	public static class SumProductAggregationVectorDouble extends AMultiSourceAggregation {

		public SumProductAggregationVectorDouble(final List<String> sourceFieldNames,
				final int[] sourceDataTypes, final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceFieldNames, sourceDataTypes, Types.TYPE_DOUBLE_ARRAY, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingVectorDouble(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader input, final IArrayWriter output) {
			// Rows were already scaled when bound from sources, so merging aggregates is a plain
			// vector sum.
			return new SumVectorAggregationBinding(input, output);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			// Vector aggregates use a marked vector chunk of the aggregated array type.
			return ChunkFactories.chunkMarkedVectorFactory(getAggregatedDataType(), isTransient, allocationSettings);
		}
	}

	/**
	 * Computes the sum of Compressed numerical vectors (VectorDouble, VectorFloat or VectorLong) multiplied by a scalar numerical
	 * value taking possible null values into account.
	 *
	 */
	public static class SumProductAggregationVectorFloat extends AMultiSourceAggregation {

		public SumProductAggregationVectorFloat(final List<String> sourceFieldNames,
				final int[] sourceDataTypes, final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceFieldNames, sourceDataTypes, Types.TYPE_FLOAT_ARRAY, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingVectorFloat(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader input, final IArrayWriter output) {
			return new SumVectorAggregationBinding(input, output);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.chunkMarkedVectorFactory(getAggregatedDataType(), isTransient, allocationSettings);
		}
	}

	/**
	 * Computes the sum of Compressed numerical vectors (VectorDouble, VectorFloat or VectorLong) multiplied by a scalar numerical
	 * value taking possible null values into account.
	 *
	 */
	public static class SumProductAggregationVectorLong extends AMultiSourceAggregation {

		public SumProductAggregationVectorLong(final List<String> sourceFieldNames,
				final int[] sourceDataTypes, final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceFieldNames, sourceDataTypes, Types.TYPE_LONG_ARRAY, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IArrayReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingVectorLong(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader input, final IArrayWriter output) {
			return new SumVectorAggregationBinding(input, output);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.chunkMarkedVectorFactory(getAggregatedDataType(), isTransient, allocationSettings);
		}
	}

	/**
	 * Computes the sum of Compressed numerical vectors (VectorDouble, VectorFloat or VectorLong) multiplied by a scalar numerical
	 * value taking possible null values into account.
	 *
	 */
	public static class SumProductBindingVectorDouble extends ASumProductBindingVector {

		/**
		 * Constructor.
		 *
		 * @param sources The source fields of the aggregation.
		 * @param aggregates The aggregate field of the aggregation.
		 */
		public SumProductBindingVectorDouble(final IArrayReader[] sources, final IArrayWriter aggregates) {
			super(sources, aggregates);
		}

		@Override
		protected void scaleVector(final IVector vectorToWrite, final int fromPosition) {
			double factor = 1d;
			// The factor is the product of every source except the last, which is the vector being
			// scaled. For example, scalars 2 and 3 with vector [1, 4] give [6, 24].
			for (int i = 0; i < getSourceCount() - 1; i++) {
				final IArrayReader column = getSource(i);
				factor *= column.readDouble(fromPosition);
			}
			vectorToWrite.scale(factor);
		}
	}

	/**
	 * Computes the sum of Compressed numerical vectors (VectorDouble, VectorFloat or VectorLong) multiplied by a scalar numerical
	 * value taking possible null values into account.
	 *
	 */
	public static class SumProductBindingVectorFloat extends ASumProductBindingVector {

		/**
		 * Constructor.
		 *
		 * @param sources The source fields of the aggregation.
		 * @param aggregates The aggregate field of the aggregation.
		 */
		public SumProductBindingVectorFloat(final IArrayReader[] sources, final IArrayWriter aggregates) {
			super(sources, aggregates);
		}

		@Override
		protected void scaleVector(final IVector vectorToWrite, final int fromPosition) {
			float factor = 1f;
			for (int i = 0; i < getSourceCount() - 1; i++) {
				final IArrayReader column = getSource(i);
				factor *= column.readFloat(fromPosition);
			}
			vectorToWrite.scale(factor);
		}
	}

	/**
	 * Computes the sum of Compressed numerical vectors (VectorDouble, VectorFloat or VectorLong) multiplied by a scalar numerical
	 * value taking possible null values into account.
	 *
	 */
	public static class SumProductBindingVectorLong extends ASumProductBindingVector {

		/**
		 * Constructor.
		 *
		 * @param sources The source fields of the aggregation.
		 * @param aggregates The aggregate field of the aggregation.
		 */
		public SumProductBindingVectorLong(final IArrayReader[] sources, final IArrayWriter aggregates) {
			super(sources, aggregates);
		}

		@Override
		protected void scaleVector(final IVector vectorToWrite, final int fromPosition) {
			// The product of long factors wraps silently on overflow, as Java long multiplication
			// does.
			long factor = 1l;
			for (int i = 0; i < getSourceCount() - 1; i++) {
				final IArrayReader column = getSource(i);
				factor *= column.readLong(fromPosition);
			}
			vectorToWrite.scale(factor);
		}
	}

	/**
	 * Shared vector logic: the last source is the vector, every other source is a scalar factor
	 * applied through scaleVector.
	 */
	protected abstract static class ASumProductBindingVector extends AMultiSourceVectorAggregationBinding {


		/**
		 * Constructor.
		 *
		 * @param sources The source fields of the aggregation.
		 * @param aggregates The aggregate field of the aggregation.
		 */
		protected ASumProductBindingVector(final IArrayReader[] sources, final IArrayWriter aggregates) {
			super(sources, aggregates);
		}

		@Override
		protected final void doCopy(final int fromPosition, final int toPosition) {
			// Any null among the sources, scalar or vector, makes the copied aggregate null, so a
			// row with a missing factor never contributes a partial product.
			final int sourceCount = getSourceCount();
			for (int i = 0; i < sourceCount; i++) {
				final IArrayReader column = getSource(i);
				if (column.isNull(fromPosition)) {
					writeReadOnlyAggregate(toPosition, null);
					return;
				}
			}
			// Only the last source is read as a vector; every source before it is a scalar factor,
			// which getAggregatedType enforces by rejecting arrays anywhere but the last position.
			final IVector sourceVector = getSource(sourceCount - 1).readVector(fromPosition);
			// An empty last-source vector is written as is, but control then falls through to
			// clone, scale and write again, so the branch has no effect on the final stored
			// aggregate unless the write methods behave differently for empty vectors.
			if (sourceVector.size() == 0) {
				writeReadOnlyAggregate(toPosition, sourceVector);
			}
			// The source vector is cloned before scaling because scaleVector mutates its argument
			// in place, and scaling the read vector directly would alter the source data.
			final IVector vectorToWrite = cloneAggregate(sourceVector);
			scaleVector(vectorToWrite, fromPosition);
			writeWritableAggregate(toPosition, vectorToWrite);
		}

		/**
		 * Implementations scale the given vector in place by the product of all scalar sources at
		 * the position.
		 */
		protected abstract void scaleVector(IVector sourceVector, int fromPosition);

		@Override
		protected final void doAggregate(final int fromPosition, final int toPosition) {
			for (int i = 0; i < getSourceCount(); i++) {
				final IArrayReader column = getSource(i);
				if (column.isNull(fromPosition)) return;
			}
			final IVector sourceVector = getSource(getSourceCount() - 1).readVector(fromPosition);
			// Empty vectors contribute nothing to a sum, so the row is skipped.
			if (sourceVector.size() == 0) return;

			final IVector readOnlyToVector = readReadOnlyAggregate(toPosition);
			// A missing or empty aggregate has nothing to add to, so the row is copied instead,
			// which also applies the null check and scaling.
			if (readOnlyToVector == null || readOnlyToVector.size() == 0) {
				doCopy(fromPosition, toPosition);
			} else {
				final IVector clonedSourceVector = cloneAggregate(sourceVector);
				scaleVector(clonedSourceVector, fromPosition);

				// When the incoming scaled vector is longer than the current aggregate, the longer
				// one becomes the stored aggregate and the shorter one is added into it, so the
				// result keeps the larger size. For example, a stored size 3 plus an incoming size
				// 5 gives a stored size 5.
				if (clonedSourceVector.size() > readOnlyToVector.size()) {
					writeWritableAggregate(toPosition, clonedSourceVector);
					clonedSourceVector.plus(readOnlyToVector);
				} else {
					// Otherwise the current aggregate is at least as long, so the scaled vector is
					// added into a writable view of it in place.
					readWritableAggregate(toPosition).plus(clonedSourceVector);
				}
			}
		}

		@Override
		protected final void doDisaggregate(final int fromPosition, final int toPosition) {
			// The same null check as in aggregation, so only rows that were added can be removed.
			for (int i = 0; i < getSourceCount(); i++) {
				final IArrayReader column = getSource(i);
				// Rows with a null source were skipped when aggregating, so there is nothing to remove.
				if (column.isNull(fromPosition)) return;
			}
			final IVector sourceVector = getSource(getSourceCount() - 1).readVector(fromPosition);
			if (sourceVector.size() == 0) return;

			final IVector readOnlyToVector = readReadOnlyAggregate(toPosition);
			// A non-empty row is being removed, so an aggregate must exist at the target; reaching
			// a null one means the aggregate and disaggregate calls are out of step.
			if (readOnlyToVector == null) throw new IllegalStateException("Disaggregating from a null vector is not possible.");
			if (readOnlyToVector.size() == 0) return;
			// Disaggregation subtracts element by element, so the aggregate must be at least as
			// long as the vector being removed; otherwise the row could never have been added into
			// it.
			if (readOnlyToVector.size() < sourceVector.size()) throw new IllegalArgumentException("Cannot disaggregate from a vector that is smaller than the disaggregated element.");

			// Identity, not equality: when the stored aggregate is the very same vector object as
			// the source, the target holds only this row, so the entry is removed instead of
			// subtracting down to zeros.
			if (sourceVector == readOnlyToVector) {
				removeAggregate(toPosition);
			} else {
				// As in aggregation, the removed amount is the scaled product, so it is cloned and
				// scaled before the subtraction.
				final IVector clonedSourceVector = cloneAggregate(sourceVector);
				scaleVector(clonedSourceVector, fromPosition);
				readWritableAggregate(toPosition).minus(clonedSourceVector);
			}
		}
	}
}
