package com.syvirel.fwk.types.impl;

import com.selsaren.msg.IVariablePluginValue;
import com.syvirel.fwk.types.IPluginValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link Plugin} whose keys may carry parameters: a key that no value is registered under is handed to the
 * {@link IVariablePluginValue variable values}, and the first one that {@link IVariablePluginValue#parseKey parses}
 * it gives the value. A variable value whose key a later value took is still tried, after the others.
 *
 * @param <T> the type of the plugin values
 */
public class VariablePlugin<T extends IPluginValue> extends Plugin<T> {

	private static final long serialVersionUID = -2386610981532254786L;

	/** The variable values whose key a later value took. */
	protected final List<T> replaced = new CopyOnWriteArrayList<>();

	@Override
	public synchronized T add(final T value) {
		final T previous = super.add(value);
		// The previous != value check stops a re-added instance from being listed as replaced,
		// where it would be tried a second time.
		if (previous instanceof IVariablePluginValue && previous != value) {
			this.replaced.add(previous);
		}
		return previous;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T valueOf(final Object key) {
		final T value = super.valueOf(key);
		// Parsing is skipped for a key found directly, and for any key that is not a String; such
		// a key returns the direct lookup, even null.
		if (value != null || !(key instanceof String)) {
			return value;
		}
		// Registered values are tried first and replaced ones last. A replaced variable value
		// therefore only parses a key that none of the current ones accepts.
		final List<T> candidates = new ArrayList<>(values());
		candidates.addAll(this.replaced);
		for (final T candidate : candidates) {
			if (candidate instanceof IVariablePluginValue) {
				final IVariablePluginValue parsed = ((IVariablePluginValue) candidate).parseKey((String) key);
				if (parsed != null) {
					return (T) parsed;
				}
			}
		}
		return null;
	}

}
