package com.ixdaro.dic.provider.impl;

import com.selsaren.chunk.IAllocationSettings;

import java.util.Objects;

/**
 * What a dictionary is created from: the type of its keys and the settings of its allocation.
 */
public final class DictionaryConfiguration {

	/** The type of the keys. */
	private final int type;

	/** The settings of the allocation, may be null. */
	private final IAllocationSettings settings;

	/**
	 * @param type the type of the keys
	 * @param settings the settings of the allocation, may be null
	 */
	public DictionaryConfiguration(final int type, final IAllocationSettings settings) {
		this.type = type;
		this.settings = settings;
	}

	public int getType() {
		return this.type;
	}

	public IAllocationSettings getSettings() {
		return this.settings;
	}

	/**
	 * @param other another configuration, may be null
	 * @return true if a dictionary of this configuration can stand for one of the other
	 */
	public boolean isCompatible(final DictionaryConfiguration other) {
		// Two configurations match only with the same type and equal settings. Two null settings
		// count as equal, but null never matches non-null settings.
		return other != null && this.type == other.type && Objects.equals(this.settings, other.settings);
	}

	@Override
	public boolean equals(final Object obj) {
		// A null argument fails the instanceof test, so equals(null) is false without reaching
		// isCompatible.
		return obj instanceof DictionaryConfiguration && isCompatible((DictionaryConfiguration) obj);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares, so equal configurations always get
		// equal hash codes.
		return 31 * this.type + Objects.hashCode(this.settings);
	}

	@Override
	public String toString() {
		return "DictionaryConfiguration{type=" + this.type + ", settings=" + this.settings + "}";
	}

}
