package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IFactoryValue;

/**
 * A {@link Factory} registered in an extended plugin under its key.
 *
 * @param <T> the created type
 */
public class FactoryValue<T> extends Factory<T> implements IFactoryValue<T> {

	private static final long serialVersionUID = 2967815087643542113L;

	/** The key of the factory. */
	protected final String key;

	/** The description of the factory. */
	protected final String description;

	/**
	 * Constructor.
	 *
	 * @param key the key of the factory
	 * @param description its description
	 * @param implementationClass the class of the created instances
	 */
	public FactoryValue(final String key, final String description, final Class<?> implementationClass) {
		super(implementationClass);
		this.key = key;
		this.description = description;
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public String description() {
		return description;
	}

	@Override
	public int hashCode() {
		// Hashing on the key alone agrees with equals, since equal values have equal keys; a null
		// key makes hashCode and equals throw NullPointerException.
		return key.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		// instanceof lets a subclass instance equal a FactoryValue with the same key and class.
		if (!(obj instanceof FactoryValue)) {
			return false;
		}
		final FactoryValue<?> other = (FactoryValue<?>) obj;
		// The same key with another implementation class is a different value.
		return key.equals(other.key) && implementationClass.equals(other.implementationClass);
	}

	@Override
	public String toString() {
		return "FactoryValue[" + key + " -> " + implementationClass + "]";
	}

}
