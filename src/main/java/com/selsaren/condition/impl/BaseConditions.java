package com.selsaren.condition.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.BaseCondition;
import com.ixdaro.database.commons.internal.condition.ConstantCondition;
import com.ixdaro.database.commons.internal.condition.DynamicCondition;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.condition.IDynamicCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.selsaren.condition.ICondition;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class containing methods for base conditions construction.
 */
public class BaseConditions {

	private BaseConditions() {}

	@SuppressWarnings("unchecked")
	public static final List<FieldPath> NO_EVALUATION_FIELDS = Collections.EMPTY_LIST;

	public static final ICondition[] NO_SC = new ICondition[] {};

	public static final Object NO_OP = null;

	/** Condition true */
	public static final IConstantCondition TRUE =
			new ConstantCondition(BaseConditions.NO_EVALUATION_FIELDS, BaseConditions.NO_SC, BaseConditions.NO_OP, ImplementationCode.TRUE);

	/** Condition false */
	public static final IConstantCondition FALSE =
			new ConstantCondition(BaseConditions.NO_EVALUATION_FIELDS, BaseConditions.NO_SC, BaseConditions.NO_OP, ImplementationCode.FALSE);

	/**
	 * Only conditions implementing IBaseCondition can match; any other ICondition gives false.
	 */
	public static boolean isBaseCondition(ICondition condition, ImplementationCode code) {
		return (condition instanceof IBaseCondition) && (((IBaseCondition) condition).getImplementationCode() == code);
	}

	/**
	 * The check is the same as isBaseCondition.
	 */
	public static boolean isConstantCondition(ICondition condition, ImplementationCode code) {
		return (condition instanceof IBaseCondition) && (((IBaseCondition) condition).getImplementationCode() == code);
	}

	public static boolean isTrueCondition(ICondition condition) {
		return (condition instanceof IBaseCondition) && (((IBaseCondition) condition).getImplementationCode() == ImplementationCode.TRUE);
	}

	public static boolean isFalseCondition(ICondition condition) {
		return (condition instanceof IBaseCondition) && (((IBaseCondition) condition).getImplementationCode() == ImplementationCode.FALSE);
	}

	/** Condition and */
	public static IConstantCondition and(ICondition... children) {
		// Field paths of all children are merged into the parent so it reports every field the
		// children read.
		return new ConstantCondition(BaseCondition.mergeFields(children), children, BaseConditions.NO_OP, ImplementationCode.AND);
	}

	/** Condition and. Variant accepting a Collection as parameter. */
	public static IConstantCondition and(Collection<? extends ICondition> children) {
		// The collection is copied to an array, so later changes to it do not affect the
		// condition.
		return and(children.toArray(ICondition[]::new));
	}

	/** Condition or */
	public static IConstantCondition or(ICondition... children) {
		return new ConstantCondition(BaseCondition.mergeFields(children), children, BaseConditions.NO_OP, ImplementationCode.OR);
	}

	/** Condition or. Variant accepting a Collection as parameter. */
	public static IConstantCondition or(Collection<? extends ICondition> children) {
		return or(children.toArray(ICondition[]::new));
	}

	/** Condition not */
	public static IConstantCondition not(ICondition child) {
		// A negation reads exactly the fields of its single child.
		return new ConstantCondition(child.getFieldPaths(), new ICondition[] { child }, BaseConditions.NO_OP, ImplementationCode.NOT);
	}

	public static IConstantCondition equal(FieldPath field, Object value) {
		return createConstantCondition(field, value, ImplementationCode.EQ);
	}

	public static IUnparametrizedDynmaicCondition equal(FieldPath field) {
		return createDynamicCondition(field, ImplementationCode.EQ);
	}

	/**
	 * Values go into a HashSet, so duplicates collapse; passing only first gives a one-element IN
	 * set.
	 */
	public static IConstantCondition in(FieldPath field, Object first, Object... set) {
		final Collection<Object> hSet = new HashSet<>(set.length + 1);
		hSet.add(first);
		Collections.addAll(hSet, set);
		return in(field, hSet);
	}

	/**
	 * Duplicate values are dropped; an empty array gives an IN condition with no values.
	 */
	public static IConstantCondition in(FieldPath field, Object[] set) {
		final Set<Object> values = new HashSet<>(set.length);
		Collections.addAll(values, set);
		return createConstantCondition(field, values, ImplementationCode.IN);
	}

	/**
	 * The collection is passed as is, not copied, so its later changes may be visible to the
	 * condition.
	 */
	public static IConstantCondition in(FieldPath field, Collection<?> set) {
		return createConstantCondition(field, set, ImplementationCode.IN);
	}

	public static IUnparametrizedDynmaicCondition in(FieldPath field) {
		return createDynamicCondition(field, ImplementationCode.IN);
	}

	/**
	 * SQL-style like. There are two wildcards: % and _
	 *
	 * % represents 0 or a multitude of characters. _ represents one single character.
	 *
	 * To use % and _ as normal characters, they have be preceded by a backslash, like this: '\%' and '\_'
	 */
	public static IConstantCondition like(FieldPath field, String pattern) {
		return createConstantCondition(field, pattern, ImplementationCode.LIKE);
	}

	/**
	 * SQL-style like. There are two wildcards: % and _
	 *
	 * % represents 0 or a multitude of characters. _ represents one single character.
	 *
	 * To use % and _ as normal characters, they have be preceded by a backslash, like this: '\%' and '\_'
	 */
	public static IUnparametrizedDynmaicCondition like(FieldPath field) {
		return createDynamicCondition(field, ImplementationCode.LIKE);
	}

	public static IConstantCondition containsIgnoreCase(FieldPath field, String pattern) {
		return createConstantCondition(field, pattern, ImplementationCode.CONTAINS_IGNORE_CASE);
	}

	/** Condition greater */
	public static IConstantCondition greater(FieldPath field, Object operand) {
		return createConstantCondition(field, operand, ImplementationCode.G);
	}

	/** Condition greater */
	public static IUnparametrizedDynmaicCondition greater(FieldPath field) {
		return createDynamicCondition(field, ImplementationCode.G);
	}

	public static IConstantCondition greaterOrEqual(FieldPath field, Object operand) {
		return createConstantCondition(field, operand, ImplementationCode.GE);
	}

	public static IUnparametrizedDynmaicCondition greaterOrEqual(FieldPath field) {
		return createDynamicCondition(field, ImplementationCode.GE);
	}

	/** Condition less. */
	public static IConstantCondition less(FieldPath field, Object operand) {
		return createConstantCondition(field, operand, ImplementationCode.L);
	}

	/** Condition less. */
	public static IUnparametrizedDynmaicCondition less(FieldPath field) {
		return createDynamicCondition(field, ImplementationCode.L);
	}

	public static IConstantCondition lessOrEqual(FieldPath field, Object operand) {
		return createConstantCondition(field, operand, ImplementationCode.LE);
	}

	public static IUnparametrizedDynmaicCondition lessOrEqual(FieldPath field) {
		return createDynamicCondition(field, ImplementationCode.LE);
	}

	/**
	 * Returns the appropriate condition depending on the given parameter <code>value</code>; if <code>value</code> is a
	 * {@link Collection}, a {@link BaseConditions#in(FieldPath, Collection)} condition is created, an
	 * {@link BaseConditions#equal(FieldPath, Object)} condition otherwise.
	 * 
	 * @param fieldPath
	 * @param value
	 *            The argument of the condition. Can be either a {@link Collection} or a single value.
	 * @return the created condition
	 */
	public static ICondition inOrEqual(FieldPath fieldPath, Object value) {
		// Any Collection, even an empty one, is treated as an IN set; null and arrays fall through
		// to equal.
		if (value instanceof Collection<?>) {
			return in(fieldPath, (Collection<?>) value);
		} else {
			return equal(fieldPath, value);
		}
	}

	protected static IConstantCondition createConstantCondition(FieldPath field, Object operand, ImplementationCode code) {
		// Leaf conditions have one field and no sub-conditions; the operand carries the compared
		// value.
		return new ConstantCondition(Collections.singletonList(field), BaseConditions.NO_SC, operand, code);
	}

	private static IUnparametrizedDynmaicCondition createDynamicCondition(FieldPath field, ImplementationCode code) {
		// The returned builder defers the parameter name until as is called, so one field and code
		// can yield several named conditions.
		return (name) -> {
			return new DynamicCondition(Collections.singletonList(field), code, name);
		};
	}

	/**
	 * @see DynamicCondition
	 */
	public interface IUnparametrizedDynmaicCondition {
		/**
		 * @param name
		 * @return unparametrized condition
		 */
		IDynamicCondition as(String name);
	}
}
