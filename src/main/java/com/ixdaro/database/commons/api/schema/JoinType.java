package com.ixdaro.database.commons.api.schema;

/**
 * Type of guaranteed join between two tables.
 *
 */
public enum JoinType {
	/** Only rows present in both tables. */
	CROSS_JOIN,
	/** Same as {@link #CROSS_JOIN} */
	INNER,
	/** All rows from both tables. */
	OUTER,
	/** All rows from left table but only matching rows from right table. */
	LEFT_OUTER;
}
