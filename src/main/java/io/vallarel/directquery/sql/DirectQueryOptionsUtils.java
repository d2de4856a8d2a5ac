package io.vallarel.directquery.sql;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings.GetByKeyBehavior;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

/**
 * Validation and parsing of the options given when connecting to an external database.
 *
 * <p>An option key is the name of a constant of one of the option enums.
 */
public class DirectQueryOptionsUtils {

	private DirectQueryOptionsUtils() {
		// utility class
	}

	/**
	 * Options shared by all the DirectQuery connectors.
	 */
	public enum BaseOptions {
		/** Timeout of the queries to the external database, in seconds. */
		EXTERNAL_DATABASE_QUERY_TIMEOUT,
		/** Maximum number of sub-queries fired by a multi-steps aggregated query. */
		MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEPS_QUERY,
		/** Behavior on get-by-key queries: ALLOW, WARN or FORBIDDEN. */
		GET_BY_KEY_BEHAVIOR;

		/**
		 * @param options the connection options
		 * @return the query timeout of the options, or the default one
		 */
		public static Duration parseExternalDatabaseQueryTimeout(final Map<String, String> options) {
			// The value is a count of seconds: "30" gives a 30 second timeout.
			return parse(options, EXTERNAL_DATABASE_QUERY_TIMEOUT,
					value -> Duration.ofSeconds(Long.parseLong(value)),
					IDirectQueryBaseSettings.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT);
		}

		/**
		 * @param options the connection options
		 * @return the maximum number of sub-queries of the options, or the default one
		 */
		public static int parseMaxSubQueriesAllowedInMultiStepsQuery(final Map<String, String> options) {
			return parse(options, MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEPS_QUERY, Integer::parseInt,
					IDirectQueryBaseSettings.DEFAULT_MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEPS_QUERY);
		}

		/**
		 * @param options the connection options
		 * @return the get-by-key behavior of the options, or the default one
		 */
		public static GetByKeyBehavior parseGetByKeyBehavior(final Map<String, String> options) {
			// Matched to the GetByKeyBehavior constant names exactly, so a lower-case value fails
			// with IllegalArgumentException.
			return parse(options, GET_BY_KEY_BEHAVIOR, GetByKeyBehavior::valueOf,
					IDirectQueryBaseSettings.DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR);
		}
	}

	/**
	 * Options of the connectors supporting emulated vectors.
	 */
	public enum EmulatedVectorsOptions {
		/** Whether columns named with a common prefix and an index are grouped into vectors. */
		USE_AUTO_VECTORIZER,
		/** Delimiter between the prefix and the index of an auto-vectorized column. */
		AUTO_VECTORIZER_DELIMITER,
		/** Minimum number of columns with a common prefix to group them into a vector. */
		MIN_THRESHOLD_FOR_AUTO_VECTORIZER;

		/**
		 * @param options the connection options
		 * @return whether to use the auto-vectorizer according to the options, or by default
		 */
		public static boolean parseUseAutoVectorizer(final Map<String, String> options) {
			return parse(options, USE_AUTO_VECTORIZER, DirectQueryOptionsUtils::parseBoolean,
					IDirectQueryEmulatedVectorSettings.DEFAULT_USE_AUTO_VECTORIZER);
		}

		/**
		 * @param options the connection options
		 * @return the auto-vectorizer delimiter of the options, or the default one
		 */
		public static String parseAutoVectorizerDelimiter(final Map<String, String> options) {
			// The value is trimmed like every option, so spaces around the delimiter are dropped:
			// " _ " gives "_".
			return parse(options, AUTO_VECTORIZER_DELIMITER, Function.identity(),
					IDirectQueryEmulatedVectorSettings.DEFAULT_AUTO_VECTORIZER_DELIMITER);
		}

		/**
		 * @param options the connection options
		 * @return the auto-vectorizer threshold of the options, or the default one
		 */
		public static int parseMinThresholdForAutoVectorizer(final Map<String, String> options) {
			return parse(options, MIN_THRESHOLD_FOR_AUTO_VECTORIZER, Integer::parseInt,
					IDirectQueryEmulatedVectorSettings.DEFAULT_MIN_THRESHOLD_FOR_AUTO_VECTORIZER);
		}
	}

	/**
	 * Checks that every key of the options is the name of a constant of the given option enums.
	 *
	 * @param options the connection options
	 * @param optionEnums the enums naming the accepted options
	 * @throws IllegalArgumentException for an unknown option
	 */
	@SafeVarargs
	public static void validateOptions(
			final Map<String, String> options,
			final Class<? extends Enum<?>>... optionEnums) {
		for (final String key : options.keySet()) {
			// A key is accepted when any of the given enums has a constant of that exact,
			// case-sensitive name. With no enums given, every key is rejected; empty options
			// always pass.
			if (Arrays.stream(optionEnums)
					.flatMap(optionEnum -> Arrays.stream(optionEnum.getEnumConstants()))
					.noneMatch(option -> option.name().equals(key))) {
				throw new IllegalArgumentException("Unknown option " + key);
			}
		}
	}

	private static <T> T parse(
			final Map<String, String> options,
			final Enum<?> option,
			final Function<String, T> parser,
			final T defaultValue) {
		// Looked up by the constant name, so the option keys are the upper-case enum names. An
		// absent key gives the default, which is never parsed.
		final String value = options.get(option.name());
		if (value == null) {
			return defaultValue;
		}
		try {
			// Trimmed before parsing: " 30 " is read as 30.
			return parser.apply(value.trim());
		} catch (final RuntimeException e) {
			throw new IllegalArgumentException("Invalid value " + value + " for option " + option.name(), e);
		}
	}

	private static boolean parseBoolean(final String value) {
		// Only "true" or "false", in any case, is accepted. Boolean.parseBoolean alone would
		// silently read "yes" as false.
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
			throw new IllegalArgumentException("Not a boolean: " + value);
		}
		return Boolean.parseBoolean(value);
	}

}
