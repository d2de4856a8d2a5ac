package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;

import java.util.List;

/** Utility class gathering indications on usual aggregation types. */
final class AggregationUtils {

	/** Numerical vector types, ordered from the narrowest to the widest. */
	static final List<ExtendedContentType> ORDERED_NUMERICAL_VECTOR_TYPES =
			List.of(
					ExtendedContentType.INTEGER_ARRAY,
					ExtendedContentType.LONG_ARRAY,
					ExtendedContentType.FLOAT_ARRAY,
					ExtendedContentType.DOUBLE_ARRAY);

	/**
	 * Numerical scalar types, ordered from the narrowest to the widest.
	 */
	static final List<ExtendedContentType> ORDERED_NUMERICAL_TYPES =
			List.of(
					ExtendedContentType.INTEGER,
					ExtendedContentType.LONG,
					ExtendedContentType.FLOAT,
					ExtendedContentType.DOUBLE);

	/**
	 * Computed the scalar type required for accumulation currently the widest of the given types.
	 * 
	 * @param types The types of the fields to accumulate.
	 * @return The detailed type of the accumulator to use.
	 */
	static ExtendedContentType getWidestNumericalType(final int[] types) {
		int widestNumericalTypeIndex = -1;
		for (final int type : types) {
			// Types outside the list give index -1, which Math.max ignores; for {int, float} the
			// result is index 2, FLOAT.
			final int indexInTypeList = ORDERED_NUMERICAL_TYPES.indexOf(ExtendedContentType.fromType(type));
			widestNumericalTypeIndex = Math.max(widestNumericalTypeIndex, indexInTypeList);
		}
		// Thrown when no given type is numeric, including on an empty array.
		if (widestNumericalTypeIndex < 0) {
			throw new IllegalArgumentException(Types.toString(types));
		}
		return ORDERED_NUMERICAL_TYPES.get(widestNumericalTypeIndex);
	}

	/**
	 * Computed the vector type required for accumulation, currently the widest of the given types.
	 * 
	 * @param types The types of the fields to accumulate.
	 * @return The detailed type of the accumulator to use.
	 */
	static ExtendedContentType getWidestNumericalVectorType(final int[] types) {
		int widestVectorNumericalTypeIndex = -1;
		for (final int type : types) {
			// Same widest-type rule on the array list; for {INTEGER_ARRAY, LONG_ARRAY} the result
			// is LONG_ARRAY.
			final int indexInVectorTypeList = ORDERED_NUMERICAL_VECTOR_TYPES.indexOf(ExtendedContentType.fromType(type));
			widestVectorNumericalTypeIndex = Math.max(widestVectorNumericalTypeIndex, indexInVectorTypeList);
		}
		if (widestVectorNumericalTypeIndex < 0) {
			throw new IllegalArgumentException(Types.toString(types));
		}
		return ORDERED_NUMERICAL_VECTOR_TYPES.get(widestVectorNumericalTypeIndex);
	}

	/**
	 * Tests whether the {@link IArrayReader vector} contains a null value.
	 *
	 * @param facts Vector to test for null.
	 * @param size Number of element in {@code facts}
	 * @return If {@code facts} contains at least one null entry.
	 */
	public static boolean hasNull(final IArrayReader facts, int size) {
		for(int j = 0; j < size; ++j) {
			if (facts.isNull(j)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computes the product of the {@link IArrayReader vector}'s elements.
	 *
	 * @param facts Vector to multiply.
	 * @param size Size of the vector being iterated over.
	 * @return Product of all entries in {@code facts}.
	 */
	public static double product(final IArrayReader facts, final int size) {
		// The product starts at 1, so a size of 0 returns 1.0; nulls are not checked here, see
		// hasNull.
		double temp = 1;
		for(int k = 0; k < size; ++k) {
			temp*=facts.readDouble(k);
		}
		return temp;
	}

	/**
	 * Private constructor.
	 */
	private AggregationUtils() {}

}
