package com.ixdaro.database.internal.refresh;

/**
 * The kinds of change of the rows of a table that a refresh handles.
 */
public enum ChangeTypeInternal {
	/** Rows were added. */
	ADD_ROWS,
	/** Rows were updated. */
	UPDATE_ROWS,
	/** Rows were removed. */
	REMOVE_ROWS,
	/** Rows were added, updated and removed. */
	MIXED_CHANGES
}
