/*
 * Checks that ChangeDescription.create keeps the per-table updates it is given, in the same order.
 * It also checks that create refuses an empty list and a list that names the same table twice.
 */
package com.ixdaro.database.api.experimental.refresh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.api.experimental.refresh.condition.ConditionFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChangeDescriptionTest {

	@Test
	void describesOneUpdatePerTable() {
		// The two updates name different tables with different change types and conditions; List
		// equality also compares order, so getUpdates must keep the input order.
		final List<TableUpdateDetail> updates = List.of(
				TableUpdateDetail.create("sales", ChangeType.ADD_ROWS, ConditionFactory.equal("id", 5)),
				TableUpdateDetail.create("cities", ChangeType.REMOVE_ROWS, ConditionFactory.allRows()));

		assertEquals(updates, ChangeDescription.create(updates).getUpdates());
	}

	@Test
	void refusesAnEmptyOrRepeatedTable() {
		assertThrows(IllegalArgumentException.class, () -> ChangeDescription.create(List.of()));
		// sales comes first and third, with cities in between, so a repeated table is refused even
		// when the two entries are not next to each other.
		assertThrows(IllegalArgumentException.class, () -> ChangeDescription.create(List.of(
				TableUpdateDetail.create("sales", ChangeType.ADD_ROWS, ConditionFactory.equal("id", 5)),
				TableUpdateDetail.create("cities", ChangeType.ADD_ROWS, ConditionFactory.allRows()),
				TableUpdateDetail.create("sales", ChangeType.REMOVE_ROWS, ConditionFactory.equal("id", 6)))));
	}
}
