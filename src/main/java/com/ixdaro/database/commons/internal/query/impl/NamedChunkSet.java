package com.ixdaro.database.commons.internal.query.impl;

import com.selsaren.column.IColumnarTable;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkSet;

import java.util.Collections;
import java.util.List;

/**
 * Simple implementation of the {@link IColumnarTable} interface.
 *
 * @see IColumnarTable
 */
public class NamedChunkSet extends ChunkSet implements IColumnarTable {

  /** Column names. */
  private final List<String> columnNames;

  /**
   * Constructor.
   */
  public NamedChunkSet() {
    // No-arg form: no columns, so getColumnIndex always returns -1.
    super();
    columnNames = Collections.emptyList();
  }

  /**
   * Constructor.
   *
   * @param columnNames The names of the columns
   * @param chunkFactories The factories to generate chunks (must have the same size)
   * @param chunkSize The common target chunk size among all factories
   */
  public NamedChunkSet(final List<String> columnNames,
      final IChunkFactory<?>[] chunkFactories, final int chunkSize) {
    // The column count comes from the name list, so chunkFactories must hold one factory per name.
    super(chunkFactories, chunkSize, columnNames.size());
    this.columnNames = columnNames;
  }

  // ///////////////////////////
  // IColumnarTable interface //
  // ///////////////////////////

  /**
   * @see IColumnarTable#getColumnNames()
   */
  @Override
  public List<String> getColumnNames() {
    // Returns the list that was passed in, not a copy.
    return this.columnNames;
  }

  /**
   * Get the index of the column with the provided <code>columnName</code> if possible and
   * <code>-1</code> if not.
   * 
   * @param columnName The column to look into
   * @return The index of the column for the provided <code>columnName</code>
   */
  @Override
  public int getColumnIndex(final String columnName) {
    // Try to get the index of the column in the current store
    return this.columnNames.indexOf(columnName);
  }

}
