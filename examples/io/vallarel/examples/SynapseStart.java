package io.vallarel.examples;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.selsaren.security.impl.BranchPermissionsManager;

import io.vallarel.DataManager;
import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.sql.ASqlDatabaseApi;
import io.vallarel.directquery.sql.ASqlDatabaseManager;
import io.vallarel.directquery.synapse.SynapsePlugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part of the start of the Synapse plug-in: registers it, connects to a database, lists its tables,
 * discovers some of them, creates the external database and stops.
 *
 * <p>Arguments: {@code <url> <password> <options> <catalog.schema.table>...}, the options being
 * {@code KEY=VALUE,KEY=VALUE} or {@code -} for none.
 */
public class SynapseStart {

	public static void main(final String[] args) {
		SynapsePlugin.init();
		final ASqlDatabaseApi<?> api =
				ExternalDatabaseApiFactoryRegistry.getApiFactory("SYNAPSE").apply(new DataManager());
		final Map<String, String> options = new LinkedHashMap<>();
		// "-" means no options. Each option is split on its first "=" only, so a value may itself
		// contain "="; an option without "=" throws ArrayIndexOutOfBoundsException. A repeated key
		// keeps its last value.
		if (!"-".equals(args[2])) {
			for (final String option : args[2].split(",")) {
				final String[] keyValue = option.split("=", 2);
				options.put(keyValue[0], keyValue[1]);
			}
		}
		api.connectToDatabase(args[0], args[1], options);
		final ASqlDatabaseManager<?> manager = api.getManager();
		try {
			System.out.println("Tables: " + manager.listTables());
			for (int i = 3; i < args.length; i++) {
				// The limit of 3 leaves any further dots inside the table name; a name with fewer
				// than three parts throws ArrayIndexOutOfBoundsException.
				final String[] name = args[i].split("\\.", 3);
				final SqlDataTable table = manager.discoverTable(name[0], name[1], name[2]);
				System.out.println("Table " + table.getName() + ":");
				table.getFields().forEach(field -> System.out.println(
						"  " + field.getName() + " " + field.getType()));
				System.out.println("  keys: " + table.getKeyFieldNames());
			}
			// A refused creation is reported and the program still ends normally.
			try {
				manager.getDatabaseHolder().createDatabase(CreationContext.builder()
						.branchPermissionsManager(BranchPermissionsManager.withoutRestrictions())
						.build());
				System.out.println("External database created");
			} catch (final RuntimeException e) {
				System.out.println("External database refused: " + e.getMessage());
			}
		} finally {
			// Runs even when listing, discovery or the reporting throws.
			manager.stop();
		}
	}

}
