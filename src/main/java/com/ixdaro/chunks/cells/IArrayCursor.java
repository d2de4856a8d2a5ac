package com.ixdaro.chunks.cells;

import com.ixdaro.util.cells.IWritableCell;

/**
 * A cell reading and writing the values of an array, one position at a time.
 */
public interface IArrayCursor extends IReadableArrayCursor, IWritableCell {

}
