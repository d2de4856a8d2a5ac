package com.selsaren.util.ui;

/**
 * A cell renders as paddingLeft spaces, then content, then spaces up to size().
 */
public interface ICell {

	/**
	 * Content to fill with the cell
	 */
	String getContent();

	/**
	 * Left padding for the cell content.
	 */
	int paddingLeft();

	/**
	 * Maximum content size of the cell.
	 */
	int contentMaximalSize();

	/**
	 * Total size of the cell for rendering.
	 */
	int size();

}
