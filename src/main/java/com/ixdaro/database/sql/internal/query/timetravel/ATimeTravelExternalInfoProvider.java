package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.Collection;

/**
 * A {@link ITimeTravelService} that relies on query external tables in order to fetch an up-to-date snapshot
 */
public abstract class ATimeTravelExternalInfoProvider implements ITimeTravelService {

    /**
     * Names of the tables that are fetch in the external database
     */
    protected final Collection<NamedExternalTable> tableNames;

    /**
     * The collection is stored as given and is the set of tables later passed to the fetchers on
     * every refresh.
     */
    protected ATimeTravelExternalInfoProvider(final Collection<NamedExternalTable> tableNames) {
        this.tableNames = tableNames;
    }
}
