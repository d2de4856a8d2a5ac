/*
 * A cell of fixed width whose left padding is computed so that its content sits in the middle.
 */
package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.ICell;

public class CenteredCell implements ICell {
	protected final String content;
	protected final int width;

	public CenteredCell(final String content, final int w) {
		this.content = content;
		this.width = w;
		if (w < 0)
			throw new IllegalArgumentException("CenteredCell width should be a positive integer.");
		assert this.contentMaximalSize() >= 0 : "Content maximal size is negative for " + this.toString();
	}

	@Override
	public String getContent() {
		return this.content;
	}

	@Override
	public int paddingLeft() {
		// Half the free space, rounded down: width 10 and "abc" give (10 - 3) / 2 = 3, and content
		// longer than the width gives 0.
		return Math.max(0, (this.width - this.content.length()) / 2);
	}

	@Override
	public int contentMaximalSize() {
		// Room from the padding to the right edge: 10 - 3 = 7 in the example above.
		return this.width - this.paddingLeft();
	}

	@Override
	public int size() {
		return this.width;
	}
}
