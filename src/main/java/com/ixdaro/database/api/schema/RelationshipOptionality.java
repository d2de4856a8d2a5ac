package com.ixdaro.database.api.schema;

/**
 * Type of optionality of a relationship expressed by a join
 *
 */
public enum RelationshipOptionality {
	/**
	 * Target table of a join is mandatory to access
	 */
	MANDATORY,
	/**
	 * Target table of a join is optional to access
	 */
	OPTIONAL
}
