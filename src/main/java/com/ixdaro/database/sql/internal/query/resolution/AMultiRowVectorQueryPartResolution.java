/*
 * Turns query parts whose fields come from unnested (multi-row) vector tables into SQL pieces,
 * using the flavor, schema resolver and base table held by the parent resolution. Expression
 * providers built here re-aggregate unnested values into an array through the dialect's array
 * aggregation, keyed by an index column, and wrap the result so an empty array becomes null.
 * Fields that belong to a different vector table are rewritten into the matching source field of
 * the table that precedes that vector table, found through its join's field mappings. The join
 * tree is walked depth-first into SQL joins: a target table that has a paired vector sub-query is
 * joined as that sub-query's view, and any other target is joined as a plain table.
 */
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.resolution.JoinTreeEdge;
import com.ixdaro.database.commons.internal.query.resolution.JoinTreeNode;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectFieldVisitor;
import com.ixdaro.database.sql.internal.query.model.ISqlView;
import com.ixdaro.database.sql.internal.query.model.SqlEqualsPredicate;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlQueryJoin;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryUtil;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.query.model.SqlTableColumn;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.ExtendedContentType;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pairs;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Abstract class implementing the resolution of a {@link QueryPart} to its SQL representation,
 * for queries with fields coming from tables that are multi-row vector (aka unnested) relative to
 * the base table.
 */
public abstract class AMultiRowVectorQueryPartResolution extends AQueryPartResolution {

    /**
     * Holds the same provider instance as SqlQueryUtil.MIN_EXPRESSION_PROVIDER. It is
     * package-private, so only resolvers in this package can use it.
     */
    static final ConstantSqlExpressionProvider SINGLE_VALUE_PROVIDER = SqlQueryUtil.MIN_EXPRESSION_PROVIDER;

    protected AMultiRowVectorQueryPartResolution(
            ISqlFlavor sqlFlavor,
            SqlDatabaseEntityResolver schemaResolver,
            UnifiedApiQuery query) {
        super(sqlFlavor, schemaResolver, query);
    }

    /**
     * Wraps the vector field expression provider.
     * The created factory always returns a {@link ConstantSqlExpressionProvider}.
     *
     * @param indexField the field holding the vector index from which to extract values
     */
    protected ArrayAggExpressionProviderFactory wrapExpressionProviderFactoryWithNull(
            SqlQueryTableField indexField) {
        // Every provider the factory produces shares the one captured indexField. Only the select
        // field varies from call to call.
        return selectField -> buildProviderForArrayAggWithNull(selectField, indexField);
    }

    /**
     * Builds an expression provider with a single field name pointing to the vector in the sub-query.
     * The provider is wrapped with a function replacing empty arrays by null.
     *
     * @param vectorSelectField   the field to select in the expression
     * @param indexField the field holding the vector index from which to extract values
     */
    protected ConstantSqlExpressionProvider buildProviderForArrayAggWithNull(
            ISqlSelectField vectorSelectField,
            SqlQueryTableField indexField) {
        // The rendering lambda reads only the first entry of the fields it receives. The result
        // vector type is looked up again from vectorSelectField each time the lambda runs.
        return (fields, sqlDialect) -> {
            String vectorExpression = generateVectorExpression(
                    sqlDialect,
                    fields.get(0),
                    indexField,
                    resultVectorType(vectorSelectField));
            // Wrapping the rendered aggregation in the dialect's changeEmptyArrayToNull is what
            // turns an empty array into null, as the method's contract states.
            return SqlGenerationUtil.applySqlDialectSingleFieldFunction(
                    sqlDialect::changeEmptyArrayToNull,
                    vectorExpression);
        };
    }

    /**
     * Returns the table column's local content type when the selection wraps a SqlQueryTableField.
     * Any other plain selection field gives null. An aggregated field gives its expected type.
     */
    @Nullable
    private ExtendedContentType resultVectorType(ISqlSelectField vectorSelectField) {
        return ISqlSelectFieldVisitor.switchOnType(
                vectorSelectField,
                sqlSelectionField -> {
                    ISqlField sqlField = sqlSelectionField.getField();
                    if (sqlField instanceof SqlQueryTableField) {
                        return ((SqlQueryTableField)sqlField).getTableColumn().getLocalType().getContentType();
                    } else {
                        return null;
                    }
                },
                sqlAggregatedField -> sqlAggregatedField.getExpectedType().getContentType()
        );
    }

    private String generateVectorExpression(
            ISqlDialect sqlDialect,
            ISqlField vectorField,
            SqlQueryTableField indexField,
            @Nullable ExtendedContentType resultVectorType) {
        // Both quoted column references take the vector field's table alias, not indexField's own
        // alias. The value column and the index column are therefore read from the same row
        // source.
        String valueColumnSql = sqlDialect.quoteIdentifier(
                vectorField.getTableAlias().getIdentifier(),
                vectorField.getColumn().getIdentifier());
        String indexColumnSql = sqlDialect.quoteIdentifier(
                vectorField.getTableAlias().getIdentifier(),
                indexField.getColumn().getIdentifier());
        // The dialect returns its array-aggregation template with these two placeholders. They are
        // filled afterwards, the index column first and then the value column, so the dialect
        // never sees raw column text.
        SqlPartPlaceholder indexPlaceholder = new SqlPartPlaceholder();
        SqlPartPlaceholder valuePlaceholder = new SqlPartPlaceholder();
        List<ISqlPart> arrayAggParts = sqlDialect.generateArrayAgg(indexPlaceholder, valuePlaceholder, resultVectorType);
        List<ISqlPart> result = SqlGenerationUtil.replacePlaceholder(
                SqlGenerationUtil.replacePlaceholder(arrayAggParts, indexPlaceholder, indexColumnSql),
                valuePlaceholder,
                valueColumnSql);
        // The parts are already fully substituted, so they are rendered through the no-field
        // variant of the dialect function helper.
        return SqlGenerationUtil.applySqlDialectNoFieldFunction(() -> result);
    }

    /**
     * Translate the given aliased field if it belongs to another vector table. When the given field belongs to
     * another vector table, its source field in the base table is returned.
     *
     * @param field  field to translate if it belongs to another vector table than the given one
     * @param table the unnested vector SQL table of the {@link QueryPart}
     * @return the translated {@link AliasedField} if needed, else the original one.
     */
    protected AliasedField translateIfNotInThisVectorTable(AliasedField field, ISqlDataTable table) {
        // The field is true here only if it lives in some unnested vector table other than the
        // given one. Fields of the base table and fields of this vector table are returned
        // unchanged.
        boolean isInAnotherVectorTable = isInUnnestedVectorTable(field) && !isInTable(field, table);
        return isInAnotherVectorTable
                ? translateIntoBaseField(field)
                : field;
    }

    /**
     * The field is resolved from the base table to find its vector table. Then the first mapping
     * of that table's incoming join whose target field has the same name supplies the source field
     * name, and an exception is thrown if no mapping matches. For example, a join mapping source
     * parentId to target id, with the previous table on an empty path, turns field id into
     * FieldPath(empty, parentId) under the same alias.
     */
    protected AliasedField translateIntoBaseField(AliasedField field) {
        ReferencedTable vectorTable = this.schemaResolver
                .getTableAndField(new ReachableField(this.baseTable, field.getFieldPath()))
                .getTable();
        ITableJoin join = vectorTable.getPreviousJoin();
        @NonNull String fieldName = field.getFieldPath().getField();
        String sourceField = join.getFieldMappings().stream()
                .filter(mapping -> mapping.getTargetField().equals(fieldName))
                .map(ITableJoin.FieldMapping::getSourceField)
                .findFirst()
                .orElseThrow(() -> new IxdaRoRuntimeException("No field with name " + fieldName + " can be found in target of join " + join));
        // Compute the path leading to the source table of the join
        JoinPath pathToSourceTable = vectorTable.getPreviousTable().getJoinPath();
        // then build the field path with the source field and the full path to the table
        return AliasedField.create(field.getAlias(), new FieldPath(pathToSourceTable, sourceField));
    }

    /**
     * Builds joins depth-first. Each edge adds one join from the current node's alias, and the
     * joins of that edge's target subtree follow right after it, so a parent join always comes
     * before its children. The list returned is an unmodifiable copy.
     */
    protected List<SqlQueryJoin> toQueryJoins(
            JoinTreeNode root,
            List<IPair<SqlUnnestedVectorDataTable, QueryPart>> vectorQueries) {
        ReferencedTable referencedRootTable = root.getTable();
        SanitizedTableIdentifier rootTableAlias = this.schemaResolver.getSchema().getReferencedTableAlias(referencedRootTable);
        List<SqlQueryJoin> queryJoins = new ArrayList<>();
        for (JoinTreeEdge target : root.getJoinTargets()) {
            JoinTreeNode targetNode = target.getTargetTable();
            SqlJoin join = (SqlJoin) target.getJoin();
            ReferencedTable referencedTargetTable = targetNode.getTable();
            ISqlDataTable targetTable = this.getSqlDataTable(referencedTargetTable);
            SanitizedTableIdentifier targetTableAlias = this.schemaResolver.getSchema().getReferencedTableAlias(referencedTargetTable);
            // Looks up the QueryPart paired with this target table. If one is present, the join
            // points at that sub-query instead of the physical table, and its conditions have to
            // reference the sub-query's output columns.
            Optional<QueryPart> targetQuery = Pairs.findFirst(vectorQueries, targetTable);
            ISqlView targetSqlView = targetQuery.isPresent() ? targetQuery.get().getSqlQuery() : new SqlTable(targetTable, targetTableAlias);
            // One equality predicate is created per field mapping of the join. Multi-column joins
            // are therefore combined from several predicates.
            List<SqlEqualsPredicate> conditions = target.getJoin().getFieldMappings().stream()
                    .map(
                            m -> targetQuery.isEmpty()
                                    ? this.toJoinConditionWithNormalTarget(rootTableAlias, targetSqlView.getAlias(), join, m)
                                    : this.toJoinConditionToMultiRowVectorTable(rootTableAlias, targetQuery.get(), referencedTargetTable, join, m))
                    .collect(Collectors.toUnmodifiableList());
            // The join type comes only from the target side's optionality.
            queryJoins.add(new SqlQueryJoin(toJoinType(join.getTargetOptionality()), rootTableAlias, targetSqlView, conditions));
            queryJoins.addAll(toQueryJoins(targetNode, vectorQueries));
        }
        return List.copyOf(queryJoins);
    }

    /**
     * Builds the join predicate against a vector sub-query. The source column is qualified with
     * the parent alias. The target is the sub-query's selected field with the same field path as
     * the mapping's target field, re-expressed through the sub-query alias and that field's
     * selection alias.
     */
    private SqlEqualsPredicate toJoinConditionToMultiRowVectorTable(
            SanitizedTableIdentifier fromTableAlias,
            QueryPart targetVectorQuery,
            ReferencedTable targetReferencedTable,
            SqlJoin join,
            ITableJoin.FieldMapping mapping) {
        // Use the source column of the join mapping
        SqlTableColumn sourceColumn = SqlGenerationUtil.getSourceSqlColumn(schemaResolver, join, mapping);
        SqlQueryTableField sourceField = SqlQueryTableField.of(sourceColumn, fromTableAlias);
        FieldPath fieldPath = targetReferencedTable.getField(mapping.getTargetField()).toFieldPath();
        // The join field has to be among the sub-query's selected fields, or an
        // IxdaRoRuntimeException is thrown.
        AliasedField aliasedField =
                targetVectorQuery.getModel().getSelectedFields().stream()
                        .filter(field -> field.getFieldPath().equals(fieldPath))
                        .findFirst()
                        .orElseThrow(() -> new IxdaRoRuntimeException("Target query does not contain join field " + fieldPath));
        List<SqlSelectionField> targetFields = targetVectorQuery.getModel().getSelectionField(aliasedField);
        // One equality predicate can compare only one column, so a field that expands into several
        // selection columns is rejected.
        if (targetFields.size() > 1) {
            throw new IllegalStateException("Cannot join on multi column field " + fieldPath);
        }
        ISqlField targetField = targetFields.get(0)
                .getField()
                .deriveWrappingQueryField(targetVectorQuery.alias(), targetFields.get(0).getAlias());
        return new SqlEqualsPredicate(
                sourceField,
                targetField);
    }

    /**
     * Unlike translateIfNotInThisVectorTable, this translates any unnested-vector field that has a
     * join path, whichever vector table it belongs to.
     */
    protected AliasedField translateIntoBaseFieldIfNecessary(AliasedField field) {
        return isInUnnestedVectorTable(field) && hasJoinPath(field)
                ? translateIntoBaseField(field)
                : field;
    }

}
