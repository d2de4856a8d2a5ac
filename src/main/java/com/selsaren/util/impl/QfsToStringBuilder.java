package com.selsaren.util.impl;

import java.util.Collection;

/**
 * Builds the description of an object: <code>SimpleClassName[name1=value1, name2=value2]</code>.
 */
public class QfsToStringBuilder {

	/** The description so far */
	protected final StringBuilder builder = new StringBuilder();

	/** Whether a value was appended */
	protected boolean hasValue;

	/**
	 * @param object the described object
	 */
	public QfsToStringBuilder(final Object object) {
		// Uses the runtime class, so a subclass shows its own simple name; an anonymous class
		// gives an empty name.
		builder.append(object.getClass().getSimpleName()).append('[');
	}

	/**
	 * @param object the described object
	 * @return a builder of its description
	 */
	public static QfsToStringBuilder describe(final Object object) {
		return new QfsToStringBuilder(object);
	}

	/**
	 * Appends a named value.
	 *
	 * @param name the name
	 * @param value the value
	 * @return this builder
	 */
	public QfsToStringBuilder append(final String name, final Object value) {
		// The separator goes before every value but the first, so no trailing comma is left to
		// remove.
		if (hasValue) {
			builder.append(", ");
		}
		hasValue = true;
		builder.append(name).append('=').append(value);
		return this;
	}

	/**
	 * Appends the size of a collection.
	 *
	 * @param name the name of the collection
	 * @param values the collection
	 * @return this builder
	 */
	public QfsToStringBuilder appendCount(final String name, final Collection<?> values) {
		// A null collection shows as null, not as a size of 0.
		return append(name, values == null ? null : values.size());
	}

	@Override
	public String toString() {
		return builder + "]";
	}

}
