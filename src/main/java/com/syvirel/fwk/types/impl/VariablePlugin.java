package com.syvirel.fwk.types.impl;

import com.selsaren.msg.IVariablePluginValue;
import com.syvirel.fwk.types.IPluginValue;

/**
 * A {@link Plugin} whose keys may carry parameters: a key that no value is registered under is handed to the
 * {@link IVariablePluginValue variable values}, and the first one that {@link IVariablePluginValue#parseKey parses}
 * it gives the value.
 *
 * @param <T> the type of the plugin values
 */
public class VariablePlugin<T extends IPluginValue> extends Plugin<T> {

	private static final long serialVersionUID = -2386610981532254786L;

	@Override
	@SuppressWarnings("unchecked")
	public T valueOf(final Object key) {
		final T value = super.valueOf(key);
		if (value != null || !(key instanceof String)) {
			return value;
		}
		for (final T candidate : values()) {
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
