package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default {@link IPlugin}: its values kept by key, in the order they were added.
 *
 * @param <T> the type of the plugin values
 */
public class Plugin<T extends IPluginValue> implements IPlugin<T> {

	private static final long serialVersionUID = 4431760936215470153L;

	/** The registered values, by key. */
	protected final Map<Object, T> values = new LinkedHashMap<>();

	/** The interface of the plugin values. */
	protected Class<?> definingInterface;

	@Override
	public Class<?> getDefiningInterface() {
		return definingInterface;
	}

	@Override
	public void setDefiningInterface(final Class<?> intf) {
		this.definingInterface = intf;
	}

	@Override
	public synchronized T add(final T value) {
		// A value under an existing key replaces the old one and keeps its position in the order;
		// the old value is returned.
		return values.put(value.key(), value);
	}

	@Override
	public synchronized T valueOf(final Object key) {
		return values.get(key);
	}

	@Override
	public boolean isValid(final Object key) {
		// False both for an unknown key and for a key whose value is null.
		return valueOf(key) != null;
	}

	@Override
	public synchronized Set<Object> keys() {
		// keys and values return copies taken under the lock, so callers can iterate them while
		// other threads add.
		return new LinkedHashSet<>(values.keySet());
	}

	@Override
	public synchronized Collection<T> values() {
		return new ArrayList<>(values.values());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + definingInterface + "]";
	}

}
