package com.ixdaro.database.sql.internal.jdbc.cursor;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.ResultSetArrayReader;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.records.impl.RecordReaderFromArrayReader;
import com.selsaren.store.query.impl.ACursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.sql.SQLException;
import java.util.List;

/**
 * An {@code ICursor} on a {@link java.sql.ResultSet}.
 *
 */
public class ResultSetCursor extends ACursor {

  /**
   * The holder of the underlying {@link java.sql.ResultSet} read by the {@link ResultSetCursor}.
   */
  private final ResultSetHolder underlying;

  /** The {@link IRecordFormat} for the {@link java.sql.ResultSet}. */
  private final IRecordFormat format;

  /** True if there is a next item, false otherwise, null if not checked yet. */
  private Boolean hasNext;

  private final IRecordReader recordReader;

  /**
   * The record reader is bound to the result set once and always reads its current row, so
   * getRecord returns the same object every time.
   */
  ResultSetCursor(
      final ResultSetHolder underlying,
      final IRecordFormat format,
      final List<IResultSetReader> readers) {
    this.underlying = underlying;
    this.format = format;
    this.hasNext = null;
    this.recordReader = new RecordReaderFromArrayReader(
        new ResultSetArrayReader(underlying.getResultSet(), readers),
        format);
  }

  @Override
  public boolean hasNext() {
    return doHasNext();
  }

  private boolean doHasNext() {
    // The result of next() is cached so that repeated hasNext calls do not advance the result set
    // and skip rows.
    if (this.hasNext == null) {
      try {
        this.hasNext = this.underlying.getResultSet().next();
      } catch (final SQLException e) {
        throw new IxdaRoRuntimeException("Failed to check for next row", e);
      }
    }
    // false if hasNext is null
    return Boolean.TRUE.equals(this.hasNext);
  }

  @Override
  public boolean next() {
    // Clearing the cache makes the next hasNext call advance the result set, so next() both
    // advances and reports whether a row is available.
    final boolean result = doHasNext();
    this.hasNext = null;
    return result;
  }

  @Override
  public void rewind() {
    // Forward-only cursor, because a JDBC result set cannot be replayed here.
    throw new IllegalStateException("Cannot rewind JDBC ResultSet cursor.");
  }

  @Override
  public int getCurrentRow() {
    // The check runs only with assertions enabled and reads only the cached state, so it never
    // advances the result set.
    assert !Boolean.FALSE.equals(this.hasNext);
    try {
      return this.underlying.getResultSet().getRow();
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Failed to get current row", e);
    }
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return this.format;
  }

  @Override
  public IRecordReader getRecord() {
    return this.recordReader;
  }

  @Override
  public int transfer(
      final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
      final int[] rowsBuffer,
      final int maxRows) {
    throw new UnsupportedOperationException("TODO");
  }

  @Override
  public void close() {
    try {
      // Closing the holder releases the result set, and possibly its statement and connection, as
      // the holder manages them.
      this.underlying.close();
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException(e);
    }
  }
}
