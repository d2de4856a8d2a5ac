package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IPluginValue;

import java.util.Objects;

/**
 * Base class of the {@link IPluginValue plugin values}: two values are equal when they have the same class and
 * the same key.
 */
public abstract class PluginValue implements IPluginValue {

	/** The name of the value, its key unless the subclass gives its own {@link #key()}. */
	protected final String name;

	protected PluginValue() {
		this(null);
	}

	/**
	 * @param name the name of the value, which is its key
	 */
	protected PluginValue(final String name) {
		this.name = name;
	}

	/**
	 * key() is overridable, so equality and hashing below go through it rather than through name.
	 */
	@Override
	public Object key() {
		return this.name;
	}

	@Override
	public int hashCode() {
		// Hashes key() rather than name, so a subclass that overrides key() keeps equal values
		// hashing alike.
		return Objects.hashCode(key());
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// This is an exact class match, not instanceof. Values of two classes sharing a key stay
		// unequal, and equals stays symmetric between a class and its subclasses.
		return obj != null && obj.getClass() == getClass() && Objects.equals(key(), ((IPluginValue) obj).key());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + key() + "]";
	}

}
