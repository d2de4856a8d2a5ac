package com.selsaren.util.ui.impl;

/**
 * Draws "NR" after one space of padding.
 */
public class NotRelevantCell extends LeftPaddedCell {

	public NotRelevantCell(int w) {
		super("NR", 1, w);
	}
}
