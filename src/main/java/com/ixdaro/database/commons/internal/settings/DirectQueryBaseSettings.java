/*
 * Holds three immutable DirectQuery base settings, namely an external query timeout, a sub-query
 * cap for multi-step queries and a get-by-key behaviour, each with a default and read through
 * fluent getters. defaults() builds with every default, while createSettingsFromLegacy() overrides
 * only what the property registry supplies. The hand-written timeout setter validates its
 * argument, so a timeout below the minimum is rejected whether it is set directly or loaded from
 * legacy properties.
 */
package com.ixdaro.database.commons.internal.settings;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;

import java.time.Duration;
import java.util.Set;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Base DirectQuery settings for AP.
 */
@Deprecated(since = "6.0.6", forRemoval = true)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
public final class DirectQueryBaseSettings implements IDirectQueryBaseSettings {

  /**
   * Upper-case spellings that map to ALLOW; the property value is upper-cased before lookup, so
   * "enable" or "Allow" also match.
   */
  @Deprecated(since = "6.0.6", forRemoval = true)
  private static final Set<String> ALLOW_GET_BY_KEY_KEYWORDS = Set.of("ALLOW", "ENABLE");
  /**
   * Upper-case spellings that map to FORBIDDEN, matched the same way.
   */
  @Deprecated(since = "6.0.6", forRemoval = true)
  private static final Set<String> DISALLOW_GET_BY_KEY_KEYWORDS = Set.of("DISALLOW", "DISABLE");

  /**
   * @see IDirectQueryBaseSettings#externalDatabaseQueryTimeout()
   */
  @Default
  private final Duration externalDatabaseQueryTimeout = DatabaseQueryUtil.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT;

  /**
   * @see IDirectQueryBaseSettings#maxSubQueriesAllowedInMultiStepsQuery()
   */
  @Default
  private final int maxSubQueriesAllowedInMultiStepsQuery = 500;

  /**
   * @see IDirectQueryBaseSettings#getByKeyBehavior()
   */
  @Default
  private final GetByKeyBehavior getByKeyBehavior = DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR;

  /**
   * Creates the default settings.
   *
   * @return the default settings.
   */
  public static DirectQueryBaseSettings defaults() {
    // The cap becomes 500 and the other two fields take their @Default values.
    return DirectQueryBaseSettings.builder().build();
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
  public static DirectQueryBaseSettings createSettingsFromLegacy() {
    final DirectQueryBaseSettings.DirectQueryBaseSettingsBuilder builder = builder();

    // -1 marks an absent property and keeps the default timeout; an explicitly configured -1
    // cannot be told apart and keeps it too.
    final int seconds = PropertyRegistry.getInteger(IxdaRoProperty.EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT, -1);
    if (seconds != -1) {
      // Goes through the validating setter, so a configured number of seconds below the minimum
      // throws here.
      builder.externalDatabaseQueryTimeout(Duration.ofSeconds(seconds));
    }

    final String behavior =
        PropertyRegistry.getString(IxdaRoProperty.DIRECT_QUERY_GET_BY_KEY_BEHAVIOR, "WARN").toUpperCase();

    final IDirectQueryBaseSettings.GetByKeyBehavior getByKeyBehavior;

    // An absent property falls back to "WARN"; for example "disable" becomes "DISABLE" and yields
    // FORBIDDEN, while an unknown word such as "OFF" throws.
    if (behavior.equals("WARN")) {
      getByKeyBehavior = IDirectQueryBaseSettings.GetByKeyBehavior.WARN;
    } else if (ALLOW_GET_BY_KEY_KEYWORDS.contains(behavior)) {
      getByKeyBehavior = IDirectQueryBaseSettings.GetByKeyBehavior.ALLOW;

    } else if (DISALLOW_GET_BY_KEY_KEYWORDS.contains(behavior)) {
      getByKeyBehavior = IDirectQueryBaseSettings.GetByKeyBehavior.FORBIDDEN;

    } else {
      throw new IxdaRoRuntimeException("Unexpected property value " + behavior);
    }
    // Always set, so on this path the behaviour comes from the property (WARN when absent), never
    // from DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR.
    builder.getByKeyBehavior(getByKeyBehavior);

    // Same -1 convention; any other integer is used as given, e.g. 200 sets the cap to 200.
    final int maximumSubQueriesAllowed =
        PropertyRegistry.getInteger(IxdaRoProperty.DIRECT_QUERY_SUB_QUERY_LIMIT, -1);
    if (maximumSubQueriesAllowed != -1) {
      builder.maxSubQueriesAllowedInMultiStepsQuery(maximumSubQueriesAllowed);
    }

    return builder.build();
  }

  public static class DirectQueryBaseSettingsBuilder {

    private Duration externalDatabaseQueryTimeout$value = DatabaseQueryUtil.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT;
    private boolean externalDatabaseQueryTimeout$set = false;

    public DirectQueryBaseSettingsBuilder externalDatabaseQueryTimeout(final Duration externalDatabaseQueryTimeout) {
      validateExternalDatabaseQueryTimeout(externalDatabaseQueryTimeout);
      this.externalDatabaseQueryTimeout$value = externalDatabaseQueryTimeout;
      this.externalDatabaseQueryTimeout$set = true;
      return this;
    }

    /**
     * Only a timeout strictly shorter than MINIMAL_QUERY_TIMEOUT fails: an equal one leaves a zero
     * difference, which is not negative. A null timeout throws NullPointerException at the minus
     * call.
     */
    public static void validateExternalDatabaseQueryTimeout(final Duration externalDatabaseQueryTimeout) {
      if (externalDatabaseQueryTimeout.minus(DatabaseQueryUtil.MINIMAL_QUERY_TIMEOUT).isNegative()) {
        // toSeconds() truncates, so a minimum of 1.5 seconds reads as 1 and takes the singular
        // word.
        final String ending = DatabaseQueryUtil.MINIMAL_QUERY_TIMEOUT.toSeconds() > 1 ? "seconds" : "second";
        throw new IxdaRoRuntimeException(
            "Query timeout to low, it must be at least " + DatabaseQueryUtil.MINIMAL_QUERY_TIMEOUT.toSeconds()
                + " " + ending);
      }
    }
  }
}
