/*
 * Builds one drawing character: addBorder records directions and styles, and get returns the
 * character for them.
 */
package com.selsaren.util.ui;

public interface IBorderBuilder {

	public enum Direction {
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	}

	public enum Style {
		NONE,
		LIGHT,
		DOUBLE,
		HEAVY
	}

	char get();

	IBorderBuilder addBorder(final Direction d, final Style s);
}
