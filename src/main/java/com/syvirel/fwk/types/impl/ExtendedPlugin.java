package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

/**
 * Default {@link IExtendedPlugin}: the factories of its values, kept by key.
 *
 * @param <T> the type of the created values
 */
public class ExtendedPlugin<T extends IExtendedPluginValue> extends Plugin<IFactoryValue<T>> implements IExtendedPlugin<T> {

	private static final long serialVersionUID = -6590133218722342460L;

	@Override
	public IFactoryValue<T> add(final String key, final String description, final Class<? extends T> implementation) {
		// Wraps the class in a FactoryValue and registers it through Plugin.add, so a factory
		// already under the key is replaced and returned.
		return add(new FactoryValue<T>(key, description, implementation));
	}

}
