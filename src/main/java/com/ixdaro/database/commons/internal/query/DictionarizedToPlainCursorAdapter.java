package com.ixdaro.database.commons.internal.query;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.record.impl.PlainRecordReaderFromDictionarized;

/**
 * An adapter for {@link ICursor cursors} converting records having dictionarized columns to records
 * having plain columns, based on a given {@link IDictionaryProvider}.
 *
 */
public class DictionarizedToPlainCursorAdapter extends ADictionaryAwareCursor {

	/** The undictionarized record format of the wrapped cursor, or null if it has no format. */
	protected final IRecordFormat plainFormat;

	/** The reader exposing the records of the underlying cursor with undictionarized columns. */
	protected final PlainRecordReaderFromDictionarized undictionarizer;

	/**
	 * Creates a new instance of this adapter, wrapping the given underlying {@link ICursor cursor}
	 * and undictionarizing the columns of its records, based on the given {@link IDictionaryProvider
	 * dictionaries}.
	 *
	 * @param dictionarizedCursor The cursor to wrap.
	 * @param dictionaries The dictionaries used to undictionarize the columns.
	 */
	public DictionarizedToPlainCursorAdapter(
			ICursor dictionarizedCursor,
			IDictionaryProvider dictionaries) {
		// The parent keeps the wrapped cursor as underlying.
		super(dictionarizedCursor, dictionaries);

		final IRecordFormat dictionarizedFormat = dictionarizedCursor.getRecordFormat();
		// A cursor with no format stays formatless, and the reader below is then built with a null
		// format.
		this.plainFormat =
				dictionarizedFormat == null
						? null
						: IRecordFormat.undictionarize(dictionarizedFormat, dictionaries);
		// One reader is reused for every record instead of allocating a new one per row.
		this.undictionarizer =
				new PlainRecordReaderFromDictionarized(this.plainFormat, dictionaries);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.plainFormat;
	}

	@Override
	public IRecordReader getRecord() {
		// Every call returns the same reader, re-pointed at the current underlying record, so
		// values must be read before the next call.
		this.undictionarizer.setDictionarizedRecord(this.underlying.getRecord());
		return this.undictionarizer;
	}

	@Override
	public int transfer(
			final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
			final int[] rowsBuffer,
			final int maxRows) {
		// Bulk transfer is unsupported; records can only be read one at a time through getRecord,
		// so this adapter cannot feed transfer-based consumers such as CursorAggregator.
		throw new UnsupportedOperationException(
				"This functionality has not been implemented.");
	}

}
