package com.ixdaro.database.sql.internal;

import com.ixdaro.database.commons.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcVersionAccessor;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.impl.SqlSchemaUpdater;
import com.ixdaro.database.synapse.api.SynapseDirectQuerySettings;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.security.impl.BranchPermissionsManager;
import io.vallarel.DataManager;
import io.vallarel.directquery.synapse.SynapseManager;
import synapse.standin.SynapseStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Test fixture: a Synapse stand-in seeded with a small sales database, connected through the
 * plug-in's {@link SynapseManager}, and data versions over a discovered schema built by the
 * version accessor and version factory of {@link JdbcDatabase}, without the database itself (whose
 * licence check refuses, as no licence is installed).
 */
public final class StandInDatabase implements AutoCloseable {

	/**
	 * The seed: a sales table with a three-column vector, a product table joined to it, and two tables
	 * whose names differ only where one has a LIKE wildcard.
	 */
	private static final String SCRIPT = String.join("\n",
			"CREATE TABLE SALES (",
			"  ID INT NOT NULL PRIMARY KEY,",
			"  PRODUCT NVARCHAR(50) NOT NULL,",
			"  CITY NVARCHAR(50),",
			"  QUANTITY INT NOT NULL,",
			"  PRICE FLOAT NOT NULL,",
			"  SOLD_AT datetime2(7),",
			"  CREATED datetime,",
			"  RISK_0 FLOAT NOT NULL, RISK_1 FLOAT NOT NULL, RISK_2 FLOAT NOT NULL);",
			"INSERT INTO SALES VALUES",
			"  (1, 'apple', 'Paris', 3, 1.5, '2024-01-02 10:00:00', '2024-01-02 10:00:00', 1, 2, 3),",
			"  (2, 'pear', 'Paris', 1, 2.0, '2024-01-03 10:00:00', NULL, 4, 5, 6),",
			"  (3, 'apple', 'Lyon', 5, 1.0, NULL, NULL, 7, 8, 9),",
			"  (4, 'it''s_50%', NULL, 2, 4.0, NULL, NULL, 0, 0, 0);",
			"CREATE TABLE PRODUCTS (NAME NVARCHAR(50) NOT NULL PRIMARY KEY, CATEGORY NVARCHAR(50) NOT NULL);",
			"INSERT INTO PRODUCTS VALUES ('apple', 'fruit'), ('pear', 'fruit'), ('it''s_50%', 'other');",
			"CREATE TABLE ORDER_LINES (LINE INT NOT NULL PRIMARY KEY);",
			"CREATE TABLE ORDERXLINES (OTHER INT);");

	private final SynapseStandIn standIn;

	/**
	 * Held as the subclass, so that configuration() can reach the configuration the manager built.
	 */
	private final Manager manager;

	/** Catalog of the seeded database. */
	public final String catalog;

	private StandInDatabase(final SynapseStandIn standIn, final Manager manager, final String catalog) {
		this.standIn = standIn;
		this.manager = manager;
		this.catalog = catalog;
	}

	/**
	 * Starts the stand-in and connects to it with the given settings.
	 */
	public static StandInDatabase start(final Path directory, final SynapseDirectQuerySettings settings) throws Exception {
		// The seed goes into a file in the given directory, as SynapseStandIn.start takes the path
		// of a script.
		final Path script = Files.writeString(directory.resolve("sales.sql"), SCRIPT);
		final SynapseStandIn standIn = SynapseStandIn.start(0, script);
		final String url = standIn.getUrl();
		// The catalog is the databaseName property of the URL: for
		// "...;databaseName=sales1;encrypt=false" it gives "sales1". With no databaseName in the
		// URL, replaceFirst matches nothing and the whole URL comes back.
		final String catalog = url.replaceFirst(".*databaseName=([^;]*).*", "$1");
		final Manager manager = new Manager();
		// The connection goes through the plug-in's manager, so the tests read the configuration
		// it built.
		manager.connectSynapse(url, "any", settings);
		return new StandInDatabase(standIn, manager, catalog);
	}

	/** @return the manager connected to the stand-in */
	public SynapseManager manager() {
		return this.manager;
	}

	/** @return the configuration the manager built */
	public TransactSqlConfiguration configuration() {
		return this.manager.configuration();
	}

	/** @return the id of a table of the seeded database */
	public SqlTableId tableId(final String table) {
		// The seeded tables live in the dbo schema of the catalog.
		return new SqlTableId(this.catalog, "dbo", table);
	}

	/**
	 * Builds the master head version of a database holding the given tables, as a
	 * {@link JdbcDatabase} builds it.
	 *
	 * @param schema the schema, whose tables come from discovery
	 * @param update changes to the schema, made with the schema updater after its dictionaries are set up
	 */
	public JdbcDataVersion version(final SqlDataSchema schema, final Consumer<SqlSchemaUpdater> update) {
		final CreationContext context = CreationContext.builder()
				.branchPermissionsManager(BranchPermissionsManager.withoutRestrictions())
				.build();
		// The dictionaries sit in a domain named after the id of the database of the schema.
		final IDomainDictionaryProvider dictionaries = context.getDictionaryProvider().getOrCreateDictionaryDomain(
				IApplicationDictionaryProvider.createSpecificDomainName("DATABASE", schema.getDatabaseId().getId()));
		final IDomainDictionaryTransaction transaction =
				new DomainDictionaryTransaction(dictionaries.getOrCreateTransaction(), dictionaries.getDomainKey());
		final SqlSchemaUpdater updater = new SqlSchemaUpdater(ASqlDatabase.initializeSchema(dictionaries, schema), transaction);
		// update runs before the commit, so its changes go into the same dictionary transaction as
		// the initial schema.
		update.accept(updater);
		transaction.commit();
		// The schema is frozen only after the commit, then versioned by the factory JdbcDatabase
		// uses, over the manager's configuration.
		return new JdbcVersionAccessor(
				updater.freeze(),
				context,
				dictionaries,
				new JdbcDatabase.DefaultVersionFactory(configuration(), null))
				.getMasterHead();
	}

	@Override
	public void close() {
		// The manager stops before the server it is connected to is closed.
		this.manager.stop();
		this.standIn.close();
	}

	/** Gives the tests the configuration the plug-in's manager built. */
	private static final class Manager extends SynapseManager {

		Manager() {
			super(new DataManager());
		}

		/**
		 * Gives StandInDatabase.configuration() access to config() of SynapseManager.
		 */
		TransactSqlConfiguration configuration() {
			return config();
		}
	}
}
