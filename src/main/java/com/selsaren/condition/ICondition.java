package com.selsaren.condition;

import com.ixdaro.database.api.schema.FieldPath;

import java.util.List;

/**
 * Condition describing a filter.
 */
public interface ICondition {

	/**
	 * Returns the list of {@link FieldPath} used by this condition.
	 */
	List<FieldPath> getFieldPaths();

}
