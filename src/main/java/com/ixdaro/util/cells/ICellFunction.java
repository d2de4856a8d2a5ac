package com.ixdaro.util.cells;

/**
 * A transformation reading a value from a cell and writing the transformed value into another cell.
 */
@FunctionalInterface
public interface ICellFunction {

	/**
	 * Reads the value of the source cell and writes its transformation into the destination cell.
	 *
	 * @param source the cell to read
	 * @param destination the cell to write into
	 */
	void transform(IReadableCell source, IWritableCell destination);
}
