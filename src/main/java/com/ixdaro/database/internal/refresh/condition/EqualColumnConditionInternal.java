package com.ixdaro.database.internal.refresh.condition;

import com.ixdaro.database.api.experimental.refresh.condition.IColumnCondition;

import lombok.Value;

/**
 * The atomic condition over a single column being equal to a value.
 */
@Value
public class EqualColumnConditionInternal implements IColumnCondition, IColumnConditionInternal {

	/**
	 * Identifier of the single column being tested.
	 */
	String columnIdentifier;

	/**
	 * The value the column is equal to.
	 */
	Object value;

	@Override
	public String toString() {
		// Replaces the Lombok toString to show the condition as an expression, e.g. currency =
		// EUR.
		return columnIdentifier + " = " + value;
	}
}
