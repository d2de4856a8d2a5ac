package com.ixdaro.properties.impl;

import com.ixdaro.properties.IIxdaRoProperty;
import com.ixdaro.properties.IIxdaRoPropertyResolver;

/**
 * The default source of the properties: the system properties of the JVM.
 */
public class DefaultPropertyResolver implements IIxdaRoPropertyResolver {

	@Override
	public Object fetch(final IIxdaRoProperty key) {
		// Returns null when the system property is not set. System.getProperty throws for an empty
		// key.
		return System.getProperty(key.getKey());
	}
}
