package com.ixdaro.database.sql.internal.query;

import java.util.function.IntSupplier;

/**
 * Stateful generator of unique parameter names built from a prefix and a counter.
 */
public class SqlNamedParameterGenerator {
    /**
     * Counting starts at zero, so the first name is the prefix followed by 0. The counter is not
     * synchronized and wraps after Integer.MAX_VALUE.
     */
    private int latestId = 0;
    private final IntSupplier idSupplier = () -> latestId++;
    private final String prefix;

    public SqlNamedParameterGenerator(String prefix) {
        this.prefix = prefix;
    }

    public String generateParameterName() {
        return prefix + idSupplier.getAsInt();
    }
}
