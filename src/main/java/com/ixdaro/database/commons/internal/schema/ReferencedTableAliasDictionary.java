package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A dictionary that gives a unique and unmodifiable alias for a table.
 *
 */
public class ReferencedTableAliasDictionary {

    private static final String TABLE_ALIAS_PREFIX = "T";

    /** Unique id generator for tables aliases. */
    private final AtomicInteger uniqueIdGenerator = new AtomicInteger(0);
    /**
     * Map containing a {@link SanitizedTableIdentifier} for each {@link
     * ReferencedTable}.
     */
    private final Map<String, Map<ReferencedTable, SanitizedTableIdentifier>>
            dictionariesByBaseStore = new ConcurrentHashMap<>();

    /**
     * Returns the unique alias for the given table.
     *
     * @param table the referenced table of which the alias is required
     * @return an alias unique to the table upon invocation of this method
     */
    public SanitizedTableIdentifier getName(ReferencedTable table) {
        // Each per-store map is created lazily and also concurrent, so both lookup levels stay
        // thread-safe.
        Map<ReferencedTable, SanitizedTableIdentifier> baseStoreDictionary =
                dictionariesByBaseStore.computeIfAbsent(table.getBaseStore(), key -> new ConcurrentHashMap<>());
        // Aliases are keyed per base store, so the same table reached from two base stores gets
        // two different aliases. computeIfAbsent on a ConcurrentHashMap generates at most one
        // alias per table even under concurrent calls.
        return baseStoreDictionary.computeIfAbsent(table, k -> generateUniqueName());
    }

    /**
     * @return an alias {@link SanitizedTableIdentifier} unique to the table
     * upon invocation of this method
     */
    private SanitizedTableIdentifier generateUniqueName() {
        // The counter is shared across all base stores, so aliases are unique within this
        // dictionary: the first three calls give T0, T1, T2. Numbers are never reused.
        return new SanitizedTableIdentifier(TABLE_ALIAS_PREFIX + uniqueIdGenerator.getAndIncrement());
    }

    @Override
    public String toString() {
        return "ReferencedTableAliasDictionary(dictionariesByBaseStore=" + dictionariesByBaseStore + ")";
    }

}
