package com.selsaren.util.impl;

import com.ixdaro.annotations.InternalApi;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

/**
 * Regroups helpful methods for array manipulation.
 *
 */
@SuppressWarnings("PMD.AvoidPrintStackTrace")
public class QfsArrays {

	/** The empty int array. */
	public static final int[] EMPTY_INT_ARRAY = new int[0];  // NOPMD: Not worth creating a utility just for that

	private QfsArrays() {
		/* Private member to prevent the creation of one instance. */
	}

	/** @return the greatest value of the given array, or Integer.MIN_VALUE if it is empty. */
	public static int max(int[] array) {
		// The sentinel can't be told apart from an array whose maximum really is
		// Integer.MIN_VALUE.
		int max = Integer.MIN_VALUE;
		for (int v : array) {
			if (v > max) {
				max = v;
			}
		}
		return max;
	}

	/** @return the smallest value of the given array, or Integer.MAX_VALUE if it is empty. */
	public static int min(int[] array) {
		// The sentinel can't be told apart from an array whose minimum really is
		// Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		for (int v : array) {
			if (v < min) {
				min = v;
			}
		}
		return min;
	}

	/** @return Whether the array contains the value. */
	public static boolean contains(int[] array, int v) {
		return indexOf(array, v) >= 0;
	}

	/** @return Whether the array a contains all the elements of b. */
	public static boolean containsAll(int[] a, int[] b) {
		// An empty b is always contained; each element of b scans all of a, which costs
		// O(|a|·|b|).
		for (int v : b) {
			if (!contains(a, v)) {
				return false;
			}
		}
		return true;
	}

	/** @return The index of the value in the array, or -1 if it is not present. */
	public static int indexOf(int[] array, int v) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == v) {
				return i;
			}
		}
		return -1;
	}

	/** @return The index of the value in the array, or -1 if it is not present. */
	public static <V> int indexOf(V[] array, V v) {
		for (int i = 0; i < array.length; i++) {
			// Objects.equals lets a null search value match null elements.
			if (Objects.equals(array[i], v)) {
				return i;
			}
		}
		return -1;
	}

	/** Swap the values at the given location in the given array. */
	public static <T> void swap(T[] array, int i, int j) {
		T v = array[i];
		array[i] = array[j];
		array[j] = v;
	}

	/**
	 * Build a list with the given elements.
	 */
	@SafeVarargs
	@SuppressWarnings("varargs")
	public static <T> List<T> mutableList(T... args) {
		final List<T> list = new ArrayList<>(args.length);
		Collections.addAll(list, args);
		return list;
	}

	/**
	 * Builds a set considering the given elements.
	 *
	 * @param args Elements to add to the set.
	 * @return Corresponding set, the iteration order may not respect the order of the input list.
	 */
	@SafeVarargs
	@SuppressWarnings("varargs")
	public static <T> Set<T> mutableSet(T... args) {
		final Set<T> set = new HashSet<>(args.length);
		Collections.addAll(set, args);
		return set;
	}

	/**
	 * Builds a map considering the given arguments as pairs of key/values.
	 *
	 * @param args Arguments as sequence of key/value pairs.
	 * @return Corresponding map.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mutableMap(Object... args) {
		final int argc = args.length;// NOPMD

		// Keys sit at even indices and values at the following odd index, so an odd count would
		// leave a key with no value.
		if ((argc % 2) != 0) {
			throw new IllegalArgumentException("There should be an even number of args. Was " + argc);
		}

		final Map<K, V> map = new HashMap<>(argc / 2);// NOPMD

		for (int i = 0; i < argc; i += 2) {
			// Unchecked casts: a wrong type is only seen later, when the map is read. A key that
			// appears twice keeps its last value.
			map.put((K) args[i], (V) args[i + 1]);
		}

		return map;
	}

	/**
	 * @param array Input array.
	 * @return Corresponding map built using the index as element keys and the null reference considered as
	 * an empty map.
	 */
	public static <T> Map<Integer, T> toMap(T[] array) {
		// A null array gives an immutable empty map, while a non-null array gives a mutable
		// HashMap.
		if (array == null) {
			return Collections.emptyMap();
		}
		final Map<Integer, T> map = new HashMap<>();
		for (int i = 0; i < array.length; i++) {
			map.put(i, array[i]);
		}
		return map;
	}

	/**
	 * Returns the given array, casted correctly.
	 */
	@SafeVarargs
	@SuppressWarnings({ "unchecked", "varargs", "AssignmentOrReturnOfFieldWithMutableType" })
	public static <T> T[] genericArray(T... args) {
		return args;
	}

	/**
	 * Returns a new array of the correct type.
	 */
	@SuppressWarnings("unchecked")
	public static <T, U extends T> U[] genericArray(Class<T> clazz, int size) {
		// Throws if clazz is void.class, and a primitive class makes an array that is not an
		// Object[], so the cast fails for the caller.
		return (U[]) java.lang.reflect.Array.newInstance(clazz, size);
	}

	/**
	 * Builds a string representation of the given list.
	 */
	@SafeVarargs
	@SuppressWarnings("varargs")
	public static <T> CharSequence join(String separator, T... args) {
		// Null and empty both give "", and null elements print as "null".
		if ((args == null) || (args.length == 0)) {
			return "";
		}

		final int argsCnt = args.length;// NOPMD
		final StringBuilder sb = new StringBuilder();
		sb.append(args[0]);
		for (int i = 1; i < argsCnt; i++) {
			sb.append(separator).append(args[i]);
		}
		return sb;
	}

	/**
	 * Builds a string representation of the given list.
	 */
	@SafeVarargs
	@SuppressWarnings("varargs")
	public static <T> void joinInto(StringBuilder sb, char separator, T... args) {
		if ((args == null) || (args.length == 0)) {
			return;
		}

		final int argsCnt = args.length;// NOPMD
		sb.append(args[0]);
		for (int i = 1; i < argsCnt; i++) {
			sb.append(separator).append(args[i]);
		}
	}

	/* Conversions */

	/* Double */

	public static double[] toPrimitiveArray(Double[] a) throws NullPointerException {
		if (a == null) {
			return null;
		}
		final int l = a.length;
		final double[] na = new double[l];
		for (int i = 0; i < l; i++) {
			// Reports the failing index rather than the bare NullPointerException that
			// auto-unboxing would throw.
			if (a[i] == null) {
				throw new NullPointerException("The component at index " + i + " is null. This is not supported.");
			}
			na[i] = a[i];
		}
		return na;
	}

	/* Float */

	public static float[] toPrimitiveArray(Float[] a) throws NullPointerException {
		if (a == null) {
			return null;
		}
		final int l = a.length;
		final float[] na = new float[l];
		for (int i = 0; i < l; i++) {
			if (a[i] == null) {
				throw new NullPointerException("The component at index " + i + " is null. This is not supported.");
			}
			na[i] = a[i];
		}
		return na;
	}

	/* Long */

	public static long[] toPrimitiveArray(Long[] a) throws NullPointerException {
		if (a == null) {
			return null;
		}
		final int l = a.length;
		final long[] na = new long[l];
		for (int i = 0; i < l; i++) {
			if (a[i] == null) {
				throw new NullPointerException("The component at index " + i + " is null. This is not supported.");
			}
			na[i] = a[i];
		}
		return na;
	}

	/* Integer */

	public static int[] toPrimitiveArray(Integer[] a) throws NullPointerException {
		if (a == null) {
			return null;
		}
		final int l = a.length;
		final int[] na = new int[l];
		for (int i = 0; i < l; i++) {
			if (a[i] == null) {
				throw new NullPointerException("The component at index " + i + " is null. This is not supported.");
			}
			na[i] = a[i];
		}
		return na;
	}

	/* Double */

	public static Double[] toObjectArray(double[] a) {
		if (a == null) {
			return null;
		}
		final int l = a.length;

		final Double[] oa = new Double[l];

		for (int i = 0; i < l; i++) {
			oa[i] = a[i];
		}

		return oa;
	}

	/* Float */

	public static Float[] toObjectArray(float[] a) {
		if (a == null) {
			return null;
		}
		final int l = a.length;

		final Float[] oa = new Float[l];

		for (int i = 0; i < l; i++) {
			oa[i] = a[i];
		}

		return oa;
	}

	/* Long */

	public static Long[] toObjectArray(long[] a) {
		if (a == null) {
			return null;
		}
		final int l = a.length;

		final Long[] oa = new Long[l];

		for (int i = 0; i < l; i++) {
			oa[i] = a[i];
		}

		return oa;
	}

	/* Integer */

	public static Integer[] toObjectArray(int[] a) {
		if (a == null) {
			return null;
		}

		final int l = a.length;

		final Integer[] oa = new Integer[l];

		for (int i = 0; i < l; i++) {
			oa[i] = a[i];
		}

		return oa;
	}

	/**
	 * Creates a copy of <code>src</code> such that every element between <code>from</code> (inclusive)
	 * and <code>to</code> (exclusive) is removed.
	 *
	 * @param src Array to copy
	 * @param from Lower bound of the part to remove, from which the source elements are not copied in the result.
	 * @param to Upper bound of the part to remove, from this element the source elements are copied in the result.
	 * @return A copy of <code>src</code> removing all elements between the indices <code>from</code> and
	 * <code>to</code>. If <code>from</code> equals 0 and <code>to</code> equals the length of the source array,
	 * then <code>null</code> is returned.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] copyButRange(T[] src, int from, int to) {
		if (from < 0) {
			throw new IllegalArgumentException("from cannot be negative: " + from);
		}
		if (to > src.length) {
			throw new IllegalArgumentException("to is to high: to=" + to + ", length=" + src.length);
		}
		// Rejects empty ranges, so an unchanged copy is never returned; from == to throws as well.
		if (from >= to) {
			throw new IllegalArgumentException(from + " >= " + to);
		}
		// A range starting at 0 needs only the tail, which copyOfRange returns with the same
		// runtime type as src.
		if (from == 0) {
			if (to == src.length) {
				// The array is entirely removed
				return null;
			} else {
				return Arrays.copyOfRange(src, to, src.length);
			}
		}

		// Length left after removing the half-open range, e.g. length 10 with from=2, to=5 gives
		// 10 - 5 + 2 = 7.
		final int newLength = src.length - to + from;
		final T[] result;

		// The result keeps the runtime component type of src, so a String[] input yields a
		// String[] and callers may cast it back.
		final Class<?> type = src.getClass();
		if (type == Object[].class) {
			result = (T[]) new Object[newLength];
		} else {
			result = (T[]) java.lang.reflect.Array.newInstance(type.getComponentType(), newLength);
		}
		System.arraycopy(src, 0, result, 0, from);
		// Skipped when the range runs to the end: there is no tail to copy and newLength - from is
		// then zero.
		if (to < src.length) {
			System.arraycopy(src, to, result, from, newLength - from);
		}
		return result;
	}

	/* reverse */

	public static <T> void reverse(T[] a) {
		final int l = a.length;
		// Half the length rounded down; for an odd length the middle element stays in place, e.g.
		// length 5 swaps pairs (0,4) and (1,3).
		final int max = l >> 1;
		for (int i = 0; i < max; i++) {
			final T temp = a[i];
			a[i] = a[l - i - 1];
			a[l - i - 1] = temp;
		}
	}

	public static void reverse(double[] a) {
		final int l = a.length;
		final int max = l >> 1;
		for (int i = 0; i < max; i++) {
			final double temp = a[i];
			a[i] = a[l - i - 1];
			a[l - i - 1] = temp;
		}
	}

	public static void reverse(float[] a) {
		final int l = a.length;
		final int max = l >> 1;
		for (int i = 0; i < max; i++) {
			final float temp = a[i];
			a[i] = a[l - i - 1];
			a[l - i - 1] = temp;
		}
	}

	public static void reverse(long[] a) {
		final int l = a.length;
		final int max = l >> 1;
		for (int i = 0; i < max; i++) {
			final long temp = a[i];
			a[i] = a[l - i - 1];
			a[l - i - 1] = temp;
		}
	}

	public static void reverse(int[] a) {
		final int l = a.length;
		final int max = l >> 1;
		for (int i = 0; i < max; i++) {
			final int temp = a[i];
			a[i] = a[l - i - 1];
			a[l - i - 1] = temp;
		}
	}

	/* concat */

	/**
	 * Returns a new array which concatenates <code>a</code> and <code>b</code>.
	 */
	public static int[] concat(int[] a, int[] b) {
		final int[] res = new int[a.length + b.length];
		System.arraycopy(a, 0, res, 0, a.length);
		System.arraycopy(b, 0, res, a.length, b.length);
		return res;
	}

	/**
	 * Returns an array containing an element at first, followed by the elements of the other array.
	 * @return An array containing <code>first</code> followed by all the elements of <code>others</code>.
	 */
	@SafeVarargs
	public static <T> T[] toArray(Class<T> clazz, T first, T... others) {
		// Uses clazz rather than others' runtime type, so the result type stays exact even when
		// the varargs array was created with a wider type.
		final T[] res = genericArray(clazz, others.length + 1);
		res[0] = first;
		System.arraycopy(others, 0, res, 1, others.length);
		return res;
	}

	/**
	 * Compute the Cartesian product for several arrays of integer as a list of arrays of integer.
	 * This is a specialized version of the Cartesian product for integers. This method has been
	 * introduced to avoid using wrappers.
	 *
	 * @param intArrayList a list of integer arrays (may be of different sizes).
	 *                     If an empty list is passed, the result will be an empty list.
	 * @return the Cartesian product of the sets (as sub-arrays of size the number of arrays in the input
	 * <code>intArrayList</code>).
	 */
	@InternalApi(since = "6.0.11")
	public static List<int[]> crossJoinInt(List<int[]> intArrayList) {
		// Checked first because a zero-length buffer would otherwise yield a single empty
		// combination.
		if (intArrayList.isEmpty()) {
			return Collections.emptyList();
		}
		// One slot per input array; the recursion fills slot i with a value of array i.
		final int[] buffer = new int[intArrayList.size()];
		final List<int[]> result = new ArrayList<>();
		QfsArrays.crossJoinInt(intArrayList, buffer, 0, result);
		return result;
	}

	/**
	 * Implementation of a Cartesian product of integers: this method is used in
	 * {@link QfsArrays#crossJoinInt(List)} and is filling a buffer with integers and adding
	 * a copy of the buffer in the result list.
	 * This method calls itself recursively.
	 * @param intArrayList a list of integer arrays (may be of different sizes).
	 * @param buffer an intermediate integer buffer used to complete recursively the result list.
	 * @param index the index/position in the input list from which the items are added to the output list.
	 * @param result a list used to return in output the cartesian product.
	 */
	@InternalApi(since = "6.0.11")
	private static void crossJoinInt(List<int[]> intArrayList, int[] buffer, int index, List<int[]> result) {
		// Every slot is filled; the buffer is reused by later branches, so a copy is stored
		// instead of the buffer itself.
		if (index == buffer.length) {
			result.add(Arrays.copyOf(buffer, buffer.length));
			return;
		}
		// An empty array at any position yields no combination, so the whole product is empty; for
		// example sizes 2, 0, 3 give 0 rows, while sizes 2 and 3 give 6 rows, with the last array
		// varying fastest.
		for (final int value : intArrayList.get(index)) {
			buffer[index] = value;
			crossJoinInt(intArrayList, buffer, index + 1, result);
		}
	}

	/**
	 * Compute the Cartesian product for several {@link Object} arrays.
	 *
	 * @param parametersListList is a list of Objects, arrays of objects (of differents sizes).
	 */
	public static Iterable<Object[]> crossJoinObjects(List<Object[]> parametersListList) {
		// An empty input list yields a single empty row, and any empty parameter array yields no
		// rows at all.
		final Collection<Object[]> result = new ArrayList<>();

		final Stack<Object[]> allParameters = new Stack<>();
		allParameters.addAll(parametersListList);

		crossJoinObjects(result, allParameters, new Stack<Object>());

		return result;
	}

	/**
	 * Backtracking Cartesian product: every array on the unset stack is popped, each of its values
	 * is tried in turn, and one result row is emitted when no array is left.
	 */
	protected static void crossJoinObjects(
			final Collection<Object[]> result,
			Stack<Object[]> unsetParameters,
			Stack<Object> parametersValues) {
		if (unsetParameters.isEmpty()) {
			final Object[] newCJ = new Object[parametersValues.size()];
			// The recursive variant pops parameter arrays from the end of the list, so the first
			// pushed value belongs to the last position and is written last-to-first.
			int index = parametersValues.size(); // Values are stored in the reverse order of the stack.

			for (Object p : parametersValues) {
				newCJ[--index] = p;
			}

			result.add(newCJ);
		} else {
			final Object[] unsetParameter = unsetParameters.pop();

			for (Object newP : unsetParameter) {
				parametersValues.add(newP);
				crossJoinObjects(result, unsetParameters, parametersValues);
				// Undoes the push above, keeping the value stack as deep as the number of
				// parameters already chosen.
				parametersValues.pop();
			}
			// Pushes the popped array back so the caller sees the stack unchanged and its own loop
			// can recurse over the same remaining parameters again.
			unsetParameters.add(unsetParameter);
		}
	}

	/**
	 * @return Whether the given array is in increasing order.
	 */
	public static boolean isSorted(int[] values) {
		return isSorted(values, 0, values.length);
	}

	/**
	 * @param values Values.
	 * @param from Starting position (inclusive).
	 * @param to Ending position (exclusive).
	 * @return Whether the given array is in increasing order.
	 */
	public static boolean isSorted(int[] values, int from, int to) {
		// Clamps to the array length, but from is not checked and a negative from fails on the
		// array access below.
		to = Math.min(to, values.length);

		// Ranges of zero or one element count as sorted, and so does from >= to.
		if (to - from < 2) {
			return true;
		}

		int previous = values[from];

		for (int i = from + 1; i < to; i++) {
			final int value = values[i];

			// Equal neighbours are accepted, so this checks non-decreasing order.
			if (previous > value) {
				return false;
			} else {
				previous = value;
			}
		}

		return true;
	}

}
