package com.ixdaro.database.api.experimental.refresh;

import com.ixdaro.database.api.experimental.refresh.condition.IColumnCondition;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * Describes the change of the rows of one table.
 *
 * @see ChangeDescription
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class TableUpdateDetail {

	/**
	 * The name of the changed table.
	 */
	@NonNull String tableName;

	/**
	 * The kind of change.
	 */
	@NonNull ChangeType changeType;

	/**
	 * The condition matching the changed rows.
	 */
	@NonNull IColumnCondition columnCondition;

	/**
	 * Creates the description of the change of a table.
	 *
	 * @param tableName       the name of the changed table
	 * @param changeType      the kind of change
	 * @param columnCondition the condition matching the changed rows, built with the
	 *                        {@link com.ixdaro.database.api.experimental.refresh.condition.ConditionFactory}
	 * @return the description
	 */
	public static TableUpdateDetail create(
			final String tableName,
			final ChangeType changeType,
			final IColumnCondition columnCondition) {
		// The constructor is private, so this is the only way to build one. The Lombok @NonNull
		// fields make it throw NullPointerException for any null argument.
		return new TableUpdateDetail(tableName, changeType, columnCondition);
	}
}
