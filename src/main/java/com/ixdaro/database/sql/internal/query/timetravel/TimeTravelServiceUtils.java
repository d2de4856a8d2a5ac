/*
 * Static helpers for time travel services: one checks that a group of external tables agrees on a
 * single property value, the other collects the named external tables of an SQL schema.
 */
package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TimeTravelServiceUtils {

    private TimeTravelServiceUtils() {
    }


    public static String extractProperty(
            final Collection<NamedExternalTable> externalTables,
            final Function<NamedExternalTable, String> propertyExtractor,
            final String propertyName
    ) {
        Set<String> properties = externalTables.stream().map(propertyExtractor).collect(Collectors.toSet());
        // Exactly one distinct value is required: an empty collection gives size 0 and throws, and
        // tables yielding two different values also throw, with the set printed in the message.
        if (properties.size() != 1) {
            throw new IxdaRoRuntimeException("All the external tables should have the same "
                    + propertyName
                    + ", but found "
                    + properties);
        }
        return properties.iterator().next();
    }

    public static Collection<NamedExternalTable> extractTableNames(final SqlDataSchema sqlSchema) {
        // Tables whose external table is not a NamedExternalTable are dropped, and collecting into
        // a set removes duplicates.
        return sqlSchema.getTables().values().stream()
                .map(ISqlDataTable::getExternalTable)
                .filter(NamedExternalTable.class::isInstance)
                .map(NamedExternalTable.class::cast)
                .collect(Collectors.toUnmodifiableSet());
    }
}
