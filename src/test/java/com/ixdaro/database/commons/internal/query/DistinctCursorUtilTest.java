/*
 * Checks that DistinctCursorUtil.toDistinctRecordCursor, given a cursor whose records hold
 * dictionary positions and the dictionaries that decode them, returns records carrying the decoded
 * values under a format with no dictionary type.
 */
package com.ixdaro.database.commons.internal.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.RecordArrayCursor;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Duplicates removed from cursors.
 */
class DistinctCursorUtilTest {

	/** Over dictionarized fields only, the distinct records come with plain values and a plain format. */
	@Test
	void givesPlainRecordsOfDictionarizedCursors() {
		// The three records below hold positions 1, 0 and 1 into this dictionary, so the duplicate
		// must collapse and two values remain.
		final Dictionary<Object> names = new Dictionary<>();
		names.map("apple");
		names.map("pear");
		// The only field is a dictionarized string, so the source records store positions instead
		// of strings.
		final RecordFormat format = new RecordFormat(new String[] {"name"}, Types.dictionarize(Types.TYPE_STRING));
		final ICursor distinct = DistinctCursorUtil.toDistinctRecordCursor(
				new RecordArrayCursor(format, new IRecord[] {format.newRecord(1), format.newRecord(0), format.newRecord(1)}),
				List.<IDictionary<?>>of(names));

		// The distinct cursor carries decoded values, so its format must drop the dictionary type.
		assertFalse(Types.isDictionary(distinct.getRecordFormat().getType(0)));
		// A set is compared because the order of the distinct records is not asserted.
		final Set<Object> values = new HashSet<>();
		while (distinct.next()) {
			values.add(distinct.getRecord().read(0));
		}
		assertEquals(Set.of("apple", "pear"), values);
	}
}
