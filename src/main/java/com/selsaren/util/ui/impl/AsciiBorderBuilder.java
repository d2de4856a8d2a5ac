/*
 * Turns border directions into one ASCII character; only the directions added change the result,
 * not the style passed with them.
 */
package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.IBorderBuilder;

public class AsciiBorderBuilder implements IBorderBuilder {

	protected boolean vertical = false;
	protected boolean horizontal = false;

	@Override
	public char get() {
		// Both flags give '+', vertical alone gives '|', horizontal alone gives '-', and neither
		// gives a space.
		return this.vertical ? (this.horizontal ? '+' : '|') : (this.horizontal ? '-' : ' ');
	}

	@Override
	public IBorderBuilder addBorder(final Direction d, final Style s) {
		// Left and right reach sideways, so they set the horizontal flag; top and bottom set the
		// vertical one.
		switch (d) {
		case LEFT:
		case RIGHT:
			this.horizontal = true;
			break;
		case TOP:
		case BOTTOM:
			this.vertical = true;
			break;
		}
		return this;
	}
}
