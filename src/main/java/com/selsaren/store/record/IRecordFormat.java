package com.selsaren.store.record;

import com.ixdaro.type.IFieldType;
import com.selsaren.store.Types;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.record.impl.RecordFormat;

import java.io.Externalizable;
import java.util.List;

/**
 * The format of records: the names, types and default values of their fields.
 */
public interface IRecordFormat extends Externalizable {

	/**
	 * @return the number of fields
	 */
	int getFieldCount();

	/**
	 * @param fieldIndex the index of a field
	 * @return its name
	 */
	String getFieldName(int fieldIndex);

	/**
	 * @return the names of the fields, in order
	 */
	List<String> getFieldNames();

	/**
	 * @param fieldName the name of a field
	 * @return its index, -1 if there is no such field
	 */
	int getFieldIndex(String fieldName);

	/**
	 * @param fieldIndex the index of a field
	 * @return its type, as described in {@link Types}
	 */
	int getType(int fieldIndex);

	/**
	 * @param fieldIndex the index of a field
	 * @return its field type
	 */
	IFieldType getFieldType(int fieldIndex);

	/**
	 * @param fieldIndex the index of a field
	 * @return the class of its values
	 */
	Class<?> getContentClass(int fieldIndex);

	/**
	 * @param fieldIndex the index of a field
	 * @return its default value
	 */
	Object getDefault(int fieldIndex);

	/**
	 * @param fieldIndex the index of a field
	 * @param value a value
	 * @return true if the default value must be written instead of this value
	 */
	boolean useDefault(int fieldIndex, Object value);

	/**
	 * Writes the default value of a field into a record.
	 *
	 * @param record the record
	 * @param fieldIndex the index of the field
	 */
	void writeDefault(IWritableRecord record, int fieldIndex);

	/**
	 * Writes the default value of a field into the rows of a block whose source row is {@link Integer#MAX_VALUE}.
	 *
	 * @param recordBlock the block
	 * @param fieldIndex the index of the field
	 * @param fromRows the source row of each row of the block
	 * @param numRows the number of rows
	 * @return the number of rows not written
	 */
	int writeDefault(IWritableRecordBlock<?> recordBlock, int fieldIndex, int[] fromRows, int numRows);

	/**
	 * @return a new record of this format, with the default values
	 */
	IWritableRecord newRecord();

	/**
	 * @param tuple the values of the fields
	 * @return a new record of this format holding these values
	 */
	IWritableRecord newRecord(Object... tuple);

	/**
	 * @return the types of the fields, with the dictionary flag removed
	 */
	default int[] getNonDictionarizedTypes() {
		// Unlike undictionarize(IRecordFormat, IDictionaryProvider), this needs no provider: every
		// field type goes through Types.undictionarize.
		final int[] types = new int[getFieldCount()];
		for (int i = 0; i < types.length; i++) {
			types[i] = Types.undictionarize(getType(i));
		}
		return types;
	}

	/**
	 * @param plainFormat a format
	 * @param dictionaries the dictionaries of the fields, none for a field kept plain
	 * @return the same format, whose fields with a dictionary hold dictionary positions
	 */
	static IRecordFormat dictionarize(final IRecordFormat plainFormat, final IDictionaryProvider dictionaries) {
		final int count = plainFormat.getFieldCount();
		final int[] types = new int[count];
		for (int i = 0; i < count; i++) {
			final int type = plainFormat.getType(i);
			// A field keeps its type when the provider has no dictionary for it. Only fields with
			// a dictionary get the dictionary flag.
			types[i] = dictionaries.getDictionary(i) == null ? type : Types.dictionarize(type);
		}
		// The new format is built from the names and types alone. Nothing else defined by
		// plainFormat, such as its defaults, is carried over.
		return new RecordFormat(plainFormat.getFieldNames().toArray(new String[0]), types);
	}

	/**
	 * @param dictionarizedFormat a format
	 * @param dictionaries the dictionaries of the fields, none for a plain field
	 * @return the same format, whose fields with a dictionary hold the decoded values
	 */
	static IRecordFormat undictionarize(final IRecordFormat dictionarizedFormat, final IDictionaryProvider dictionaries) {
		final int count = dictionarizedFormat.getFieldCount();
		final int[] types = new int[count];
		for (int i = 0; i < count; i++) {
			final int type = dictionarizedFormat.getType(i);
			// This is the reverse of dictionarize. Only fields with a dictionary lose the flag, so
			// pass the same provider to both methods to get the original types back.
			types[i] = dictionaries.getDictionary(i) == null ? type : Types.undictionarize(type);
		}
		// As in dictionarize, only the names and the computed types are carried over.
		return new RecordFormat(dictionarizedFormat.getFieldNames().toArray(new String[0]), types);
	}

}
