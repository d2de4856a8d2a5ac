/*
 * Holds three immutable settings for the DirectQuery auto-vectorizer: an on/off flag, a delimiter
 * and a minimum threshold, read through fluent getters. defaults() gives the flag off and the
 * threshold 50, while createSettingsFromLegacy() fills the same builder from the property
 * registry.
 */
package com.ixdaro.database.commons.internal.settings;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * DirectQuery emulated vector settings for AP.
 */
@Deprecated(since = "6.0.6", forRemoval = true)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
public final class DirectQueryEmulatedVectorSettings implements IDirectQueryEmulatedVectorSettings {

  /**
   * @see IDirectQueryEmulatedVectorSettings#useAutoVectorizer()
   */
  @Default
  private final boolean useAutoVectorizer = false;

  /**
   * @see IDirectQueryEmulatedVectorSettings#autoVectorizerDelimiter()
   */
  @Default
  private final String autoVectorizerDelimiter = "";

  /**
   * @see IDirectQueryEmulatedVectorSettings#minThresholdForAutoVectorizer()
   */
  @Default
  private final int minThresholdForAutoVectorizer = 50;

  /**
   * Creates the default settings.
   *
   * @return the default settings.
   */
  public static DirectQueryEmulatedVectorSettings defaults() {
    // Every field takes its @Default value.
    return DirectQueryEmulatedVectorSettings.builder().build();
  }

  /**
   * Loads the settings from legacy properties.
   *
   * @return the settings.
   * @deprecated {@link IxdaRoProperty} is not used anymore.
   */
  @DeprecatedApi(
      forRemoval = "6.1",
      rationale = "Not using IxdaRoProperty anymore"
  )
  @Deprecated(since = "6.0.6", forRemoval = true)
  public static DirectQueryEmulatedVectorSettings createSettingsFromLegacy() {
    final DirectQueryEmulatedVectorSettingsBuilder builder = builder();

    // The flag is always set explicitly; an absent property falls back to false, matching the
    // field default.
    final boolean useAutoVectorization =
        PropertyRegistry.getBoolean(IxdaRoProperty.ENABLE_DIRECTQUERY_AUTOVECTORIZER, false);
    builder.useAutoVectorizer(useAutoVectorization);

    // Always set; the fallback is the same literal as the field default, so an absent property
    // changes nothing.
    final String delimiter = PropertyRegistry.getString(IxdaRoProperty.DIRECTQUERY_AUTOVECTORIZER_DELIMITER, "");
    builder.autoVectorizerDelimiter(delimiter);

    // -1 marks an absent property: with no property the threshold stays 50, while a configured 20
    // gives 20. An explicit -1 also keeps 50.
    final int minVectorSize = PropertyRegistry.getInteger(IxdaRoProperty.DIRECTQUERY_AUTOVECTORIZER_THRESHOLD, -1);
    if (minVectorSize != -1) {
      builder.minThresholdForAutoVectorizer(minVectorSize);
    }

    return builder.build();
  }
}
