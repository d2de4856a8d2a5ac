package com.ixdaro.database.commons.internal.query;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.ACursor;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Base class defining logic common to cursor with access to an
 * {@link IDictionaryProvider}.
 *
 *
 */
public abstract class ADictionaryAwareCursor extends ACursor {

  /**
   * The underlying cursor.
   */
  protected final ICursor underlying;

  /**
   * The {@link IDictionaryProvider} used to retrieve dictionaries at the
   * right version.
   */
  protected final IDictionaryProvider dictionaries;

  /**
   * Constructor.
   *
   * @param underlying The underlying cursor.
   * @param dictionaries The {@link IDictionaryProvider} used to retrieve
   *          dictionaries at the right version.
   */
  protected ADictionaryAwareCursor(final ICursor underlying, final IDictionaryProvider dictionaries) {
    this.underlying = underlying;
    this.dictionaries = dictionaries;
  }

  /**
   * Navigation and position go straight to the underlying cursor, so this cursor always stands on
   * the same row as it.
   */
  @Override
  public void rewind() {
    this.underlying.rewind();
  }

  @Override
  public boolean hasNext() {
    return this.underlying.hasNext();
  }

  @Override
  public boolean next() {
    return this.underlying.next();
  }

  @Override
  public int getCurrentRow() {
    return this.underlying.getCurrentRow();
  }

  @Override
  public void close() {
    // Closing this cursor closes the underlying one, so the wrapped cursor should not be closed
    // separately.
    this.underlying.close();
  }

}
