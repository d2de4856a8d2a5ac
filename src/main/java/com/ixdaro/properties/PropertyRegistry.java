package com.ixdaro.properties;

import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.properties.impl.IxdaRoPropertyRegistry;
import com.ixdaro.properties.impl.DefaultPropertyResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Access to the <b>IxdaRo properties</b>.
 */
public class PropertyRegistry {

	/** Protected to prevent instantiation of this class. */
	protected PropertyRegistry() {

	}

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(PropertyRegistry.class.getName());

	/** The registry that stores all properties */
	protected static final IIxdaRoPropertyRegistry REGISTRY;

	static {
		// Every declared property is looked up once, when the class is first loaded.
		final List<IxdaRoProperty> props = Arrays.asList(IxdaRoProperty.values());
		// The returned map holds only the properties that had a value, so the registry starts with
		// just those set.
		final Map<IxdaRoProperty, Object> values = new DefaultPropertyResolver().fetch(props);
		// The registry is built before any value is copied in, and the static getters all read
		// from it.
		REGISTRY = new IxdaRoPropertyRegistry();
		// Any exception thrown by the resolver or the registry here makes class initialization
		// fail, and every later use of this class fails too.
		values.forEach(REGISTRY::set);
	}

	/**
	 * Return the value associated with a String property or return the default value if the property
	 * has no value.
	 *
	 * @param prop         The property to check.
	 * @param defaultValue The default value.
	 * @return The property value, <code>defaultValue</code> if the property is missing or if an
	 * error occurs.
	 */
	public static String getString(final IxdaRoProperty prop, final String defaultValue) {
		return REGISTRY.getString(prop, defaultValue);
	}

	/**
	 * Return the value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The property value or <code>null</code> if the property don't exist or if an error
	 * occurs.
	 */
	public static String getString(final IxdaRoProperty prop) {
		// A null default makes a missing property come back as null instead of throwing.
		return getString(prop, null);
	}

	/**
	 * Return the value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The property value.
	 * @throws IllegalStateException if the property is not defined.
	 */
	public static String getRequiredString(final IxdaRoProperty prop) throws IllegalStateException {
		return REGISTRY.getRequiredString(prop);
	}

	/**
	 * Return the boolean value associated with a String property or return the default value if the
	 * property has no specified value or if it can't interpret it as a boolean type.
	 *
	 * @param prop         The property to check.
	 * @param defaultValue The default value.
	 * @return The property value, <code>defaultValue</code> if the property is missing or if an
	 * error occurs.
	 * @throws IllegalArgumentException if the property is set but not with a boolean value.
	 */
	public static boolean getBoolean(final IxdaRoProperty prop, final boolean defaultValue) {
		return REGISTRY.getBoolean(prop, defaultValue);
	}

	/**
	 * Return the boolean value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The boolean property value.
	 * @throws IllegalStateException    if the property is not defined.
	 * @throws IllegalArgumentException if the property is set but not with a boolean value.
	 */
	public static boolean getRequiredBoolean(final IxdaRoProperty prop)
			throws IllegalStateException {
		return REGISTRY.getRequiredBoolean(prop);
	}

	/**
	 * Return the Integer value associated with a String property or return the default value if the
	 * property has no specified value or if it can't interpret it as an Integer type.
	 *
	 * @param prop         The property to check.
	 * @param defaultValue The default value.
	 * @return The property value, <code>defaultValue</code> if the property is missing or if an
	 * error occurs.
	 * @throws IllegalArgumentException if the property is set but not with an Integer value.
	 */
	public static int getInteger(final IxdaRoProperty prop, final int defaultValue) {
		return REGISTRY.getInteger(prop, defaultValue);
	}

	/**
	 * Return the Integer value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The Integer property value.
	 * @throws IllegalStateException    if the property is not defined.
	 * @throws IllegalArgumentException if the property is set but not with an Integer value.
	 */
	public static int getRequiredInteger(final IxdaRoProperty prop) throws IllegalStateException {
		return REGISTRY.getRequiredInteger(prop);
	}

	/**
	 * Return the Double value associated with a String property or return the default value if the
	 * property has no specified value or if it can't interpret it as a Double type.
	 *
	 * @param prop         The property to check.
	 * @param defaultValue The default value.
	 * @return The property value, <code>defaultValue</code> if the property is missing or if an
	 * error occurs.
	 * @throws IllegalArgumentException if the property is set but not with a double value.
	 */
	public static double getDouble(final IxdaRoProperty prop, final double defaultValue) {
		return REGISTRY.getDouble(prop, defaultValue);
	}

	/**
	 * Return the Double value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The Double property value.
	 * @throws IllegalStateException    if the property is not defined.
	 * @throws IllegalArgumentException if the property is set but not with a double value.
	 */
	public static double getRequiredDouble(final IxdaRoProperty prop)
			throws IllegalStateException {
		return REGISTRY.getRequiredDouble(prop);
	}

	/**
	 * Return the Long value associated with a String property or return the default value if the
	 * property has no specified value or if it can't interpret it as a Long type.
	 *
	 * @param prop         The property to check.
	 * @param defaultValue The default value.
	 * @return The property value, <code>defaultValue</code> if the property is missing or if an
	 * error occurs.
	 * @throws IllegalArgumentException if the property is set but not with a Long value.
	 */
	public static long getLong(final IxdaRoProperty prop, final long defaultValue) {
		return REGISTRY.getLong(prop, defaultValue);
	}

	/**
	 * Return the Long value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The Long property value.
	 * @throws IllegalStateException    if the property is not defined.
	 * @throws IllegalArgumentException if the property is set but not with a Long value.
	 */
	public static long getRequiredLong(final IxdaRoProperty prop) throws IllegalStateException {
		return REGISTRY.getRequiredLong(prop);
	}

	/**
	 * Set the value of a property.
	 *
	 * @param prop  The property to set.
	 * @param value The new value.
	 */
	public static void set(final IxdaRoProperty prop, final Object value) {
		// The level check avoids building the message string when FINER is not enabled.
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Set the value of the " + prop.getKey() + " property: " + value);
		}
		// The change is shared: it is seen by every caller of this class, since the registry is
		// static.
		REGISTRY.set(prop, value);
	}

	/**
	 * Clear the value of a property.
	 *
	 * @param prop The property to clear.
	 */
	public static void clear(final IxdaRoProperty prop) {
		// The level check avoids building the message string when FINER is not enabled.
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Clearing the " + prop.getKey() + " property");
		}
		REGISTRY.clear(prop);
	}

}
