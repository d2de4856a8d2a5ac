package com.ixdaro.database.sql.api.schema;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.RelationshipOptionality;
import com.ixdaro.database.commons.api.schema.JoinType;
import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.syvirel.fwk.IClone;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Set;

/**
 * {@link ITableJoin Join} for SQL tables.
 *
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder(builderClassName = "SqlJoinBuilder", toBuilder = true)
public class SqlJoin implements ITableJoin, IClone<SqlJoin> {

    /** Source table */
    private final String fromTable;

    /** Target table */
    private final String toTable;

    /** Join name */
    @Getter
    private final String name;

    /**
     * see {@link #getFieldMappings()}
     */
    @Getter
    private final Set<ITableJoin.FieldMapping> fieldMappings;

    /** Join type */
    private final JoinType joinType = JoinType.LEFT_OUTER;

    /** Optionality of the target table of the join. */
    @Getter
    @Builder.Default
    private RelationshipOptionality targetOptionality = RelationshipOptionality.OPTIONAL;

    /**
     * Creates a new optional join for SQL tables.
     *
     * @param fromTable The code of the source table
     * @param toTable The code of the target table
     * @param name The name of the join
     * @param linkFields Field mapping from the source table to the target table
     */
    @Deprecated(since = "6.0.11", forRemoval = true)
    @DeprecatedApi(forRemoval = "6.1.0", rationale = "Kept for backward compatibility")
    public SqlJoin(
            final String fromTable,
            final String toTable,
            final String name,
            final Set<ITableJoin.FieldMapping> linkFields) {
        // Defaults the target optionality to OPTIONAL, matching the builder default, so joins
        // built with this constructor behave as before optionality existed.
        this(
                fromTable,
                toTable,
                name,
                linkFields,
                RelationshipOptionality.OPTIONAL);
    }

    /**
     * Returns the table name given as fromTable, unchanged.
     */
    @Override
    public String getSourceTableName() {
        return this.fromTable;
    }

    @Override
    public String getTargetTableName() {
        return this.toTable;
    }

    /**
     * Always LEFT_OUTER, because the field is initialised at declaration and the builder cannot
     * change it.
     */
    @Deprecated(since = "6.0.11", forRemoval = true)
    @DeprecatedApi(forRemoval = "6.1.0", rationale = "Kept for backward compatibility")
    public JoinType getJoinType() {
        return this.joinType;
    }

    /**
     * The field mappings are copied into a new immutable set, so changes to the original set are
     * not seen by the clone; a null set or null element makes Set.copyOf throw.
     */
    @Override
    public SqlJoin clone() {
        return new SqlJoin(
                this.fromTable, this.toTable, this.name, Set.copyOf(this.fieldMappings), this.targetOptionality);
    }

    /**
     * Formatting is delegated so all joins print the same way.
     */
    @Override
    public String toString() {
        return SchemaHelper.toString(this);
    }
}
