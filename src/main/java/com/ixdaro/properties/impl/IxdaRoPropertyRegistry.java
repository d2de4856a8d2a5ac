package com.ixdaro.properties.impl;

import com.ixdaro.properties.IIxdaRoProperty;
import com.ixdaro.properties.IIxdaRoPropertyRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Thread-safe {@link IIxdaRoPropertyRegistry} keeping the values in memory, by property key.
 * <p>
 * A value is kept as it is set. The typed getters accept a value of the right type, or its text.
 */
public class IxdaRoPropertyRegistry implements IIxdaRoPropertyRegistry {

	/** The values, by property key. */
	protected final Map<String, Object> values = new ConcurrentHashMap<>();

	@Override
	public String getString(final IIxdaRoProperty prop, final String defaultValue) {
		// The map is read once, so a concurrent set yields either the old or the new value, never
		// a mix.
		final Object value = this.values.get(prop.getKey());
		// Any stored object is returned through toString, so an Integer 8 reads as "8".
		return value == null ? defaultValue : value.toString();
	}

	@Override
	public String getRequiredString(final IIxdaRoProperty prop) throws IllegalStateException {
		return getRequired(prop).toString();
	}

	@Override
	public boolean getBoolean(final IIxdaRoProperty prop, final boolean defaultValue) {
		final Object value = this.values.get(prop.getKey());
		// The default applies only when the property is unset. A set value such as "yes" or "1"
		// throws IllegalArgumentException instead.
		return value == null ? defaultValue : toBoolean(prop, value);
	}

	@Override
	public boolean getRequiredBoolean(final IIxdaRoProperty prop) throws IllegalStateException {
		return toBoolean(prop, getRequired(prop));
	}

	@Override
	public int getInteger(final IIxdaRoProperty prop, final int defaultValue) {
		final Object value = this.values.get(prop.getKey());
		// Only an Integer is returned as it is. A Long 7 is parsed from "7" and gives 7, a Long
		// above the int range throws, and a Double 1.5 throws because "1.5" is not an int.
		return value == null ? defaultValue : toNumber(prop, value, Integer.class, Integer::valueOf).intValue();
	}

	@Override
	public int getRequiredInteger(final IIxdaRoProperty prop) throws IllegalStateException {
		return toNumber(prop, getRequired(prop), Integer.class, Integer::valueOf).intValue();
	}

	@Override
	public double getDouble(final IIxdaRoProperty prop, final double defaultValue) {
		final Object value = this.values.get(prop.getKey());
		// A non-Double number goes through its text, so an Integer 3 reads as 3.0.
		return value == null ? defaultValue : toNumber(prop, value, Double.class, Double::valueOf).doubleValue();
	}

	@Override
	public double getRequiredDouble(final IIxdaRoProperty prop) throws IllegalStateException {
		return toNumber(prop, getRequired(prop), Double.class, Double::valueOf).doubleValue();
	}

	@Override
	public long getLong(final IIxdaRoProperty prop, final long defaultValue) {
		final Object value = this.values.get(prop.getKey());
		return value == null ? defaultValue : toNumber(prop, value, Long.class, Long::valueOf).longValue();
	}

	@Override
	public long getRequiredLong(final IIxdaRoProperty prop) throws IllegalStateException {
		return toNumber(prop, getRequired(prop), Long.class, Long::valueOf).longValue();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Setting {@code null} clears the property.
	 */
	@Override
	public void set(final IIxdaRoProperty prop, final Object value) {
		// ConcurrentHashMap rejects null values, so null has to mean removal.
		if (value == null) {
			clear(prop);
		} else {
			this.values.put(prop.getKey(), value);
		}
	}

	@Override
	public void clear(final IIxdaRoProperty prop) {
		this.values.remove(prop.getKey());
	}

	/**
	 * Returns the value of a property that must be defined.
	 *
	 * @throws IllegalStateException if the property is not defined
	 */
	protected Object getRequired(final IIxdaRoProperty prop) throws IllegalStateException {
		final Object value = this.values.get(prop.getKey());
		if (value == null) {
			// An unset property gives IllegalStateException; a set but unreadable one gives
			// IllegalArgumentException from the conversions.
			throw new IllegalStateException("The property " + prop.getKey() + " is not defined.");
		}
		return value;
	}

	/**
	 * Reads a value as a boolean: a {@link Boolean}, or the text {@code true} or {@code false} in
	 * any case.
	 *
	 * @throws IllegalArgumentException for any other value
	 */
	protected static boolean toBoolean(final IIxdaRoProperty prop, final Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Trimmed so that " TRUE " is accepted.
		final String text = value.toString().trim();
		if ("true".equalsIgnoreCase(text)) {
			return true;
		} else if ("false".equalsIgnoreCase(text)) {
			return false;
		}
		throw new IllegalArgumentException(
				"The property " + prop.getKey() + " is not a boolean: " + value);
	}

	/**
	 * Reads a value as a number: a number of the expected class, or its text.
	 *
	 * @throws IllegalArgumentException for any other value
	 */
	protected static Number toNumber(
			final IIxdaRoProperty prop,
			final Object value,
			final Class<? extends Number> expected,
			final Function<String, Number> parser) {
		// The class must match exactly: a Short is not an Integer and goes through its text.
		if (expected.isInstance(value)) {
			return (Number) value;
		}
		try {
			// Trimmed because Integer.valueOf and Long.valueOf reject surrounding spaces.
			return parser.apply(value.toString().trim());
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException(
					"The property " + prop.getKey() + " is not a " + expected.getSimpleName() + ": " + value, e);
		}
	}
}
