package com.ixdaro.database.commons.internal.query;

import com.ixdaro.composer.records.internal.TableCursorToRecordCursorAdapter;
import com.ixdaro.table.ITableCursor;
import com.ixdaro.tech.chunks.internal.table.TableCursor;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.RecordArrayCursor;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.IDictionaryProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Utils to remove duplicates from a {@link ICursor}.
 */
public class DistinctCursorUtil {

	/**
	 * Constructor.
	 */
	private DistinctCursorUtil() {
		// prevents instantiation
	}

	/**
	 * Remove duplicates from a cursor using the most efficient approach.
	 *
	 * @param cursor The cursor to reduce.
	 * @param dictionaries The dictionary of each field of the cursor (null for plain field).
	 * @return The cursor without duplicates
	 */
	public static ICursor toDistinctRecordCursor(final ICursor cursor, final List<IDictionary<?>> dictionaries) {
		final IRecordFormat recordFormat = cursor.getRecordFormat();
		// Counts the fields with a dictionarized type. The int-array path applies only when every
		// field is one. With zero fields, 0 == 0 also takes that path.
		final int dictionarizedFieldsCount = IntStream.range(0, recordFormat.getFieldCount())
			.filter(i -> Types.isDictionary(recordFormat.getType(i)))
			.map(i -> 1)
			.sum();
		if (dictionarizedFieldsCount == recordFormat.getFieldCount()) {
			return toDistinctDictionarizedCursor(cursor, dictionaries);
		} else {
			// The dictionaries list acts as the provider: field i gets dictionaries.get(i).
			return toDistinctPlainCursor(cursor, dictionaries::get);
		}
	}

	/**
	 * Remove duplicates from a dictionarized cursor.
	 *
	 * @param cursor The cursor to reduce.
	 * @param dictionaries The dictionary of each field of the cursor (null for plain field).
	 * @return The cursor without duplicates
	 */
	private static ICursor toDistinctDictionarizedCursor(final ICursor cursor, List<IDictionary<?>> dictionaries) {
		final IRecordFormat format = cursor.getRecordFormat();
		final int fieldCounts = format.getFieldCount();
		// Keys each record by its array of dictionary positions. Two records are duplicates
		// exactly when every position matches.
		final IntegerArrayDictionary seenRecords = new IntegerArrayDictionary();

		// Map every record of the cursor into the dictionary of seen records
		int[] values = new int[fieldCounts];
		// Consumes the whole source cursor before returning anything.
		while (cursor.next()) {
			final IRecordReader recordReader = cursor.getRecord();
			for (int i = 0; i < fieldCounts; i++) {
				values[i] = recordReader.readInt(i);
			}
			final long posWithFlags = seenRecords.mapWithFlags(values);
			if (!Bits.isSet(posWithFlags, 17179869184L)) {
				// Use a fresh buffer for the next read unless the flag is set
				values = new int[fieldCounts];
			}
		}
		// Each distinct record is one row of seenRecords, and its positions are decoded back to
		// values through dictionaries.
		final ITableCursor pointCursor = DictionarizedToPlainTableCursorAdapter.create(
			TableCursor.create(seenRecords),
			dictionaries
		);
		return new TableCursorToRecordCursorAdapter(
			IRecordFormat.undictionarize(format, dictionaries::get),
			pointCursor,
			seenRecords.size());
	}

	/**
	 * Remove duplicates from a cursor having plain fields.
	 *
	 * @param cursor The cursor to reduce.
	 * @param dictionaryProvider Provider of the dictionaries of the fields.
	 * @return The cursor without duplicates
	 */
	private static ICursor toDistinctPlainCursor(final ICursor cursor, final IDictionaryProvider dictionaryProvider) {
		try {
		// Keeps one record per value by IRecord equality and hashing. The result follows HashSet
		// iteration order, not the order of the source cursor.
		final Set<IRecord> distinctRecords = new HashSet<>();
			while (cursor.next()) {
				final IRecord recordReader = cursor.getRecord().clone();
				distinctRecords.add(recordReader);
			}
			return new DictionarizedToPlainCursorAdapter(
				new RecordArrayCursor(
					cursor.getRecordFormat(),
					distinctRecords.toArray(IRecord[]::new)
				),
				dictionaryProvider
			);
		} catch (final Throwable t) {
			// Throws t unchanged, checked or not, without wrapping it.
			throw rethrow(t);
		}

	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// The unchecked cast lets a checked Throwable escape without being declared. The return
		// type exists only so callers can write throw.
		throw (T) t;
	}
}
