package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Format of the results of a query: the plain format, and the dictionarized one where the fields having a
 * dictionary hold the positions of their values in it.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class QueryResultFormat implements IQueryResultFormat {

	/** The format of the plain results. */
	private final IRecordFormat plainRecordFormat;

	/** The format of the dictionarized results. */
	private final IRecordFormat dictionarizedRecordFormat;

	/** The dictionaries of the fields having one, by alias. */
	private final Map<String, IDictionary<Object>> dictionaries;

	/**
	 * Creates the format of a result from its plain format.
	 *
	 * @param plainFormat  the plain format
	 * @param dictionaries the dictionaries of the fields having one, by alias
	 * @return the format
	 */
	public static QueryResultFormat fromPlainFormat(
			final IRecordFormat plainFormat,
			final Map<String, IDictionary<Object>> dictionaries) {
		final int fieldCount = plainFormat.getFieldCount();
		final String[] names = new String[fieldCount];
		final Object[] defaultValues = new Object[fieldCount];
		final Class<?>[] contentClasses = new Class<?>[fieldCount];
		final int[] types = new int[fieldCount];
		// Names, order and content classes are the same in both formats. Only the type and the
		// default change, and only for fields with a dictionary.
		for (int f = 0; f < fieldCount; f++) {
			names[f] = plainFormat.getFieldName(f);
			contentClasses[f] = plainFormat.getContentClass(f);
			// Dictionaries are looked up by field name. A name without one keeps its plain type
			// and default.
			final IDictionary<Object> dictionary = dictionaries.get(names[f]);
			if (dictionary == null) {
				types[f] = plainFormat.getType(f);
				defaultValues[f] = plainFormat.getDefault(f);
			} else {
				types[f] = Types.dictionarize(plainFormat.getType(f));
				// The dictionarized default is the position of the plain default in the field's
				// dictionary.
				defaultValues[f] = dictionary.getPosition(plainFormat.getDefault(f));
			}
		}
		// Map.copyOf takes an unmodifiable snapshot: later changes to the caller's map are not
		// seen, and null keys or values throw NullPointerException.
		return new QueryResultFormat(
				plainFormat,
				new RecordFormat(names, defaultValues, contentClasses, types),
				Map.copyOf(dictionaries));
	}

	@Override
	public IRecordFormat getPlainRecordFormat() {
		return this.plainRecordFormat;
	}

	@Override
	public IRecordFormat getDictionarizedRecordFormat() {
		return this.dictionarizedRecordFormat;
	}

	@Override
	public Optional<IDictionary<Object>> getDictionary(final String storeField) {
		// The key is a field name of the plain format. A field without a dictionary gives an empty
		// Optional.
		return Optional.ofNullable(this.dictionaries.get(storeField));
	}
}
