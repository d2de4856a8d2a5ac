/*
 * Tests the option checks of DirectQueryOptionsUtils: validateOptions accepts a map only when
 * every key names a constant of one of the given option enums. The tests then check the parsers of
 * BaseOptions and EmulatedVectorsOptions, each of which reads one option from a string map, takes
 * a default when it is absent and throws IllegalArgumentException when its value is malformed.
 */
package io.vallarel.directquery.sql;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings.GetByKeyBehavior;

import io.vallarel.directquery.sql.DirectQueryOptionsUtils.BaseOptions;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils.EmulatedVectorsOptions;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DirectQueryOptionsUtilsTest {

	@Test
	void onlyTheKeysOfTheGivenEnumsAreAccepted() {
		// The two keys come from different enums, GET_BY_KEY_BEHAVIOR from BaseOptions and
		// USE_AUTO_VECTORIZER from EmulatedVectorsOptions, so the map passes only when both enums
		// are given.
		final Map<String, String> options = Map.of("GET_BY_KEY_BEHAVIOR", "ALLOW", "USE_AUTO_VECTORIZER", "true");
		assertDoesNotThrow(() -> DirectQueryOptionsUtils.validateOptions(
				options, BaseOptions.class, EmulatedVectorsOptions.class));
		assertThrows(IllegalArgumentException.class,
				() -> DirectQueryOptionsUtils.validateOptions(options, BaseOptions.class));
		// Keys are matched with their case, so the lower-case name is refused.
		assertThrows(IllegalArgumentException.class,
				() -> DirectQueryOptionsUtils.validateOptions(Map.of("get_by_key_behavior", "ALLOW"), BaseOptions.class));
	}

	@Test
	void absentOptionsTakeTheDefaultsAndGivenOnesAreParsed() {
		// An empty map yields every default: one hour, 500 sub-queries, WARN, no auto-vectorizer,
		// an empty delimiter and a threshold of 50.
		final Map<String, String> none = Map.of();
		assertEquals(Duration.ofHours(1), BaseOptions.parseExternalDatabaseQueryTimeout(none));
		assertEquals(500, BaseOptions.parseMaxSubQueriesAllowedInMultiStepsQuery(none));
		assertEquals(GetByKeyBehavior.WARN, BaseOptions.parseGetByKeyBehavior(none));
		assertFalse(EmulatedVectorsOptions.parseUseAutoVectorizer(none));
		assertEquals("", EmulatedVectorsOptions.parseAutoVectorizerDelimiter(none));
		assertEquals(50, EmulatedVectorsOptions.parseMinThresholdForAutoVectorizer(none));

		// The timeout is a bare count of seconds, so "30" gives 30 seconds, and the boolean
		// accepts "TRUE" in upper case.
		final Map<String, String> given = Map.of(
				"EXTERNAL_DATABASE_QUERY_TIMEOUT", "30",
				"USE_AUTO_VECTORIZER", "TRUE",
				"AUTO_VECTORIZER_DELIMITER", "_");
		assertEquals(Duration.ofSeconds(30), BaseOptions.parseExternalDatabaseQueryTimeout(given));
		assertTrue(EmulatedVectorsOptions.parseUseAutoVectorizer(given));
		assertEquals("_", EmulatedVectorsOptions.parseAutoVectorizerDelimiter(given));
	}

	@Test
	void malformedValuesAreRefused() {
		// "1h" is refused because the timeout is only a number, and "yes" is not a boolean.
		assertThrows(IllegalArgumentException.class,
				() -> BaseOptions.parseExternalDatabaseQueryTimeout(Map.of("EXTERNAL_DATABASE_QUERY_TIMEOUT", "1h")));
		assertThrows(IllegalArgumentException.class,
				() -> BaseOptions.parseGetByKeyBehavior(Map.of("GET_BY_KEY_BEHAVIOR", "SOMETIMES")));
		assertThrows(IllegalArgumentException.class,
				() -> EmulatedVectorsOptions.parseUseAutoVectorizer(Map.of("USE_AUTO_VECTORIZER", "yes")));
		assertThrows(IllegalArgumentException.class, () -> EmulatedVectorsOptions
				.parseMinThresholdForAutoVectorizer(Map.of("MIN_THRESHOLD_FOR_AUTO_VECTORIZER", "many")));
	}

}
