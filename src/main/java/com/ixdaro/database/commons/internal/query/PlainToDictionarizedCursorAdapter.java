package com.ixdaro.database.commons.internal.query;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.DictionarizedRecordReaderFromPlain;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Adapts an underlying {@link ICursor} of non-dictionarized fields to a dictionarized {@link ICursor}.
 */
public class PlainToDictionarizedCursorAdapter extends ADictionaryAwareCursor {

  /** The record format of the underlying cursor, but dictionarized. */
  protected final IRecordFormat dictionarizedFormat;

  /** Performs on-the fly dictionarization. */
  protected final DictionarizedRecordReaderFromPlain dictionarizer;

  /**
   * Creates a new {@link PlainToDictionarizedCursorAdapter}.
   *
   * @param plainCursor Non-dictionarized cursor to adapt.
   * @param dictionaries Instances to use to dictionarize fields.
   */
  public PlainToDictionarizedCursorAdapter(
      ICursor plainCursor,
      IDictionaryProvider dictionaries
  ) {
    super(plainCursor, dictionaries);

    IRecordFormat plainFormat = plainCursor.getRecordFormat();
    // A null plain format gives a null dictionarized format, which getRecordFormat then returns.
    this.dictionarizedFormat = plainFormat == null
        ? null
        : IRecordFormat.dictionarize(plainFormat, dictionaries);
    // One dictionarizer is shared by all records and rebound on each getRecord call.
    this.dictionarizer = new DictionarizedRecordReaderFromPlain(
        this.dictionarizedFormat,
        dictionaries
    );
  }

  /**
   * @return The dictionarized record format, according to the dictionary provider passed at creation.
   */
  @Override
  public IRecordFormat getRecordFormat() {
    return this.dictionarizedFormat;
  }

  /**
   * Transfers the plain record from the underlying {@link ICursor}, and performs on the fly
   * dictionarization of its fields.
   *
   * @return The dictionarized record corresponding to the plain one of the underlying cursor.
   */
  @Override
  public IRecordReader getRecord() {
    // dictionarize plain record from underlying cursor
    this.dictionarizer.setPlainRecord(this.underlying.getRecord());
    // Always the same instance. A reader obtained earlier shows the latest record once getRecord
    // is called again.
    return this.dictionarizer;
  }

  @Override
  public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows) {
    throw new UnsupportedOperationException("This functionality has not been implemented.");
  }

  /**
   * Transforms a {@link IRecordReader} to an array of {@link Object} that represent it.
   *
   * @param recordToConvert The record to convert.
   * @param dictionaryProvider A {@link IDictionaryProvider} providing all the dictionaries of the record.
   * @return An array that represents the given record.
   */
  public static Object[] toTuple(IRecordReader recordToConvert, IDictionaryProvider dictionaryProvider) {
    // Null fields stay null and skip the dictionary. Dictionarized fields are decoded through the
    // provider by field index, and plain fields are read as they are.
    IRecordFormat format = recordToConvert.getFormat();
    int fieldCount = format.getFieldCount();
    Object[] tuple = new Object[fieldCount];
    for (int f = 0; f < fieldCount; f++) {
      if (recordToConvert.isNull(f)) {
        tuple[f] = null;
      } else {
        final int type = format.getType(f);
        if (Types.isDictionary(type)) {
          final IDictionary<?> dictionary = dictionaryProvider.getDictionary(f);
          tuple[f] = dictionary.read(recordToConvert.readInt(f));
        } else {
          tuple[f] = recordToConvert.read(f);
        }
      }
    }
    return tuple;
  }
}
