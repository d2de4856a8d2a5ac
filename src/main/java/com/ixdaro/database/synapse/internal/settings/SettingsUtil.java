package com.ixdaro.database.synapse.internal.settings;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.database.synapse.api.SynapseDirectQuerySettings;

import jakarta.annotation.Nullable;

/**
 * Utility methods to manipulate Synapse settings
 *
 */
public class SettingsUtil {

	// utility class
	private SettingsUtil() {
		// not called
	}

	/**
	 * Updates the current settings with the new values.
	 * 
	 * @param currentSettings the current settings
	 * @param newBaseSettings the new base settings values
	 * @param newEmulatedVectorSettings the new emulated vector settings values. If null, those properties won't be overridden.
	 * @return the updated settings
	 */
	public static SynapseDirectQuerySettings updateSettings(
			final SynapseDirectQuerySettings currentSettings,
			final IDirectQueryBaseSettings newBaseSettings,
			@Nullable final IDirectQueryEmulatedVectorSettings newEmulatedVectorSettings) {
		// Starts from a copy of the current settings, so any property not set below keeps its
		// current value. Base settings are always overridden.
		final SynapseDirectQuerySettings.SynapseDirectQuerySettingsBuilder builder = currentSettings.toBuilder()
				.externalDatabaseQueryTimeout(newBaseSettings.externalDatabaseQueryTimeout())
				.maxSubQueriesAllowedInMultiStepsQuery(newBaseSettings.maxSubQueriesAllowedInMultiStepsQuery())
				.getByKeyBehavior(newBaseSettings.getByKeyBehavior());

		// A null argument leaves the auto-vectorizer properties as they are in the current
		// settings instead of clearing them.
		if (newEmulatedVectorSettings != null) {
			builder
					.useAutoVectorizer(newEmulatedVectorSettings.useAutoVectorizer())
					.autoVectorizerDelimiter(newEmulatedVectorSettings.autoVectorizerDelimiter())
					.minThresholdForAutoVectorizer(newEmulatedVectorSettings.minThresholdForAutoVectorizer());
		}

		// Builds a new settings instance; the current settings object is not modified.
		return builder.build();
	}

}
