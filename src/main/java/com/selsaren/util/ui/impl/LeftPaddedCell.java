/*
 * A cell with fixed content and fixed left padding inside a fixed width; a null content is refused
 * with a NullPointerException.
 */
package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.ICell;

public class LeftPaddedCell implements ICell {
	protected final String content;
	protected final int paddingLeft;
	protected final int width;

	public LeftPaddedCell(final String content, final int padL, final int w) {
		if (content == null)
			throw new NullPointerException("A left padded cell cannot created with a null content.");
		this.content = content;
		this.paddingLeft = padL;
		this.width = w;
		// With assertions enabled, padding larger than the width fails here.
		assert this.contentMaximalSize() >= 0: "Content maximal size is negative for "+this.toString();
	}

	@Override
	public String getContent() {
		return this.content;
	}

	@Override
	public int paddingLeft() {
		return this.paddingLeft;
	}

	@Override
	public int contentMaximalSize() {
		// Width 10 and padding 1 leave 9 characters; TableDrawer shortens longer content.
		return this.width - this.paddingLeft;
	}

	@Override
	public int size() {
		return this.width;
	}
}
