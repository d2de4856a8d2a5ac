package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.Collection;

/**
 * Service in charge of fetching the relevant externel source infomation to perform a time travel, i.e. select data
 * from a given point in time on the external data source
 *
 */
public interface ITimeTravelService {

    /**
     * Creates an instance of {@link ITimeTravelInformation} that should be representative of the time travel
     * information at a given point in time
     *
     * @return the information necessary to perform a time travel for a given time
     */
    ITimeTravelInformation takeTimeTravelInformationSnapshot();

    /**
     * Narrows the snapshot to a timestamp usable in an as of clause.
     */
    interface ITimestampTimeTravelService extends ITimeTravelService {

        @Override
        TimestampExternalDataVersion takeTimeTravelInformationSnapshot();
    }

    /**
     * Narrows the snapshot to per-table versions.
     */
    interface IVersionTimeTravelService extends ITimeTravelService {

        @Override
        ATimeTravelTableVersionInformation takeTimeTravelInformationSnapshot();
    }

    /**
     * Called with the configured table set; the result is compared by timestamp to detect external
     * updates.
     */
    interface ITimeTravelTimestampFetcher {

        /**
         * Retrieves the most up to date update timestamp for the provided external tables
         *
         */
        TimeTravelExternalTimestampInformation fetchTimeTravelInformation(Collection<NamedExternalTable> externalTables);
    }

    /**
     * Returns one version per table, so tables without time travel support are those absent from
     * the result.
     */
    interface ITimeTravelVersionFetcher {

        /**
         * Retrieves the most up to date version information for the provided external tables
         *
         */
        ATimeTravelTableVersionInformation fetchTimeTravelInformation(Collection<NamedExternalTable> externalTables);
    }

}
