/*
 * Builds a JDBC version accessor over an empty schema plus a schema transaction manager on it. The
 * tests apply changes through updateSchema and read the result back from the master head's entity
 * resolver. A successful update publishes a new master version, while a refused one throws and
 * leaves the published schema as it was. The table and field helpers make every field a BIGINT
 * column read as LONG, keyed on the first name given. Besides the schema transactions, the tests
 * check that JdbcDatabase refuses to be built without a licence and how a vector table selects its
 * fields.
 */
package com.ixdaro.database.sql.internal.schema.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.concurrent.locks.impl.NonReentrantLock;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITableJoin.FieldMapping;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.RelationshipOptionality;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.schema.TableJoin;
import com.ixdaro.database.commons.internal.schema.UnnestedVectorColumn;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcExternalColumn;
import com.ixdaro.database.sql.internal.jdbc.JdbcVersionAccessor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.lic.impl.LicenseRuntimeException;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.type.StandardTypes;
import com.selsaren.security.impl.BranchPermissionsManager;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The external database and its schema. The database itself refuses to be built without a licence; the
 * schema work behind it runs through the schema transactions on the database's own version accessor.
 */
class ExternalDatabaseSchemaTest {

	/**
	 * Kept as a field because the licence test builds a JdbcDatabase with it.
	 */
	private CreationContext context;
	private JdbcVersionAccessor versionAccessor;
	/**
	 * Takes the accessor, the same dictionaries and its own lock; each updateSchema call runs as
	 * one schema transaction.
	 */
	private SqlSchemaTransactionManager schemaManager;

	@BeforeEach
	void setUp() {
		this.context = CreationContext.builder()
				.branchPermissionsManager(BranchPermissionsManager.withoutRestrictions())
				.build();
		// Starts with no tables, so every table the tests see comes from updateSchema.
		final SqlDataSchema emptySchema = SqlDataSchema.builder().build();
		final IDomainDictionaryProvider dictionaries = this.context.getDictionaryProvider()
				.getOrCreateDictionaryDomain(IApplicationDictionaryProvider.createSpecificDomainName(
						"DATABASE", emptySchema.getDatabaseId().getId()));
		// The configuration is only used to run queries, which schema changes never do.
		this.versionAccessor = new JdbcVersionAccessor(
				emptySchema, this.context, dictionaries, new JdbcDatabase.DefaultVersionFactory(null, null));
		this.schemaManager = new SqlSchemaTransactionManager(this.versionAccessor, dictionaries, new NonReentrantLock());
	}

	@Test
	void theDatabaseRefusesToStartWithoutLicence() {
		// Building the database itself throws for lack of a licence, which is why the tests work
		// on the accessor directly.
		assertThrows(
				LicenseRuntimeException.class,
				() -> new JdbcDatabase(null, SqlDataSchema.builder().build(), this.context));
	}

	/**
	 * Two tables, a join and a clustering field added in one update must all appear in a single
	 * new master version.
	 */
	@Test
	void schemaChangesArePublishedInANewVersion() {
		// Taken before the update, to show the update published a newer epoch.
		final long initialEpoch = this.versionAccessor.getMasterHead().getEpochId();

		// All four changes go in one update. The join "city" goes from sales to cities through
		// city_id on both sides, is mandatory, and needs both tables, which the same update adds
		// first.
		this.schemaManager.updateSchema(updater -> {
			updater.addTable(table("sales", "id", "city_id", "amount"));
			updater.addTable(table("cities", "city_id", "name"));
			updater.addJoin(TableJoin.create(
					"city", "sales", "cities",
					Set.of(new FieldMapping("city_id", "city_id")),
					RelationshipOptionality.MANDATORY));
			updater.setAsClusteringField(new StoreField("sales", "city_id"));
		});

		// Read after the update, so it is the schema of the newly published head.
		final SqlDataSchema schema = schema();
		assertTrue(this.versionAccessor.getMasterHead().getEpochId() > initialEpoch);
		assertEquals(Set.of("sales", "cities"), schema.getTables().keySet());
		// The only join is the one added, and it is found by its name.
		assertEquals(List.of("city"), schema.getJoins().stream().map(SqlJoin::getName).collect(Collectors.toList()));
		// The table values are cast to SqlDataTable to reach getClusteringFields.
		assertEquals(List.of("city_id"), ((SqlDataTable) schema.getTables().get("sales")).getClusteringFields());
		// The path "city" then "name" from sales goes through the join, so the resolved field
		// belongs to the cities table.
		assertEquals("cities", this.versionAccessor.getMasterHead().getEntityResolver()
				.getField(new ReachableField("sales", FieldPath.of("city", "name")))
				.getTableName());
	}

	/**
	 * Refused updates throw and change nothing, and the manager still takes later updates.
	 */
	@Test
	void aRefusedChangeLeavesTheSchemaAndReleasesTheTransaction() {
		// Accepted, leaving a schema with one table, "sales".
		this.schemaManager.updateSchema(updater -> updater.addTable(table("sales", "id", "city_id")));

		// A second table named "sales" is refused.
		assertThrows(RuntimeException.class, () -> this.schemaManager.updateSchema(
				updater -> updater.addTable(table("sales", "id"))));
		// A join to "cities", which the schema does not hold, is refused.
		assertThrows(RuntimeException.class, () -> this.schemaManager.updateSchema(
				updater -> updater.addJoin(TableJoin.create(
						"city", "sales", "cities",
						Set.of(new FieldMapping("city_id", "city_id")),
						RelationshipOptionality.OPTIONAL))));
		// Neither refused update left a trace in the published schema.
		assertEquals(Set.of("sales"), schema().getTables().keySet());

		// The manager takes a new update after the two refusals; removing the only table leaves
		// the schema empty.
		this.schemaManager.updateSchema(updater -> updater.removeTable("sales"));
		assertTrue(schema().getTables().isEmpty());
	}

	@Test
	void aVectorTableKeepsARenamedVectorFieldItSelects() {
		// The key is replaced by ("id", "idx") instead of the single key that table() sets.
		final SqlDataTable risks = table("risks", "id", "idx", "value").toBuilder().keyFieldNames(List.of("id", "idx")).build();
		// The "value" column becomes an unnested column known as "risk", the name the selection
		// below uses.
		final SqlUnnestedVectorDataTable vectors =
				SqlUnnestedVectorDataTable.convertToVectorTable(risks, List.of(UnnestedVectorColumn.of("value", "risk")), "idx");

		// Selecting by the new name keeps the fields in the given order and keeps the one unnested
		// column.
		final SqlUnnestedVectorDataTable selected = vectors.selectFields(List.of("id", "risk"));
		assertEquals(List.of("id", "risk"), selected.getFieldNames());
		assertEquals(1, selected.getUnnestedColumns().size());
	}

	/**
	 * Always reads the current master head, so it reflects the last published update.
	 */
	private SqlDataSchema schema() {
		return this.versionAccessor.getMasterHead().getEntityResolver().getSchema();
	}

	/**
	 * The key comes first among the fields, and the external table is the quoted "db"."dbo" path
	 * of the same name.
	 */
	private static SqlDataTable table(final String name, final String key, final String... otherFields) {
		final List<ISqlFieldDescription> fields = new ArrayList<>();
		fields.add(field(name, key));
		Arrays.stream(otherFields).map(f -> field(name, f)).forEach(fields::add);
		return SqlDataTable.builder()
				.name(name)
				.fields(fields)
				.keyFieldNames(List.of(key))
				.externalTable(() -> "\"db\".\"dbo\".\"" + name + "\"")
				.build();
	}

	/**
	 * Every field is a BIGINT external column of the same name in the given table, read as LONG.
	 */
	private static ISqlFieldDescription field(final String table, final String name) {
		return SingleColumnFieldDescription.builder()
				.tableName(table)
				.name(name)
				.externalColumn(new JdbcExternalColumn(
						name, new ExternalFieldDescriptor(JDBCType.BIGINT, "bigint", 19, 0, false)))
				.type(StandardTypes.LONG)
				.build();
	}
}
