package com.ixdaro.tech.internal.registry;

import com.syvirel.fwk.IRegistry;
import com.syvirel.fwk.contributions.IContributionProvider;

/**
 * Creates the {@link IRegistry} that {@link com.syvirel.fwk.Registry} hands out.
 */
public interface IRegistryCreator {

	/**
	 * @return a new registry, with the default contributions
	 */
	IRegistry create();

	/**
	 * @param provider the provider of the contributions
	 * @return a new registry taking its contributions from the provider first
	 */
	IRegistry createFromProvider(IContributionProvider provider);

}
