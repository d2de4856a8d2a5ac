package com.selsaren.pool.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;

import java.security.InvalidParameterException;

/**
 * How the thread are placed.
 *
 */
public enum PlacementPolicies {

	/** The thread can move on any node */
	FREE,
	/** The thread is moved on the node specified in the init */
	PLACED;

	static public PlacementPolicies SELECTED_POLICY;

	static {
		// When the property is unset, the policy defaults to "placed". The match is exact and
		// case-sensitive.
		final String placementPolicy =
				PropertyRegistry.getString(IxdaRoProperty.NUMA_POLICY_PROPERTY, "placed");

		if (placementPolicy.equals("free")) {
			SELECTED_POLICY = FREE;
		} else if (placementPolicy.equals("placed")) {
			SELECTED_POLICY = PLACED;
		} else {
			// Any other value throws here, which fails class initialization, so any use of this
			// enum fails too.
			throw new InvalidParameterException(
					IxdaRoProperty.NUMA_POLICY_PROPERTY + " should either be 'free' or 'placed'");
		}
	}

}
