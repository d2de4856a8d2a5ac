package com.syvirel.fwk.types;

/**
 * A factory registered in an {@link IExtendedPlugin} under its key.
 *
 * @param <T> the created type
 */
public interface IFactoryValue<T> extends IFactory<T>, IPluginValue {

	/**
	 * @return the class of the created instances
	 */
	Class<? extends T> getImplementationClass();

}
