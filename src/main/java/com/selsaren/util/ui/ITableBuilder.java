package com.selsaren.util.ui;

/**
 * Collects lines of cells, then draws them on endTableAndAppend; startTable must come first.
 */
public interface ITableBuilder {

	public enum Orientation {
		LEFT, CENTER, RIGHT
	}

	/**
	 * Start a table with specific sizes for each column.
	 * @param sizes
	 */
	void startTable(int[] sizes);

	/**
	 * Inject the rendered table in the given {@link StringBuilder}.
	 * @param sb
	 */
	void endTableAndAppend(final StringBuilder sb);

	/**
	 * Add a centered String.
	 * @param str
	 */
	void addCenteredCell(String str);

	/**
	 * Add a set of cells for names.
	 * @param names
	 * @throws IllegalArgumentException if the number of names is more than the number of columns.
	 */
	void addCells(final Orientation orientation, final Object... names);

	/**
	 * Add a line between two sets of cells.
	 */
	void addLineSeparator();


	/**
	 * New word separators to use when cutting long content to be displayed in cells.
	 * Those are used as a priority to cut string. If none are present in the content,
	 * then any character could be used as a split point.
	 * @param separators
	 */
	void setWordSeparators(final String... separators);

	/**
	 * Set/overwrite the cut word indicator.
	 * <br> This is placed at the end of any part cut where no separator could be used.
	 * <br> Specify empty string if you do not want to have a cut character.
	 * @param cutStr
	 */
	void setWordCut(final String cutStr);

}
