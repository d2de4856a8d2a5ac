/*
 * Builds a three-field record, reads and updates it by index and by name, clones it, and copies
 * the clone into a tuple. It then puts a dictionary on the name field and reads the record through
 * a dictionarized reader, then back through a plain reader. A two-record cursor checks a null
 * price and the end of iteration.
 */
package com.selsaren.store.record.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.selsaren.dic.impl.Dictionary;
import com.selsaren.store.Types;
import com.selsaren.store.query.impl.RecordArrayCursor;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;

/** Records of a format, their copies, and their dictionarized views. */
public class RecordTest {

	@Test
	public void testRecordsAndDictionarization() {
		final RecordFormat format = new RecordFormat(new String[] {"name", "count", "price"},
				Types.TYPE_STRING, Types.TYPE_INT, Types.TYPE_DOUBLE_NULLABLE);
		final Record record = format.newRecord("a", 3, 1.5);
		assertEquals(1, format.getFieldIndex("count"));
		assertEquals(3, record.readInt(1));
		assertEquals("a", record.read("name"));
		// Adds 2 to the count of 3, leaving 5.
		record.addInt(1, 2);
		assertEquals(5, record.readInt(1));

		// A copy holds the same values, and equal records hash alike
		final IRecord copy = record.clone();
		assertEquals(record, copy);
		assertEquals(record.hashCode(), copy.hashCode());
		final Object[] tuple = new Object[3];
		copy.transfer(tuple);
		assertArrayEquals(new Object[] {"a", 5, 1.5}, tuple);

		// The name field read through a dictionary, both ways
		final Dictionary<Object> names = new Dictionary<>();
		// z is mapped before a, and the dictionarized reader below returns 1 for a.
		names.map("z");
		names.map("a");
		// Only the first of the three dictionaries is given, so only the name field becomes a
		// dictionary type, as the next two assertions check.
		final IDictionaryProvider dictionaries = new DictionaryProviderFromArray(names, null, null);
		final IRecordFormat dictionarizedFormat = IRecordFormat.dictionarize(format, dictionaries);
		assertTrue(Types.isDictionary(dictionarizedFormat.getType(0)));
		assertFalse(Types.isDictionary(dictionarizedFormat.getType(1)));
		final DictionarizedRecordReaderFromPlain dictionarized = new DictionarizedRecordReaderFromPlain(dictionarizedFormat, dictionaries);
		dictionarized.setPlainRecord(record);
		assertEquals(1, dictionarized.readInt(0));
		final PlainRecordReaderFromDictionarized plain = new PlainRecordReaderFromDictionarized(format, dictionaries);
		plain.setDictionarizedRecord(dictionarized);
		assertEquals("a", plain.read(0));
		assertEquals(1.5, plain.readDouble(2));

		// The second record has a null price; two calls to next succeed and a third returns false.
		final RecordArrayCursor cursor = new RecordArrayCursor(format, new IRecord[] {record, format.newRecord("b", 1, null)});
		assertTrue(cursor.next());
		assertTrue(cursor.next());
		assertTrue(cursor.getRecord().isNull(2));
		assertFalse(cursor.hasNext());
		assertFalse(cursor.next());
	}

}
