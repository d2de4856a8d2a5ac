package com.selsaren.store.part.impl;

import java.util.ArrayList;
import java.util.List;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

/**
 * Visitor computing the greatest common partitioning of a given partitioning and of the visited one,
 * on some target fields: the finest partitioning implied by both.
 *
 * @param <P> the type of the given partitioning
 */
public abstract class AGreatestCommonPartitioningCalculator<P extends IPartitioning> extends APartitioningVisitorFactory<IPartitioning> {

	/** The given partitioning */
	protected final P partitioning;

	/** The fields the common partitioning may use */
	protected final TIntSet targetFields;

	public AGreatestCommonPartitioningCalculator(P partitioning, TIntSet targetFields) {
		this.partitioning = partitioning;
		this.targetFields = targetFields;
	}

	@Override
	public IPartitioning visit(ConstantPartitioning other) {
		// A constant partitioning has a single partition, so the only partitioning both imply is
		// the constant one.
		return ConstantPartitioning.INSTANCE;
	}

	/**
	 * Combines the standalone partitionings of two partitionings (a {@link SinglePartitioning}, an
	 * {@link APartitioningWithMultipleStandalonePartitionings} or the cartesian part of an
	 * {@link APartitioningWithCartesianAsSubPartitioning}), on their common target fields.
	 *
	 * @return the constant, single or cartesian partitioning implied by both
	 */
	protected IPartitioning combine(Object first, Object second) {
		final APartitioningWithMultipleStandalonePartitionings part1 = standalonePart(first);
		final APartitioningWithMultipleStandalonePartitionings part2 = standalonePart(second);
		final TIntList fields = new TIntArrayList();
		final List<IntIntFunction> functions = new ArrayList<>();
		// The result keeps the field order of the first argument, since intersectFields walks its
		// fields.
		retainAndCombineFunctions(intersectFields(part1.fields, part2.fields), part1, part2, fields, functions);
		final APartitioningWithMultipleStandalonePartitionings.PartitioningReductionResult result =
				new APartitioningWithMultipleStandalonePartitionings.PartitioningReductionResult();
		for (int i = 0; i < fields.size(); i++) {
			result.addPartitioning(fields.get(i), functions.get(i));
		}
		return result.toPartitioning();
	}

	/**
	 * @return the standalone partitionings of the given partitioning or part
	 */
	protected static APartitioningWithMultipleStandalonePartitionings standalonePart(Object partitioning) {
		// Any partitioning not matched below, such as the constant one, gets the empty part, so
		// combine then yields the constant partitioning.
		if (partitioning instanceof APartitioningWithMultipleStandalonePartitionings standalone) {
			return standalone;
		} else if (partitioning instanceof APartitioningWithCartesianAsSubPartitioning withCartesian) {
			return withCartesian.cartesianPart;
		} else if (partitioning instanceof SinglePartitioning single) {
			// A single partitioning is wrapped as a one-field cartesian part so both sides go
			// through the same arrays.
			return new APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning(single.getPartitioningFields(),
					new IntIntFunction[] { single.getPartitioningFunction() });
		}
		return APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning.EMPTY_INSTANCE;
	}

	/**
	 * @return the target fields present in both arrays
	 */
	protected int[] intersectFields(int[] fields1, int[] fields2) {
		final TIntList result = new TIntArrayList();
		for (int field : fields1) {
			// Only fields that are target fields and present in both parts are kept; the order is
			// that of fields1.
			if (targetFields.contains(field) && QfsArrays.contains(fields2, field)) {
				result.add(field);
			}
		}
		return result.toArray();
	}

	/**
	 * For each of the given fields, adds the field and the finest function implied by the functions of
	 * both parts on it, when there is one.
	 */
	protected void retainAndCombineFunctions(int[] fields, APartitioningWithMultipleStandalonePartitionings part1,
			APartitioningWithMultipleStandalonePartitionings part2, TIntList resultFields, List<IntIntFunction> resultFunctions) {
		for (int field : fields) {
			// Neither indexOf can give -1 here, since the fields come from intersectFields over
			// both parts.
			final IntIntFunction function = combineFunctions(part1.functions[QfsArrays.indexOf(part1.fields, field)],
					part2.functions[QfsArrays.indexOf(part2.fields, field)]);
			// A null function means the two only share the constant partitioning on this field, so
			// the field is dropped.
			if (function != null) {
				resultFields.add(field);
				resultFunctions.add(function);
			}
		}
	}

	/**
	 * @return the finest function of both functions, or {@code null} when they only share the
	 *         constant one
	 */
	protected static IntIntFunction combineFunctions(IntIntFunction function1, IntIntFunction function2) {
		// If function1 can be computed from function2's output, it is implied by both and is the
		// finest shared one.
		if (function1.isFunctionOf(function2)) {
			return function1;
		} else if (function2.isFunctionOf(function1)) {
			return function2;
		} else if (function1 instanceof PartitioningUtil.ModuloFunction && function2 instanceof PartitioningUtil.ModuloFunction) {
			// Two modulos share the modulo of the gcd of their cardinalities: modulo 6 and modulo
			// 4 give modulo 2, as x % 2 follows from either x % 6 or x % 4. A gcd of 1 leaves only
			// the constant partitioning.
			final int a = gcd(function1.getCardinality(), function2.getCardinality());
			return a > 1 ? PartitioningUtil.createModuloFunction(a) : null;
		}
		return null;
	}

	/**
	 * @return the greatest common divisor of both numbers
	 */
	protected static int gcd(int a, int b) {
		// Euclid's algorithm: gcd(12, 8) goes 12 % 8 = 4, then 8 % 4 = 0, giving 4.
		while (b != 0) {
			final int r = a % b;
			a = b;
			b = r;
		}
		return a;
	}

}
