package com.ixdaro.properties;

/**
 * Registry of IxdaRo properties.
 */
public interface IIxdaRoPropertyRegistry {

	/**
	 * Return the value associated with a String property or return the default value if the property
	 * has no value.
	 *
	 * @param prop The property to check.
	 * @param defaultValue The default value.
	 * @return The property value, <code>defaultValue</code> if the property is missing or if an error
	 * occurs.
	 */
	public String getString(IIxdaRoProperty prop, String defaultValue);

	/**
	 * Return the value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The property value.
	 * @throws IllegalStateException if the property is not defined.
	 */
	public String getRequiredString(IIxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Return the boolean value associated with a String property or return the default value if the
	 * property has no specified value or if it can't interpret it as a boolean type.
	 *
	 * @param prop The property to check.
	 * @param defaultValue The default value.
	 * @return The property value, <code>defaultValue</code> if the property is missing or if an error
	 * occurs.
	 * @throws IllegalArgumentException if the property is set but not with a boolean value.
	 */
	public boolean getBoolean(IIxdaRoProperty prop, boolean defaultValue);

	/**
	 * Return the boolean value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The boolean property value.
	 * @throws IllegalStateException if the property is not defined.
	 * @throws IllegalArgumentException if the property is set but not with a boolean value.
	 */
	public boolean getRequiredBoolean(IIxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Return the Integer value associated with a String property or return the default value if the
	 * property has no specified value or if it can't interpret it as an Integer type.
	 *
	 * @param prop The property to check.
	 * @param defaultValue The default value.
	 * @return The property value, <code>defaultValue</code> if the property is missing or if an error
	 * occurs.
	 * @throws IllegalArgumentException if the property is set but not with an Integer value.
	 */
	public int getInteger(IIxdaRoProperty prop, int defaultValue);

	/**
	 * Return the Integer value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The Integer property value.
	 * @throws IllegalStateException if the property is not defined.
	 * @throws IllegalArgumentException if the property is set but not with an Integer value.
	 */
	public int getRequiredInteger(IIxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Return the Double value associated with a String property or return the default value if the
	 * property has no specified value or if it can't interpret it as a Double type.
	 *
	 * @param prop The property to check.
	 * @param defaultValue The default value.
	 * @return The property value, <code>defaultValue</code> if the property is missing or if an error
	 * occurs.
	 * @throws IllegalArgumentException if the property is set but not with a double value.
	 */
	public double getDouble(IIxdaRoProperty prop, double defaultValue);

	/**
	 * Return the Double value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The Double property value.
	 * @throws IllegalStateException if the property is not defined.
	 * @throws IllegalArgumentException if the property is set but not with a double value.
	 */
	public double getRequiredDouble(IIxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Return the Long value associated with a String property or return the default value if the
	 * property has no specified value or if it can't interpret it as a Long type.
	 *
	 * @param prop The property to check.
	 * @param defaultValue The default value.
	 * @return The property value, <code>defaultValue</code> if the property is missing or if an error
	 * occurs.
	 * @throws IllegalArgumentException if the property is set but not with a Long value.
	 */
	public long getLong(IIxdaRoProperty prop, long defaultValue);

	/**
	 * Return the Long value associated with a String property.
	 *
	 * @param prop The property to check.
	 * @return The Long property value.
	 * @throws IllegalStateException if the property is not defined.
	 * @throws IllegalArgumentException if the property is set but not with a Long value.
	 */
	public long getRequiredLong(IIxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Set the value of a property.
	 *
	 * @param prop The property to set.
	 * @param value The new value.
	 */
	public void set(IIxdaRoProperty prop, Object value);

	/**
	 * Clear the value of a property.
	 *
	 * @param prop The property to clear.
	 */
	public void clear(IIxdaRoProperty prop);
}
