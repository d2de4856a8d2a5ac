/*
 * Looks up contributions by the interface class they were registered for. Types, plugins and
 * extended plugins resolve to at most one contribution each. Plugin values and extended plugin
 * values resolve to a list, since several implementations can be registered for one interface.
 */
package com.syvirel.fwk.contributions;

import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IPluginValue;

import java.io.Serializable;
import java.util.List;

public interface IContributionProvider extends Serializable {

	public ITypeContribution getTypeContribution(Class<?> intf);

	public<T extends IPluginValue> IPluginContribution getPluginContribution(Class<T> type);

	public<T extends IPluginValue> List<IPluginValueContribution> getPluginValueContributions(Class<T> type);

	public<T extends IExtendedPluginValue> IExtendedPluginContribution getExtendedPluginContribution(Class<T> type);

	public<T extends IExtendedPluginValue> List<IExtendedPluginValueContribution> getExtendedPluginValueContributions(Class<T> type);

}
