package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.internal.schema.IStructuralSchemaTransactionManager;

/**
 * Interface for a structural schema transaction manager for the SQL connector.
 */
public interface ISqlStructuralSchemaTransactionManager<U extends ISqlSchemaUpdater> extends
		IStructuralSchemaTransactionManager<U> {
}
