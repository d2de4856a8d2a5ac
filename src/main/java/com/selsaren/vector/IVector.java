package com.selsaren.vector;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.util.IPrimitiveIterator;

import java.io.Serializable;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector Interface.
 */
public interface IVector extends IArrayReader, IArrayWriter, IMemoryMonitored, Serializable {

	/**
	 * Returns a view of this vector defined by the specified start (inclusive) and end (exclusive). The resulting view has length
	 * end - start. The 0th element of the view corresponds to the start-th element of this vector.
	 *
	 * @param start the index (inclusive) at which the view begins; must be positive
	 * @param end the index (exclusive) at which the view stops; must be not greater than length and greater or equal to start
	 */
	IVector subVector(int start, int end);

	/**
	 * Outputs a sorted version of this vector.
	 *
	 * @return sorted vector
	 */
	ITransientVector sort();

	/**
	 * Selects and sorts the top k elements of the vector. Note: If number of elements is less than N, returns all of them.
	 *
	 * @param n number of top elements
	 * @return the values of k maximum values in decreasing order.
	 */
	IPrimitiveIterator topK(int n);

	/**
	 * Selects and returns the indices of the top k elements of the vector sorted in decreasing order. Note: If number of elements is less than N,
	 * returns all of them sorted (indices will be unique).
	 *
	 * @param n number of top elements
	 * @return the indices of k maximum values sorted in decreasing order of values.
	 */
	int[] topKIndices(int n);

	/**
	 * Selects and returns the bottom k elements of the vector sorted in decreasing order. Note: If number of elements is less than N, returns all
	 * of them sorted.
	 *
	 * @param n number of bottom elements
	 * @return the values of k min values sorted in decreasing order.
	 */
	IPrimitiveIterator bottomK(int n);

	/**
	 * Selects and returns the indices of the bottom k elements of the vector sorted in decreasing order. Note: If number of elements is less than
	 * N, returns all of them sorted (indices will be unique).
	 *
	 * @param n number of top elements
	 * @return the indices of k min values sorted in decreasing order of values.
	 */
	int[] bottomKIndices(int n);

	/**
	 * @return vector size
	 */
	int size();

	/**
	 * @return {@link TypeAliases type alias} of this vector's element type
	 */
	int getComponentType();

	/**
	 * @return The id of the IVectorBinding associated to the vector.
	 */
	int getBindingId();

	/**
	 * Copy the content of the vector to <code>array</code>. To prevent any data loss, a array boundary check is done and in case of mismatch, the offset is thrown.
	 *
	 * @param array the array to copy in
	 */
	void copyTo(Object[] array);

	/**
	 * Copy the content of the vector to <code>array</code>. To prevent any data loss, a array boundary check is done and in case of mismatch, the offset is thrown.
	 *
	 * @param array the array to copy in
	 */
	void copyTo(double[] array);

	/**
	 * Copy the content of the vector to <code>array</code>. To prevent any data loss, a array boundary check is done and in case of mismatch, the offset is thrown.
	 *
	 * @param array the array to copy in
	 */
	void copyTo(float[] array);

	/**
	 * Copy the content of the vector to <code>array</code>. To prevent any data loss, a array boundary check is done and in case of mismatch, the offset is thrown.
	 *
	 * @param array the array to copy in
	 */
	void copyTo(long[] array);

	/**
	 * Copy the content of the vector to <code>array</code>. To prevent any data loss, a array boundary check is done and in case of mismatch, the offset is thrown.
	 *
	 * @param array the array to copy in
	 */
	void copyTo(int[] array);

	/**
	 * Copy the content of  <code>vector</code> to the receiver vector. To prevent any data loss, a array boundary check is done and in
	 * case of mismatch, the offset is thrown.
	 *
	 * @param vector the vector to copy from
	 */
	void copyFrom(IVector vector);

	/**
	 * Copy the content of  <code>array</code> to the receiver vector. To prevent any data loss, a array boundary check is done and in case of mismatch, the offset is thrown.
	 *
	 * @param array the array to copy from
	 */
	void copyFrom(Object[] array);

	/**
	 * Copy the content of  <code>array</code> to the receiver vector. To prevent any data loss, a array boundary check is done and in case of mismatch, the offset is thrown.
	 *
	 * @param array the array to copy from
	 */
	void copyFrom(double[] array);

	/**
	 * Copy the content of  <code>array</code> to the receiver vector. To prevent any data loss, a array boundary check is done and in case of mismatch, the offset is thrown.
	 *
	 * @param array the array to copy from
	 */
	void copyFrom(float[] array);

	/**
	 * Copy the content of  <code>array</code> to the receiver vector. To prevent any data loss, a array boundary check is done and in case of mismatch, the offset is thrown.
	 *
	 * @param array the array to copy from
	 */
	void copyFrom(long[] array);

	/**
	 * Copy the content of  <code>array</code> to the receiver vector. To prevent any data loss, a array boundary check is done and in case of mismatch, the offset is thrown.
	 *
	 * @param array the array to copy from
	 */
	void copyFrom(int[] array);

	/**
	 * Apply the binary operator with the content of the vector. For convenience the first argument is in first position. Limit on the smallest array boundary.
	 * Implentation could requires boxing and unboxing
	 *
	 * @param array the second vector as a vector
	 * @param add the binary operator
	 */
	void applyAsDouble(IVector array, DoubleBinaryOperator add);

	/**
	 * Apply the binary operator with the content of the vector. For convenience the first argument is in first position. Limit on the smallest array boundary.
	 * Implentation could requires boxing and unboxing
	 *
	 * @param array the second vector as a vector
	 * @param add the binary operator
	 */
	void applyAsFloat(IVector array, FloatBinaryOperator add);

	/**
	 * Apply the binary operator with the content of the vector. For convenience the first argument is in first position. Limit on the smallest array boundary.
	 * Implentation could requires boxing and unboxing
	 *
	 * @param array the second vector as a vector
	 * @param add the binary operator
	 */
	void applyAsLong(IVector array, LongBinaryOperator add);

	/**
	 * Apply the binary operator with the content of the vector. For convenience the first argument is in first position. Limit on the smallest array boundary.
	 * Implentation could requires boxing and unboxing
	 *
	 * @param array the second vector as a vector
	 * @param add the binary operator
	 */
	void applyAsInt(IVector array, IntBinaryOperator add);

	/**
	 * Exports the vector to an array of boxed objects.
	 *
	 * @return the data defining the vector as an array of objects
	 */
	Object[] toArray();

	/**
	 * Exports the vector to an array of double.
	 *
	 * @return the data defining the vector as an array of primitive <code>double</code>
	 */
	double[] toDoubleArray();

	/**
	 * Exports the vector to an array of float.
	 *
	 * @return the data defining the vector as an array of primitive <code>float</code>
	 */
	float[] toFloatArray();

	/**
	 * Exports the vector to an array of long.
	 *
	 * @return the data defining the vector as an array of primitive <code>long</code>
	 */
	long[] toLongArray();

	/**
	 * Exports the vector to an array of int.
	 *
	 * @return the data defining the vector as an array of int
	 */
	int[] toIntArray();

	/**
	 * Returns a copy of this vector on the heap.
	 *
	 * @return a copy of this vector on the heap.
	 */
	IVector cloneOnHeap();

	/**
	 * Returns the type of allocation used for the vector.
	 *
	 * @return the type of allocation
	 */
	AllocationType getAllocation();

	/**
	 * Adds a vector of same type and size using the operator +.
	 *
	 * @param vector it has to have same content type and size.
	 * @exception java.lang.IndexOutOfBoundsException if the sizes are not equal.
	 */
	void plus(IVector vector);

	/**
	 * Adds the strictly positive values of <code>other</code> vector to the current one so as to retain only the positive values of the result.
	 * <p>
	 * The other vector can have a different size than the current vector.
	 * </p><p>
	 * The resulting vector is filtered so as to have the same size as the current vector by only retaining the first elements.
	 * </p>
	 *
	 * @param vector it can have different content type and size.
	 */
	void plusPositiveValues(IVector vector);

	/**
	 * Adds the strictly negative values of <code>other</code> vector to the current one so as to retain only the negative values of the result.
	 * <p>
	 * The other vector can have a different size than the current vector.
	 * </p><p>
	 * The resulting vector is filtered so as to have the same size as the current vector by only retaining the first elements.
	 * </p>
	 *
	 * @param vector it can have different content type and size.
	 */
	void plusNegativeValues(IVector vector);

	/**
	 * Subtracts a vector of same type and size using the operator -
	 *
	 * @param vector it has to have same content type and size.
	 * @exception java.lang.IndexOutOfBoundsException if the sizes are not equal.
	 */
	void minus(IVector vector);

	/**
	 * Subtracts from the current vector only the strictly positive values of <code>other</code>.
	 * <p>
	 * The other vector value can have a different size than the current one.
	 * </p><p>
	 * The resulting vector is filtered so as to have the same size as the current vector by only retaining the first elements.
	 * </p>
	 *
	 * @param vector it can have different content type and size.
	 */
	void minusPositiveValues(IVector vector);

	/**
	 * Subtracts from the current vector only the strictly negative values of <code>other</code>.
	 * <p>
	 * The other vector value can have a different size than the current one.
	 * </p><p>
	 * The resulting vector is filtered so as to have the same size as the current vector by only retaining the first elements.
	 * </p>
	 *
	 * @param vector it can have different content type and size.
	 */
	void minusNegativeValues(IVector vector);

	/**
	 * Fill the receiver vector with primitive <code>double</code>.
	 *
	 * @param value the constant to fill in
	 */
	void fillDouble(double value);

	/**
	 * Fill the receiver vector with primitive <code>float</code>.
	 *
	 * @param value the constant to fill in
	 */
	void fillFloat(float value);

	/**
	 * Fill the receiver vector with primitive <code>long</code>.
	 *
	 * @param value the constant to fill in
	 */
	void fillLong(long value);

	/**
	 * Fill the receiver vector with primitive <code>int</code>.
	 *
	 * @param value the constant to fill in
	 */
	void fillInt(int value);

	/**
	 * These redeclarations apply to the whole vector rather than to a range.
	 */
	@Override
	void scale(double mul);

	@Override
	void scale(float mul);

	@Override
	void scale(long mul);

	@Override
	void scale(int mul);

	/**
	 * These take only integral divisors, and there is no floating-point divide in this interface.
	 */
	@Override
	void divide(long div);

	@Override
	void divide(int div);

	@Override
	public void translate(double v);

	@Override
	public void translate(float v);

	@Override
	public void translate(long v);

	@Override
	public void translate(int v);


	/**
	 * equals and hashCode are redeclared so that implementations define them on vector content.
	 * The two must stay consistent with each other.
	 */
	@Override
	public boolean equals(Object obj);

	@Override
	public int hashCode();

	/**
	 * Create a new {@link IRandomAccessVector} with the same values.
	 *
	 * @return {@link IRandomAccessVector} with the same values.
	 */
	IRandomAccessVector toRandomAccessVector();

	// Statistics
	/**
	 * Returns the average of the vector.
	 *
	 * @return the average of the vector
	 */
	double average();

	/**
	 * Returns the sum of the vector values.
	 *
	 * @return the sum of the vector values
	 */
	double sumDouble();

	/**
	 * Returns the sum of the vector values.
	 *
	 * @return the sum of the vector values
	 */
	float sumFloat();

	/**
	 * Returns the sum of the vector values.
	 *
	 * @return the sum of the vector values
	 */
	long sumLong();

	/**
	 * Returns the sum of the vector values.
	 *
	 * @return the sum of the vector values
	 */
	int sumInt();

	/**
	 * Returns the variance of the vector.
	 *
	 * @return the variance of the vector
	 */
	double variance();

	/**
	 * Returns the quantile for the vector.
	 * The set point is that the vector is mapped as [v[0], v[1], v[2] ... v[n-1]] i.e. v[i + quantile * (v[i+1] - v[i])]
	 * With i = floor (quantile * (n-1)).
	 * It is like a centered linear interpolation, most commonly p5.
	 *
	 * @param quantile the quantile p (0 for min, 0.5 for the median, 1 for max)
	 * @return the quantile for the vector
	 *
	 * @throws NoSuchElementException when the vector is empty
	 * @throws IllegalArgumentException if quantile < 0 or quantile > 1
	 */
	double quantileDouble(double quantile);

	/**
	 * Returns the quantile for the vector.
	 * The set point is that the vector is mapped as [v[0], v[1], v[2] ... v[n-1]] i.e. v[i + quantile * (v[i+1] - v[i])]
	 * With i = floor (quantile * (n-1)).
	 * It is like a centered linear interpolation, most commonly p5.
	 *
	 * @param quantile the quantile p (0 for min, 0.5 for the median, 1 for max)
	 * @return the quantile for the vector
	 *
	 * @throws NoSuchElementException when the vector is empty
	 * @throws IllegalArgumentException if quantile < 0 or quantile > 1
	 */
	float quantileFloat(double quantile);

	/**
	 * Returns the quantile for the vector.
	 * The set point is that the vector is mapped as [v[0], v[1], v[2] ... v[n-1]] i.e. v[i + quantile * (v[i+1] - v[i])]
	 * With i = floor (quantile * (n-1)).
	 * It is like a centered linear interpolation, most commonly p5.
	 *
	 * @param quantile the quantile p (0 for min, 0.5 for the median, 1 for max)
	 * @return the quantile for the vector
	 *
	 * @throws NoSuchElementException when the vector is empty
	 * @throws IllegalArgumentException if quantile < 0 or quantile > 1
	 */
	long quantileLong(double quantile);

	/**
	 * Returns the quantile for the vector.
	 * The set point is that the vector is mapped as [v[0], v[1], v[2] ... v[n-1]] i.e. v[i + quantile * (v[i+1] - v[i])]
	 * With i = floor (quantile * (n-1)).
	 * It is like a centered linear interpolation, most commonly p5.
	 *
	 * @param quantile the quantile p (0 for min, 0.5 for the median, 1 for max)
	 * @return the quantile for the vector
	 *
	 * @throws NoSuchElementException when the vector is empty
	 * @throws IllegalArgumentException if quantile < 0 or quantile > 1
	 */
	int quantileInt(double quantile);

	/**
	 * Returns the index corresponding to the quantile
	 * of the vector.
	 * The set point is that the vector is mapped as [v[0], v[1], v[2] ... v[n-1]] i.e. v[i + quantile * (v[i+1] - v[i])]
	 * With i = floor (quantile * (n-1)).
	 * It is like a centered linear interpolation, most commonly p5.
	 *
	 * Note: if there are more than 1 element where the quantile is required, the method returns an index among those
	 * elements but choice is not guaranties.
	 *
	 * @param quantile the q-th quantile (0 for min, 0.5 for the median, 1 for max)
	 * @return the idx of the quantile in the vector.
	 *
	 * @throws NoSuchElementException when the vector is empty
	 * @throws IllegalArgumentException if quantile < 0 or quantile > 1
	 */
	int quantileIndex(double quantile);
}
