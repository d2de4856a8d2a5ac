package com.ixdaro.database.internal.refresh.condition;

import com.ixdaro.database.api.experimental.refresh.condition.IColumnCondition;

import java.util.Set;

import lombok.Value;

/**
 * The atomic condition over a single column constant and belonging to a finite supplied set.
 *
 */
@Value
public class InColumnConditionInternal implements IColumnCondition, IColumnConditionInternal {
	
	/**
	 * Identifier of the single column being tested; it is not checked for null here.
	 */
	String columnIdentifier;
	
	/**
	 * The collection of values to check against.
	 */
	Set<Object> values;

	@Override
	public String toString() {
		// Gives "col IN " followed by the set's own toString, so the order of values follows the
		// set implementation.
		return columnIdentifier + " IN " + values;
	}
}
