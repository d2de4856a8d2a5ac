package com.syvirel.fwk.util.impl;

import com.syvirel.fwk.util.IStringProperty;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * Bean of a (name, value) property as it is in a properties file.
 */
public class StringProperty implements IStringProperty, Serializable {

	private static final long serialVersionUID = -2542197614530941839L;

	/** The name */
	protected String key;

	/** The value */
	protected String value;

	/**
	 * Empty constructor of the bean.
	 */
	public StringProperty() {
	}

	/**
	 * @param key the name of the property
	 * @param value its value
	 */
	public StringProperty(final String key, final String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String getKey() {
		return key;
	}

	/**
	 * @param key the name of the property
	 */
	public void setKey(final String key) {
		this.key = key;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String setValue(final String value) {
		// Returns the value held before, null when none was set.
		final String previous = this.value;
		this.value = value;
		return previous;
	}

	@Override
	public int hashCode() {
		// XOR of the key and value hashes, the Map.Entry hashCode formula, so it agrees with
		// equals below for any entry.
		return Objects.hashCode(key) ^ Objects.hashCode(value);
	}

	@Override
	public boolean equals(final Object obj) {
		// Equal to any Map.Entry with the same key and value, not only to another StringProperty;
		// nulls compare equal to nulls.
		if (!(obj instanceof Map.Entry)) {
			return false;
		}
		final Map.Entry<?, ?> other = (Map.Entry<?, ?>) obj;
		return Objects.equals(key, other.getKey()) && Objects.equals(value, other.getValue());
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}

}
