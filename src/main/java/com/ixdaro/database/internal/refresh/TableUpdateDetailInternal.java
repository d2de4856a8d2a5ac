package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.refresh.condition.IColumnConditionInternal;

import lombok.NonNull;
import lombok.Value;

/**
 * Describes the change of the rows of one table.
 */
@Value
public class TableUpdateDetailInternal {

	/**
	 * The name of the changed table.
	 */
	@NonNull String tableName;

	/**
	 * The kind of change.
	 */
	@NonNull ChangeTypeInternal changeType;

	/**
	 * The condition matching the changed rows.
	 */
	@NonNull IColumnConditionInternal columnCondition;
}
