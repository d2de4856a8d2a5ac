package com.ixdaro.tech.composer.internal.registry;

import com.ixdaro.tech.internal.registry.IRegistryCreator;
import com.syvirel.fwk.IRegistry;
import com.syvirel.fwk.contributions.IContributionProvider;
import com.syvirel.fwk.contributions.impl.ClasspathContributionProvider;
import com.syvirel.fwk.impl.QFSRegistry;

/**
 * The {@link IRegistryCreator} that {@link com.syvirel.fwk.Registry} loads by name: a {@link QFSRegistry} whose
 * default contributions are the annotated classes found on the classpath in the project's packages.
 */
public class QfsRegistryCreator implements IRegistryCreator {

	@Override
	public IRegistry create() {
		// Each call builds a new registry with its own provider, so the classpath is scanned for
		// each one.
		return new QFSRegistry(new ClasspathContributionProvider());
	}

	@Override
	public IRegistry createFromProvider(final IContributionProvider provider) {
		// The given provider is passed on as is; no classpath provider is added.
		return new QFSRegistry(provider);
	}

}
