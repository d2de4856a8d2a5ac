/*
 * Keeps contributions in memory, keyed by the interface class each one names, and answers the
 * IContributionProvider lookups from those maps. contribute is the single entry point and
 * dispatches on the contribution's kind. Type, plugin and extended plugin contributions are kept
 * one per interface: a later one replaces the earlier and logs it at INFO. Plugin value and
 * extended plugin value contributions pile up in per-interface lists, newest first. Getters return
 * the stored entries directly, so they give null for an interface that was never contributed.
 */
package com.syvirel.fwk.contributions.impl;

import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.contributions.IContribution;
import com.syvirel.fwk.contributions.IContributionProvider;
import com.syvirel.fwk.contributions.IExtendedPluginContribution;
import com.syvirel.fwk.contributions.IExtendedPluginValueContribution;
import com.syvirel.fwk.contributions.IPluginContribution;
import com.syvirel.fwk.contributions.IPluginValueContribution;
import com.syvirel.fwk.contributions.ITypeContribution;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IPluginValue;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContributionProvider implements IContributionProvider {

	/** Serial Version UID */
	private static final long serialVersionUID = 2211937098020900170L;

	/** Logger */
	static final Logger logger = MessagesComposer.getLogger(ContributionProvider.class);

	protected ConcurrentMap<Class<?>, ITypeContribution> types = new ConcurrentHashMap<>();

	protected ConcurrentMap<Class<?>, IPluginContribution> plugins = new ConcurrentHashMap<>();

	/**
	 * Lists are created lazily by contribute; an interface never contributed has no entry.
	 */
	protected ConcurrentMap<Class<?>, LinkedList<IPluginValueContribution>> pluginValues;

	protected ConcurrentMap<Class<?>, IExtendedPluginContribution> extendedPlugins = new ConcurrentHashMap<>();

	protected ConcurrentMap<Class<?>, LinkedList<IExtendedPluginValueContribution>> extendedPluginValues;

	/**
	 * Constructor.
	 */
	public ContributionProvider() {
		pluginValues = new ConcurrentHashMap<>();
		extendedPluginValues = new ConcurrentHashMap<>();
	}

	public void contribute(IContribution c) {
		if (c instanceof ITypeContribution) {
			// The interface is the key; a null interface makes ConcurrentHashMap.put throw
			// NullPointerException.
			ITypeContribution old = types.put(c.getInterface(), (ITypeContribution) c);
			if (old != null) {
				logger.log(Level.INFO, "Replacing {0} with {1}", new Object[] { old, c });
			}
		} else if (c instanceof IExtendedPluginContribution) {
			// This branch must come before the plugin branch: IExtendedPluginContribution extends
			// IPluginContribution, so the reverse order would store extended plugins in plugins.
			IExtendedPluginContribution old = extendedPlugins.put(c.getInterface(), (IExtendedPluginContribution) c);
			if (old != null) {
				logger.log(Level.INFO, "Replacing {0} with {1}", new Object[] { old, c });
			}
		} else if (c instanceof IPluginContribution) {
			IPluginContribution old = plugins.put(c.getInterface(), (IPluginContribution) c);
			if (old != null) {
				logger.log(Level.INFO, "Replacing {0} with {1}", new Object[] { old, c });
			}
		} else if (c instanceof IExtendedPluginValueContribution) {
			LinkedList<IExtendedPluginValueContribution> list = extendedPluginValues.get(c.getInterface());
			if (list == null) {
				list = new LinkedList<IExtendedPluginValueContribution>();
				// putIfAbsent covers another thread storing a list between get and here; in that
				// case its list is kept and the new one dropped.
				LinkedList<IExtendedPluginValueContribution> old = extendedPluginValues.putIfAbsent(c.getInterface(), list);
				list = old != null ? old : list;
			}
			// addFirst puts the newest contribution at index 0; contributing A then B for one
			// interface gives [B, A].
			list.addFirst((IExtendedPluginValueContribution) c);
		} else if (c instanceof IPluginValueContribution) {
			LinkedList<IPluginValueContribution> list = pluginValues.get(c.getInterface());
			if (list == null) {
				list = new LinkedList<IPluginValueContribution>();
				LinkedList<IPluginValueContribution> old = pluginValues.putIfAbsent(c.getInterface(), list);
				list = old != null ? old : list;
			}
			list.addFirst((IPluginValueContribution) c);
		} else {
			// Anything else, null included, matches no instanceof test and is only logged and
			// dropped.
			logger.log(Level.WARNING, "Unsupported contribution: {0}", c);
		}
	}

	@Override
	public <T extends IExtendedPluginValue> IExtendedPluginContribution getExtendedPluginContribution(Class<T> type) {
		return extendedPlugins.get(type);
	}

	@Override
	public <T extends IExtendedPluginValue> List<IExtendedPluginValueContribution> getExtendedPluginValueContributions(Class<T> type) {
		// Returns the stored list itself, not a copy, or null when nothing was contributed for the
		// type.
		return extendedPluginValues.get(type);
	}

	@Override
	public <T extends IPluginValue> IPluginContribution getPluginContribution(Class<T> type) {
		return plugins.get(type);
	}

	@Override
	public <T extends IPluginValue> List<IPluginValueContribution> getPluginValueContributions(Class<T> type) {
		return pluginValues.get(type);
	}

	@Override
	public ITypeContribution getTypeContribution(Class<?> type) {
		return types.get(type);
	}

}
