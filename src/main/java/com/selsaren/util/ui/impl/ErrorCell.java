/*
 * A cell showing "x" after one space of left padding, in width w.
 */
package com.selsaren.util.ui.impl;

public class ErrorCell extends LeftPaddedCell {

	public ErrorCell(final int w) {
		super("x", 1, w);
	}
}
