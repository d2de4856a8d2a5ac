package com.ixdaro.tech.composer.internal.features;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Feature flags: features still in development, off unless the system property of the feature is
 * set to {@code true}.
 */
public final class FeatureFlagUtils {

	/** The features behind a flag. */
	public enum Features {

		/** Aggregate tables of external databases. */
		AGGREGATE_TABLES("ixdaro.features.aggregateTables");

		/** The system property enabling the feature. */
		private final String property;

		Features(final String property) {
			this.property = property;
		}

		/**
		 * @return the system property enabling the feature
		 */
		public String getProperty() {
			return this.property;
		}

		/**
		 * @return whether the feature is enabled
		 */
		public boolean isEnabled() {
			// Boolean.getBoolean reads the system property on every call, so a flag set at runtime
			// takes effect at once. It is on only for the text "true" in any case; an unset
			// property or any other text leaves it off.
			return Boolean.getBoolean(this.property);
		}
	}

	private FeatureFlagUtils() {
		// Static helpers only
	}

	/**
	 * Checks that a feature is enabled.
	 *
	 * @param feature the feature
	 * @throws IxdaRoRuntimeException if the feature is not enabled
	 */
	public static void ensureFeatureEnabled(final Features feature) {
		// Calling with a null feature throws NullPointerException here, not the feature exception.
		if (!feature.isEnabled()) {
			throw new IxdaRoRuntimeException("The feature " + feature + " is not enabled. Set the system property "
					+ feature.getProperty() + " to true to enable it.");
		}
	}
}
