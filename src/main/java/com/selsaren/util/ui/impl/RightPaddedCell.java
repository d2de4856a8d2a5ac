/*
 * Keeps its padding on the right by deriving the left padding: width 10, padding 1 and "abc" give
 * 10 - 1 - 3 = 6 spaces before the content.
 */
package com.selsaren.util.ui.impl;

public class RightPaddedCell extends LeftPaddedCell {

	public RightPaddedCell(final String content, final int paddingRight, final int w) {
		super(content, paddingRight, w);
	}

	@Override
	public int paddingLeft() {
		return this.width - this.paddingLeft - this.content.length();
	}

	@Override
	public int size() {
		return this.width;
	}
}
