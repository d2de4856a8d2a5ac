package com.ixdaro.database.sql.internal.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.sql.internal.StandInDatabase;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.MultiColumnVectorSqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.Vectorizer;
import com.ixdaro.database.synapse.api.SynapseDirectQuerySettings;
import com.ixdaro.type.StandardTypes;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Listing and discovering the tables of the Synapse stand-in through the plug-in's manager.
 */
class JdbcDiscovererTest {

	@TempDir
	static Path directory;

	/** The stand-in, connected with the default settings. */
	private static StandInDatabase db;

	@BeforeAll
	static void start() throws Exception {
		// One database for all tests: the tables some tests create (LEVELS, JSON_ARRAYS) stay for
		// the others, so their names must differ.
		db = StandInDatabase.start(directory, SynapseDirectQuerySettings.builder().build());
	}

	@AfterAll
	static void stop() {
		db.close();
	}

	/** Tables grouped by catalog, then schema; views of the system schemas are listed too. */
	@Test
	void listsTablesByCatalogAndSchema() {
		// Table names keyed by catalog, then by schema.
		final Map<String, Map<String, List<String>>> tables = db.manager().listTables();
		final List<String> dboTables = tables.get(db.catalog).get("dbo");
		// containsAll rather than equality, as the dbo schema also holds ORDER_LINES, ORDERXLINES
		// and the tables other tests create.
		assertTrue(dboTables.containsAll(List.of("SALES", "PRODUCTS")), dboTables::toString);
	}

	/** Fields, types and keys, vector columns kept apart without the auto-vectorizer. */
	@Test
	void discoversFieldsTypesAndKeys() {
		final SqlDataTable sales = db.manager().discoverTable(db.catalog, "dbo", "SALES");

		// The primary key ID is the only key field.
		assertEquals(List.of("ID"), sales.getKeyFieldNames());
		// The fields come in the column order of CREATE TABLE; without the auto-vectorizer RISK_0
		// to RISK_2 stay three fields.
		assertEquals(
				List.of("ID", "PRODUCT", "CITY", "QUANTITY", "PRICE", "SOLD_AT", "CREATED", "RISK_0", "RISK_1", "RISK_2"),
				sales.getFieldNames());
		// Catalog, schema and table are each double-quoted, so the names are used exactly as they
		// are.
		assertEquals("\"" + db.catalog + "\".\"dbo\".\"SALES\"", sales.getExternalTable().resolveQueryExpression());

		// INT NOT NULL gives primitive int; an NVARCHAR column is a String, nullable unless
		// declared NOT NULL.
		assertEquals(int.class, sales.getField("ID").getType().getDataClass());
		assertFalse(sales.getField("ID").getType().isNullable());
		assertEquals(String.class, sales.getField("CITY").getType().getDataClass());
		assertTrue(sales.getField("CITY").getType().isNullable());
		assertFalse(sales.getField("PRODUCT").getType().isNullable());
		assertEquals(double.class, sales.getField("PRICE").getType().getDataClass());
		// T-SQL timestamps are told apart by their type name
		assertEquals(Instant.class, sales.getField("SOLD_AT").getType().getDataClass());
		assertEquals(LocalDateTime.class, sales.getField("CREATED").getType().getDataClass());
		assertTrue(sales.getField("CREATED").getType().isNullable());
	}

	/** With the auto-vectorizer on, numbered columns of one prefix become one vector field. */
	@Test
	void groupsNumberedColumnsIntoVectors() throws Exception {
		// With the delimiter "_" and a threshold of 3, the three columns RISK_0, RISK_1 and RISK_2
		// are enough to form one vector.
		final SynapseDirectQuerySettings settings = SynapseDirectQuerySettings.builder()
				.useAutoVectorizer(true)
				.autoVectorizerDelimiter("_")
				.minThresholdForAutoVectorizer(3)
				.build();
		// A second database in its own subdirectory, so these settings leave the shared one alone.
		try (StandInDatabase vectorized = StandInDatabase.start(Files.createTempDirectory(directory, "vectorized"), settings)) {
			final SqlDataTable sales = vectorized.manager().discoverTable(vectorized.catalog, "dbo", "SALES");

			// The vector field comes last, after the scalar fields, in place of the RISK_ columns.
			final ISqlFieldDescription risk = sales.getFields().get(sales.getFields().size() - 1);
			assertTrue(risk instanceof MultiColumnVectorSqlFieldDescription, risk::toString);
			assertEquals("RISK", risk.getName());
			assertEquals(StandardTypes.DOUBLE_ARRAY.getContentType(), risk.getType().getContentType());
			// One external column for each of RISK_0, RISK_1 and RISK_2.
			assertEquals(3, risk.getExternalColumns().size());
			assertFalse(sales.getFieldNames().contains("RISK_0"));
		}
	}

	/** Numbered columns of a prefix are not mixed up with those of a longer prefix ending with it. */
	@Test
	void groupsNumberedColumnsOfPrefixesEndingAlike() throws Exception {
		execute("CREATE TABLE LEVELS (A_1 INT, A_2 INT, XA_1 INT, XA_2 INT)");
		final SqlDataTable levels = db.manager().discoverTable(db.catalog, "dbo", "LEVELS");
		// XA ends with A, yet A_1 and A_2 must not pick up XA_1 and XA_2: two fields, A and XA.
		assertEquals(List.of("A", "XA"), Vectorizer.vectorizeTable(levels, "_").getFieldNames());
	}

	/** The element type of a column holding arrays as JSON text is guessed from a sample. */
	@Test
	void guessesTheTypeOfJsonArrays() throws Exception {
		// The sample holds a NULL row; the guess rests on '[1.5, 2]', which mixes a decimal and an
		// integer and gives a double array.
		execute("CREATE TABLE JSON_ARRAYS (V NVARCHAR(50)); INSERT INTO JSON_ARRAYS VALUES ('[1.5, 2]'), (NULL)");
		assertEquals(StandardTypes.DOUBLE_ARRAY,
				JdbcArrayTypeDiscoverer.matchJsonArrayType(db.configuration(), db.tableId("JSON_ARRAYS"), "V"));
	}

	private static void execute(final String sql) throws Exception {
		// Through the manager's configuration, so the new tables are in the catalog that discovery
		// reads.
		try (Connection connection = db.configuration().openConnection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	/** Table names are matched literally: the wildcard in ORDER_LINES does not match ORDERXLINES. */
	@Test
	void escapesWildcardsOfTableNames() {
		// Only LINE: had the underscore acted as a wildcard, OTHER from ORDERXLINES would show up
		// too.
		assertEquals(List.of("LINE"), db.manager().discoverTable(db.catalog, "dbo", "ORDER_LINES").getFieldNames());
	}

	/** A missing table, a null catalog or schema are refused. */
	@Test
	void refusesMissingTablesAndIncompleteIds() {
		// An unknown table is refused with an exception rather than giving an empty table.
		assertThrows(IllegalArgumentException.class, () -> db.manager().discoverTable(db.catalog, "dbo", "NOPE"));
		assertThrows(IllegalArgumentException.class, () -> db.manager().discoverTable(null, "dbo", "SALES"));
		assertThrows(IllegalArgumentException.class, () -> db.manager().discoverTable(db.catalog, null, "SALES"));
	}
}
