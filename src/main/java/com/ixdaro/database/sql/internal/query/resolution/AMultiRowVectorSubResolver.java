package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;

/**
 * Base class of resolvers specific to SQL queries based on multi-row vector tables.
 */
public abstract class AMultiRowVectorSubResolver extends ASubResolver {

    /**
     * Only passes the flavor and resolver to the parent resolver.
     */
    protected AMultiRowVectorSubResolver(
            ISqlFlavor sqlFlavor,
            SqlDatabaseEntityResolver schemaResolver) {
        super(sqlFlavor, schemaResolver);
    }

}
