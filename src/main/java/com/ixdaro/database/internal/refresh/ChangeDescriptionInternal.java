package com.ixdaro.database.internal.refresh;

import java.util.List;

import lombok.NonNull;
import lombok.Value;

/**
 * Describes the changes of the tables of a database since its last version, one update per changed table.
 */
@Value
public class ChangeDescriptionInternal {

	/**
	 * The changes of the tables.
	 */
	@NonNull List<TableUpdateDetailInternal> updates;
}
