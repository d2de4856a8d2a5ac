package com.selsaren.vector;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.util.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The binding describes how to add two instances of the same vector.
 *
 */
public interface IVectorBinding {

	/**
	 * Apply the binary operator with the content of the vector. For convenience the first argument is in first position. Limit on the smallest array boundary.
	 *
	 * Implementation can require boxing and unboxing.
	 *
	 * @param reference the vector to modify
	 * @param array the second vector as a vector
	 * @param fma the binary operator
	 */
	void applyAsDouble(IVector reference, IVector array, DoubleBinaryOperator fma);

	/**
	 * Apply the binary operator with the content of the vector. For convenience the first argument is in first position. Limit on the smallest array boundary.
	 *
	 * Implentation can require boxing and unboxing
	 *
	 * @param reference the vector to modify
	 * @param array the second vector as a vector
	 * @param fma the binary operator
	 */
	void applyAsFloat(IVector reference, IVector array, FloatBinaryOperator fma);

	/**
	 * Apply the binary operator with the content of the vector. For convenience the first argument is in first position. Limit on the smallest array boundary.
	 *
	 * Implentation can require boxing and unboxing
	 *
	 * @param reference the vector to modify
	 * @param array the second vector
	 * @param fma the binary operator
	 */
	void applyAsLong(IVector reference, IVector array, LongBinaryOperator fma);

	/**
	 * Apply the binary operator with the content of the vector. For convenience the first argument is in first position. Limit on the smallest array boundary.
	 * Default implementation uses <code>applyAsDouble</code> with the primitive double cast of the int.
	 *
	 * @param reference the vector to modify
	 * @param array the second vector as a vector
	 * @param fma the binary operator
	 */
	void applyAsInt(IVector reference, IVector array, IntBinaryOperator fma);

	/**
	 * Apply the adding operator with the content of the vector. This is the update method One vector is then modified using the operator + with the
	 * content of the second.
	 *
	 * @param target vector to be updated
	 * @param vector will be used to update the first one
	 */
	void plus(IVector target, IVector vector) throws IndexOutOfBoundsException;

	/**
	 * Update the <b>target</b> vector with the value of the <b>vector</b> vector using the operator + on all positive values.
	 * Once, one of the vector has reached its boundary or its negative value, the computation stops.
	 *
	 * @param target vector to be updated
	 * @param vector will be used to update the first one
	 */
	void plusPositiveValues(IVector target, IVector vector);

	/**
	 * Update the <b>target</b> vector with the value of the <b>vector</b> vector using the operator + on all negative values.
	 * Once, one of the vector has reached its boundary or its positive value, the computation stops.
	 *
	 * @param target vector to be updated
	 * @param vector will be used to update the first one
	 */
	void plusNegativeValues(IVector target, IVector vector);

	/**
	 * Apply the substraction operator with the content of the vector. This is the update method One vector is then modified using the operator - with the
	 * content of the second.
	 *
	 * @param target vector to be updated
	 * @param vector will be used to update the first one
	 */
	void minus(IVector target, IVector vector) throws IndexOutOfBoundsException;

	/**
	 * Update the <b>target</b> vector with the value of the <b>vector</b> vector using the operator - with all positive values.
	 * Once, one of the vector has reached its boundary or its negative value, the computation stops.
	 *
	 * @param target vector to be updated
	 * @param vector will be used to update the first one
	 */
	void minusPositiveValues(IVector target, IVector vector);

	/**
	 * Update the <b>target</b> vector with the value of the <b>vector</b> vector using the operator - with all negative values.
	 * Once, one of the vector has reached its boundary or its positive value, the computation stops.
	 *
	 * @param target vector to be updated
	 * @param vector will be used to update the first one
	 */
	void minusNegativeValues(IVector target, IVector vector);

	/**
	 * Copy array content from <code>sourceImpl</code> to <code>targetImpl</code>.
	 * @param sourceImpl vector storing the content
	 * @param targetImpl vector receiving the content
	 */
	void copyFrom(IVector targetImpl, IVector sourceImpl);

	/**
	 * Compares the content of the two vectors for equality.
	 *
	 * @param vector1 one of the vector.
	 * @param vector2 the other one.
	 * @return true if the content of the two vectors are equal.
	 */
	@Deprecated(since = "6.0.2", forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Method does not respect Double.equals for double vectors that contain 0.0d, -0.0d, or NaN.")
	boolean equals(IVector vector1, IVector vector2);
}
