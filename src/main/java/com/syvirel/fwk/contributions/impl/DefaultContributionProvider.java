package com.syvirel.fwk.contributions.impl;

import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.contributions.IContributionProvider;
import com.syvirel.fwk.contributions.IExtendedPluginContribution;
import com.syvirel.fwk.contributions.IExtendedPluginValueContribution;
import com.syvirel.fwk.contributions.IPluginContribution;
import com.syvirel.fwk.contributions.IPluginValueContribution;
import com.syvirel.fwk.contributions.ITypeContribution;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;
import com.syvirel.fwk.types.impl.ExtendedPlugin;
import com.syvirel.fwk.types.impl.Plugin;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of contribution provider.
 *
 *
 */
public class DefaultContributionProvider implements IContributionProvider {

	/**  Serial VUID */
	private static final long serialVersionUID = 2211937098020900170L;

	/** Logger */
	static final Logger logger = MessagesComposer.getLogger(DefaultContributionProvider.class);

	/** The class loader used to instantiate this object */
	protected final ClassLoader instanciatingClassLoader = Thread.currentThread().getContextClassLoader();

	/**
	 * 
	 * @return the ClassLoader to use for class discovery
	 */
	protected ClassLoader getClassLoader() {
		// The loader is captured from the thread context when the provider is built. Lookups keep
		// using it even if later threads set another one. Subclasses override this method to
		// change it.
		return instanciatingClassLoader;
	}

	/**
	 * The implementation is derived from the interface name: com.x.IFoo gives
	 * com.x.impl.DefaultFoo, falling back to com.x.impl.Foo. If neither loads, a warning is logged
	 * and null is returned.
	 */
	@Override
	public ITypeContribution getTypeContribution(Class<?> intf) {
		try {
			// Default implementation: replace last part of interface package by "impl",
			// prefix interface name by Default.
			Class<?> impl = guessImplementationClass(intf);

			// Get the description
			String desc = "Default Type for " + intf;

			// Return the type contribution
			ITypeContribution c = new TypeContribution(intf, impl, desc);

			return c;
		} catch (ClassNotFoundException e) {
			logger.log(Level.WARNING, "Could not determine Quartet Type implementation class for {0}", intf);
			return null;
		}
	}

	@Override
	public <T extends IPluginValue> IPluginContribution getPluginContribution(Class<T> intf) {

		Class<?> impl = guessPluginClass(intf);

		if (impl != null) {

			// Get the description
			String desc = "Default Plugin for " + intf;

			// Return the plugin contribution
			IPluginContribution c = new PluginContribution(intf, impl, desc);

			return c;
		}
		logger.log(Level.WARNING, "Could not determine Quartet Plugin implementation class for {0}", intf);
		return null;

	}
	
	@Override
	public <T extends IExtendedPluginValue> IExtendedPluginContribution getExtendedPluginContribution(Class<T> intf) {

		final Class<?> impl = guessExtendedPluginClass(intf);

		if (impl != null) {

			// Get the description
			String desc = "Default Plugin for " + intf;

			// Return the plugin contribution
			IExtendedPluginContribution c = new ExtendedPluginContribution(intf, impl, desc);

			return c;
		}
		logger.log(Level.WARNING, "Could not determine Quartet Extended Plugin implementation class for {0}", intf);
		return null;

	}

	@Override
	public <T extends IPluginValue> List<IPluginValueContribution> getPluginValueContributions(Class<T> intf) {
		return null;
	}

	@Override
	public <T extends IExtendedPluginValue> List<IExtendedPluginValueContribution> getExtendedPluginValueContributions(
			Class<T> intf) {
		return null;
	}

	/**
	 * The first character of the simple name is dropped, so the interface is expected to carry a
	 * one-letter prefix such as I. The interface must sit in a named package so that lastIndexOf
	 * finds a dot.
	 */
	@SuppressWarnings("unchecked")
	protected <T> Class<T> guessImplementationClass(Class<T> intf) throws ClassNotFoundException {
		// Default implementation: replace last part of interface package by "impl",
		// prefix interface name by Default.
		String intName = intf.getName();
		// find last separator
		int i = intName.lastIndexOf('.');
		// Only a failure of the Default-prefixed name triggers the second try. A
		// ClassNotFoundException from the second load goes to the caller.
		try {
			// Load the implementation class
			String defaultName = intName.subSequence(0, i) + ".impl.Default" + intName.substring(i + 2);
			Class<T> implClass = (Class<T>) getClassLoader().loadClass(defaultName);
			return implClass;
		} catch (ClassNotFoundException e) {
			// Try without default
			String defaultName = intName.subSequence(0, i) + ".impl." + intName.substring(i + 2);
			Class<T> implClass = (Class<T>) getClassLoader().loadClass(defaultName);
			return implClass;
		}
	}

	/**
	 * A function to look up a class in the {@link #getClassLoader() class loader} by name
	 * and returning the class if it exists and if it implements the interface passed
	 * as a parameter.
	 *
	 * @param name the name of the class to look up
	 * @param interfaceToImplement the interface which the class should implement
	 * @return the found class or an empty Optional if the class was not found or if it did not
	 * implement the correct interface
	 */
	protected <T> Optional<Class<?>> getClassImplementing(String name, Class<T> interfaceToImplement) {
		// A missing class and a class not assignable to the interface both give an empty Optional,
		// so callers can chain fallbacks.
		try {
			Class<?> pluginClass = getClassLoader().loadClass(name);
			if (interfaceToImplement.isAssignableFrom(pluginClass)) {
				return Optional.of(pluginClass);
			}
		} catch (ClassNotFoundException e) {
			return Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * Look up a class for a <code>IPlugin</code> implementation corresponding to the given
	 * <code>IPluginValue</code> interface.
	 *
	 * @param <T> the type of <code>IPluginValue</code>
	 * @param intf the class of <code>IPluginValue</code>
	 * @return the plugin implementation corresponding to the passed <code>IPluginValue</code>
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected <T extends IPluginValue> Class<IPlugin<T>> guessPluginClass(Class<T> intf) {
		// Suggest default implementation name
		// - replace last part of interface package by "impl",
		// - suffixed by Plugin

		final String intName = intf.getName();

		// find last separator
		int i = intName.lastIndexOf('.');
		// For example, com.x.IFoo becomes com.x.impl.Foo. That class is used if it implements
		// IPlugin, else com.x.impl.FooPlugin, else the generic Plugin class, so the result is
		// never null.
		final String newName = intName.subSequence(0, i) + ".impl." + intName.substring(i + 2);
		// orElseGet keeps the second lookup lazy, so the Plugin-suffixed name is only tried when
		// the plain name fails. The raw cast restores the generic type that Optional<Class<?>>
		// cannot carry.
		return (Class) getClassImplementing(newName, IPlugin.class).orElseGet(
				() -> getClassImplementing(newName + "Plugin", IPlugin.class).orElse(Plugin.class));
	}

	/**
	 * Look up a class for a <code>IExtendedPlugin</code> implementation corresponding to the given
	 * <code>IExtendedPluginValue</code> interface.
	 *
	 * @param intf the class of <code>IExtendedPluginValue</code>
	 * @return the extended plugin implementation corresponding to the passed <code>IExtendedPluginValue</code>
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected <T extends IExtendedPluginValue> Class<IExtendedPlugin<T>> guessExtendedPluginClass(Class<T> intf) {
		// Suggest default implementation name
		//  - replace last part of interface package by "impl",
		//  - suffixed by ExtendedPlugin

		// Suggest default
		final String intName = intf.getName();

		// find last separator
		int i = intName.lastIndexOf('.');
		// This is the same scheme as guessPluginClass, with the ExtendedPlugin suffix and
		// ExtendedPlugin as the last resort, so the result is never null.
		final String newName = intName.subSequence(0, i) + ".impl." + intName.substring(i + 2);
		return (Class) getClassImplementing(newName, IExtendedPlugin.class).orElseGet(
				() -> getClassImplementing(newName + "ExtendedPlugin", IExtendedPlugin.class).orElse(ExtendedPlugin.class));
	}
}
