package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.api.schema.JoinType;
import com.ixdaro.database.commons.internal.query.resolution.JoinTreeNode;
import com.ixdaro.database.commons.internal.query.resolution.QueryResolutionUtil;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.ISqlFactorizableAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlAggregatedField;
import com.ixdaro.database.sql.internal.query.model.SqlEqualsPredicate;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryJoin;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.query.model.SqlTableColumn;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Basic resolver for queries that are part of the base table along with a field from a vector table.
 */
public class FactorizingSimpleAggQueryResolver
		extends AMultiRowVectorSubResolver
		implements ISingleMultiRowVectorAggQuerySubResolver {

	public static final SanitizedTableIdentifier FLAT_QUERY_ALIAS =
			new SanitizedTableIdentifier("flat_query");

	public static final SanitizedTableIdentifier SCALED_ELEMENT_QUERY_ALIAS =
			new SanitizedTableIdentifier("scaled_elements_query");

	private final FlatQuerySubResolver flatQueryResolver;

	public FactorizingSimpleAggQueryResolver(
			ISqlFlavor sqlFlavor,
			SqlDatabaseEntityResolver schemaResolver,
			FlatQuerySubResolver flatQueryResolver
	) {
		super(sqlFlavor, schemaResolver);
		this.flatQueryResolver = flatQueryResolver;
	}

	@Override
	public boolean canResolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable table) {
		// The property defaults to true, so factorization stays enabled unless it is explicitly
		// switched off.
		final boolean isAllowed = PropertyRegistry.getBoolean(
				IxdaRoProperty.DIRECT_QUERY_ALLOW_AGGREGATION_FACTORIZATION_IN_SQL,
				true
		);
		// All three checks must hold, because resolve() relies on the vector table having a
		// previous join and on every aggregation being factorizable.
		return isAllowed && hasBasePart(query, table) && haveOnlySupportedAggregations(query);
	}

	private boolean hasBasePart(UnifiedApiQuery query, SqlUnnestedVectorDataTable table) {
		final JoinTreeNode joinTree = query.resolveQueryTables(schemaResolver);
		// A non-null previous join means the vector table is reached through a join from a base
		// table; that join is what the flat query is later joined back on.
		return QueryResolutionUtil.findMultiRowVectorTable(
				joinTree,
				table.getName()
		).getPreviousJoin() != null;
	}

	private boolean haveOnlySupportedAggregations(UnifiedApiQuery query) {
		final AggregationResolution aggregationResolution = new AggregationResolution(query);
		// An empty aggregation list passes allMatch, so a query without aggregations is still
		// accepted.
		return query.getAggregations()
				.stream()
				.map(aggregationResolution::resolve)
				.allMatch(ISqlFactorizableAggregation.class::isInstance);
	}

	@Override
	public QueryPart resolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable vectorTable) {
		final JoinTreeNode joinTree = query.resolveQueryTables(schemaResolver);
		final 	ReferencedTable vectorReferencedTable =
				QueryResolutionUtil.findMultiRowVectorTable(joinTree, vectorTable.getName());

		// The cast inside resolveFactorization only holds because canResolve has already checked
		// every aggregation; calling resolve without that check can throw ClassCastException.
		final FactorizedAggregationResolution resolution = new FactorizedAggregationResolution(query, vectorTable);
		// The scaling elements are flattened and extracted to be able to gather the correct scaling factors during the reaggregation
		final Map<IAggregatedElement, FactorizedAggregation> scalingElementsPerAggregation = query.getAggregations()
				.stream()
				.collect(
						Collectors.toUnmodifiableMap(
								Function.identity(),
								resolution::resolveFactorization
						));

		// Then do the flat query with base stores and base table
		final QueryPart flatQuery = new FlatQueryResolution(
				query,
				vectorTable,
				scalingElementsPerAggregation
		).resolve();

		// then do the "re-aggregation query" with the flat query as base and the existing vector table.
		final QueryPart scaledElementsSubQuery = new FlatQueryJoinedWithVectorResolution(
				query,
				flatQuery,
				vectorTable,
				vectorReferencedTable,
				scalingElementsPerAggregation
		).resolve();

		// then do the "final aggregation query" to aggregate the aggregated values (with arrayAggs)
		return new OuterQueryResolution(
				query,
				vectorTable,
				scaledElementsSubQuery
		).resolve();
	}

	/**
	 * Simple function to extract and add the index field of the vector table as a selection field.
	 *
	 * @param vectorTable  The table concerned by the field.
	 * @param vectorReferencedTable The table concerned by the field.
	 * @return The field path as represented in a QueryPart (Mainly used for base query parts)
	 */
	private static AliasedField aliasIndexField(SqlUnnestedVectorDataTable vectorTable,
												ReferencedTable vectorReferencedTable) {
		final ReachableField indexField = vectorReferencedTable.getField(vectorTable.getIndexColumn().getName());
		return AliasedField.create(
				indexField.getFieldName(),
				indexField.toFieldPath()
		);
	}

	private class AggregationResolution extends ASingleQueryOperation {
		protected AggregationResolution(UnifiedApiQuery query) {
			super(query, FactorizingSimpleAggQueryResolver.this.schemaResolver,
					FactorizingSimpleAggQueryResolver.this.sqlFlavor::resolveAggregationFunction);
		}

		private ISqlAggregation resolve(IAggregatedElement agg) {
			return resolveSqlAggregation(agg, getAggTableFields(agg));
		}
	}

	private class FactorizedAggregationResolution extends ASingleQueryOperation {

		/** The vector data table being unnested. */
		private final SqlUnnestedVectorDataTable vectorDataTable;

		protected FactorizedAggregationResolution(UnifiedApiQuery query,
												  SqlUnnestedVectorDataTable vectorDataTable) {
			super(query, FactorizingSimpleAggQueryResolver.this.schemaResolver,
					FactorizingSimpleAggQueryResolver.this.sqlFlavor::resolveAggregationFunction);
			this.vectorDataTable = vectorDataTable;
		}

		protected FactorizedAggregation resolveFactorization(IAggregatedElement agg) {
			// The cast matches the guarantee from haveOnlySupportedAggregations in canResolve.
			final ISqlFactorizableAggregation sqlAggregation =
					(ISqlFactorizableAggregation)
							resolveSqlAggregation(agg, getAggTableFields(agg));

			final List<FieldPath> commonFactors = new ArrayList<>();
			final List<FieldPath> aggregableFactors = new ArrayList<>();

			// Fields of the unnested vector table become common factors. All other fields are
			// aggregable and can be pre-aggregated in the flat query; for example, for x * y * w
			// with only y in the vector table, y is common and x, w are aggregable.
			for (String fieldName : agg.getFieldNames()) {
				final FieldPath fieldPath = DeprecatedDatabaseApi.toPath(fieldName);
				if (isInTable(fieldPath, this.vectorDataTable)) {
					commonFactors.add(fieldPath);
				} else {
					aggregableFactors.add(fieldPath);
				}
			}

			return new FactorizedAggregation(agg, sqlAggregation, commonFactors, aggregableFactors);
		}
	}

	/**
	 * Builds the flat query part which corresponds to the base stores joined with the unnested table and
	 * any other relevant vector tables.
	 *
	 * <p>It also computes the scaling part dissociated from the other elements to compute aggregations.
	 * The flat table can then be joined with a grouping over the actual indices of the vector table.
	 */
	private class FlatQueryResolution extends AMultiRowVectorQueryPartResolution {
		private final SqlUnnestedVectorDataTable vectorTable;
		private final Map<IAggregatedElement, FactorizedAggregation> scalingElementsPerAggregation;

		protected FlatQueryResolution(UnifiedApiQuery query,
									  SqlUnnestedVectorDataTable vectorTable,
									  Map<IAggregatedElement, FactorizedAggregation> scalingElementsPerAggregation) {
			super(FactorizingSimpleAggQueryResolver.this.sqlFlavor,
					FactorizingSimpleAggQueryResolver.this.schemaResolver, query);
			this.vectorTable = vectorTable;
			this.scalingElementsPerAggregation = scalingElementsPerAggregation;
		}

		@Override
		protected QueryPart resolve() {
			final List<AliasedField> flatSelectionFields = getBaseSelectionFields();
			// The selection fields double as group-by fields, so the flat query yields one row per
			// distinct combination of base fields, which includes the join source fields added
			// below.
			final UnifiedApiQuery flatQueryPart = query.toBuilder()
					.selectionFields(flatSelectionFields)
					.groupByFields(flatSelectionFields)
					.aggregations(getBaseAggregations(query, scalingElementsPerAggregation))
					.build();

			// The fixed alias is what the re-aggregation query uses to reference flat-query
			// columns and to build its join.
			return flatQueryResolver.resolve(flatQueryPart).reAlias(FLAT_QUERY_ALIAS);
		}

		/**
		 * Returns the aggregations that can be applied directly on the flat part.
		 *
		 * <p>These are aggregations from the base stores, which do not involve any field in vector tables,
		 * plus all the factors of the scaling aggregation.
		 *
		 * @param query The unified query
		 * @param scalingElementsPerAggregation The scaling aggregation found for each query aggregations
		 * @return A list of aggregations that only involve fields in the base table and base stores
		 */
		private List<IAggregatedElement> getBaseAggregations(UnifiedApiQuery query,
				Map<IAggregatedElement, FactorizedAggregation> scalingElementsPerAggregation) {
			// Aggregations touching the unnested vector table are dropped here; they are rebuilt
			// in the re-aggregation query from the scaling factors.
			final List<IAggregatedElement> aggregations = query.getAggregations()
					.stream()
					.filter(agg -> !isInUnnestedVectorTable(agg))
					.collect(Collectors.toList());

			for (FactorizedAggregation factorizedAggregation : scalingElementsPerAggregation.values()) {
				for (IAggregatedElement agg : factorizedAggregation.getScalingAggregation()) {
					// The contains check keeps a scaling aggregation shared by several query
					// aggregations from being emitted twice in the flat query.
					if (!aggregations.contains(agg)) {
						aggregations.add(agg);
					}
				}
			}
			return aggregations;
		}

		/**
		 * Returns the AliasedField that can be applied directly on the flat part.
		 *
		 * <p>This includes all the query's selection fields in the base table and the source fields of the join
		 * leading to the vector table.
		 *
		 * @return A list of fields that only involve fields in the base table and base stores
		 */
		private List<AliasedField> getBaseSelectionFields() {
			final List<AliasedField> selectionFields = query.getSelectionFields()
					.stream()
					.map(this::translateIntoBaseFieldIfNecessary)
					.collect(Collectors.toList());

			final ReferencedTable reachableTable =
					QueryResolutionUtil.findMultiRowVectorTable(joinTree, vectorTable.getName());

			final Set<FieldPath> selectionFieldPaths = selectionFields.stream()
					.map(AliasedField::getFieldPath)
					.collect(Collectors.toUnmodifiableSet());

			// The source fields of the join into the vector table must be selected, because
			// getJoinPredicate looks them up in the flat query's model and throws if they are
			// absent.
			reachableTable.getPreviousJoin().getFieldMappings()
					.stream()
					.map(ITableJoin.FieldMapping::getSourceField)
					.map(field -> new FieldPath(reachableTable.getPreviousTable().getJoinPath(), field))
					.filter(Predicate.not(selectionFieldPaths::contains))
					.map(fieldPath -> AliasedField.create(fieldPath.getField(), fieldPath))
					.forEach(selectionFields::add);

			return selectionFields;
		}
	}

	/**
	 * Base on the flat query to fill all aggregations done in vector tables using fields on the flat query and on the
	 * vector table.
	 *
	 * <pre>{@code
	 * 	SELECT
	 * 		b.d as dimension,
	 *  	SUM(flat.product) as sum(a.x * a.y * b.w)
	 * 	FROM flat JOIN a ON flat.index = a.index
	 * 	GROUP BY b.d, a.index
	 * }</pre>
	 * Here `flat.product` is the computed scaling factor from the flat query, while `a.y` is an aggregated value from the table a.
	 */
	private class FlatQueryJoinedWithVectorResolution extends AMultiRowVectorQueryPartResolution {

		private final QueryPart flatQuery;
		private final SqlUnnestedVectorDataTable vectorTable;

		private final ReferencedTable vectorReferencedTable;
		private final Map<IAggregatedElement, FactorizedAggregation> scalingElementsPerAggregation;


		protected FlatQueryJoinedWithVectorResolution(UnifiedApiQuery query,
													  QueryPart flatQuery,
													  SqlUnnestedVectorDataTable vectorTable,
													  ReferencedTable vectorReferencedTable,
													  Map<IAggregatedElement, FactorizedAggregation> scalingElementsPerAggregation) {
			super(FactorizingSimpleAggQueryResolver.this.sqlFlavor,
					FactorizingSimpleAggQueryResolver.this.schemaResolver, query);
			this.flatQuery = flatQuery;
			this.vectorTable = vectorTable;
			this.vectorReferencedTable = vectorReferencedTable;
			this.scalingElementsPerAggregation = scalingElementsPerAggregation;
		}

		@Override
		protected QueryPart resolve() {
			// Vector-table fields are read from the vector table joined here, while every other
			// field is re-read through the flat query's alias.
			final List<ISqlSelectField> scaledQuerySelectFields = query.getSelectionFields()
					.stream()
					.map(field -> isInUnnestedVectorTable(field)
							? resolveSelectField(field, false)
							: resolveFieldFromSubQueryPart(field, this.flatQuery))
					.flatMap(Collection::stream)
					.collect(Collectors.toList());

			final SanitizedTableIdentifier vectorTableAlias =
					schemaResolver.getSchema().getReferencedTableAlias(this.vectorReferencedTable);
			final SqlTable sqlVectorTable = new SqlTable(
					this.vectorTable,
					vectorTableAlias
			);
			final AliasedField indexWithAlias =
					FactorizingSimpleAggQueryResolver.aliasIndexField(this.vectorTable, this.vectorReferencedTable);
			// The index is registered in the model as well as selected, so the outer query can
			// resolve it when building its ARRAY_AGG ordering.
			final SqlSelectionField indexSelectionField = referenceIndexField(vectorTableAlias);
			this.queryPartModelBuilder.addSelectionField(indexWithAlias, List.of(indexSelectionField));
			scaledQuerySelectFields.add(indexSelectionField);

			for (IAggregatedElement aggregatedElement : this.query.getAggregations()) {
				// get never returns null here, because the map was built from this same
				// aggregation list.
				final SqlAggregatedField newAggregation =
						getReaggregationElement(
								aggregatedElement,
								scalingElementsPerAggregation.get(aggregatedElement).getScalingAggregation(),
								this.aliasGenerator
						);
				scaledQuerySelectFields.add(newAggregation);
				this.queryPartModelBuilder.addAggregatedField(aggregatedElement, List.of(newAggregation));
			}

			final List<ISqlField> scaledQueryGroupingFields = collectGroupingFields(sqlVectorTable);
			// Grouping also by the index yields one row per group and vector index, which the
			// outer query then collects into arrays.
			scaledQueryGroupingFields.add(indexSelectionField.getField());

			final SqlJoin scaledQueryJoin = (SqlJoin) this.vectorReferencedTable.getPreviousJoin();
			// A left outer join keeps flat rows that have no matching vector row, instead of
			// silently dropping their groups.
			final SqlQueryJoin sqlQueryJoin = new SqlQueryJoin(
					JoinType.LEFT_OUTER,
					this.flatQuery.alias(),
					sqlVectorTable,
					getJoinPredicates(
							this.flatQuery,
							sqlVectorTable,
							this.vectorReferencedTable,
							scaledQueryJoin.getFieldMappings()
					)
			);

			final SqlQuery scaledElementSqlQuery = SqlQuery.builder()
					.alias(SCALED_ELEMENT_QUERY_ALIAS)
					.baseTable(this.flatQuery.getSqlQuery())
					.selectFields(scaledQuerySelectFields)
					.groupingFields(scaledQueryGroupingFields)
					.joins(List.of(sqlQueryJoin))
					.condition(BaseConditions.TRUE)
					.resultLimit(0)
					.distinct(false)
					.build();

			return getQueryWithModel(scaledElementSqlQuery);
		}

		/**
		 * Creates a selection field to identify the index field of tables targeted by vector tables.
		 *
		 * @param vectorTableAlias The table alias as provided by the schema
		 * @return The SqlSelectionField of this field.
		 */
		private SqlSelectionField referenceIndexField(SanitizedTableIdentifier vectorTableAlias) {
			final SanitizedColumnIdentifier externalIndexName =
					new SanitizedColumnIdentifier(
							this.vectorTable.getIndexColumn().getExternalColumn().getName()
					);
			final SqlQueryField indexQueryField = new SqlQueryField(
					vectorTableAlias,
					externalIndexName
			);
			return new SqlSelectionField(
					new SqlColumnReference(externalIndexName),
					indexQueryField,
					externalIndexName
			);
		}

		private List<SqlEqualsPredicate> getJoinPredicates(
				QueryPart baseQuery,
				SqlTable targetTable,
				ReferencedTable referencedTargetTable,
				Collection<ITableJoin.FieldMapping> groupByFields) {
			return groupByFields
					.stream()
					.map(field -> getJoinPredicate(baseQuery, targetTable, referencedTargetTable, field))
					.collect(Collectors.toUnmodifiableList());
		}

		private SqlEqualsPredicate getJoinPredicate(QueryPart baseQuery,
													SqlTable targetTable,
													ReferencedTable referencedTargetTable,
													ITableJoin.FieldMapping groupByField) {
			final FieldPath leftJoinFieldPath = new FieldPath(
					referencedTargetTable.getPreviousTable().getJoinPath(),
					groupByField.getSourceField()
			);

			// The source field must be among the flat query's selected fields, which
			// getBaseSelectionFields guarantees for the join's own fields.
			final AliasedField subQueryAliasedField = baseQuery.getModel()
					.getSelectedFields()
					.stream()
					.filter(aliasedField -> aliasedField.getFieldPath().equals(leftJoinFieldPath))
					.findFirst()
					.orElseThrow(
							() -> new IxdaRoRuntimeException("No field with path " + leftJoinFieldPath
									+ " in sub-query")
					);

			final List<SqlSelectionField> baseFields = baseQuery.getModel().getSelectionField(subQueryAliasedField);
			if (baseFields == null) {
				throw new IxdaRoRuntimeException(
						"Cannot find " + groupByField + " in query base part of the query"
				);
			}
			// The join predicate is a single equality, so a field backed by several columns cannot
			// be matched.
			if (baseFields.size() > 1) {
				throw new IxdaRoRuntimeException(
						"Cannot join on multi column field " + groupByField
				);
			}
			final SqlSelectionField baseField = baseFields.get(0);

			final String targetFieldName = groupByField.getTargetField();
			final List<IExternalColumn> externalColumns =
					targetTable.getTable()
							.getField(targetFieldName)
							.getExternalColumns();

			// Likewise the target side must map to exactly one external column.
			if (externalColumns.size() != 1) {
				throw new IxdaRoRuntimeException(
						"Expected a single external column, got " + externalColumns
				);
			}
			final SanitizedColumnIdentifier targetExternalFieldName =
					new SanitizedColumnIdentifier(externalColumns.get(0).getName());

			final SqlTableColumn targetColumn =
					SqlGenerationUtil.getSqlColumn(
							schemaResolver,
							new StoreField(
									targetTable.getTable().getName(),
									targetFieldName
							)
					);
			final SqlQueryTableField targetField = new SqlQueryTableField(
					targetColumn,
					targetTable.getAlias(),
					targetExternalFieldName
			);
			// The left side refers to the flat query's column through its alias, not to the base
			// table, because the base table is hidden inside the sub-query.
			return new SqlEqualsPredicate(
					baseField
							.getField()
							.deriveWrappingQueryField(baseQuery.alias(), baseField.getAlias()),
					targetField
			);
		}

		private SqlAggregatedField getReaggregationElement(
				IAggregatedElement agg,
				List<IAggregatedElement> scalingFactors,
				ColumnAliasGenerator aliasGenerator) {

			final ColumnAliasGenerator.AliasAndReference aliasAndRef =
					aliasGenerator.generateAliasAndReference(agg.getName());
			// Scaling factors were computed in the flat query, so they are referenced by their
			// column alias on the flat query, not recomputed.
			final Stream<SqlQueryField> factorFields = scalingFactors.stream()
					.flatMap(factor -> this.flatQuery.getModel().getAggregatedFields(factor).stream())
					.map(f -> new SqlQueryField(this.flatQuery.alias(), f.getAlias()));
			// Keep fields only in vector table
			final Stream<SqlQueryTableField> aggregationFields = getAggTableFields(agg).stream()
					.filter(f -> f.getTable().getActualTableName().equals(this.vectorTable.getName()))
					.map(f -> {
						final SanitizedTableIdentifier vectorTableAlias =
								schemaResolver.getSchema().getReferencedTableAlias(f.getTable());
						return SqlQueryTableField.of(
								this.vectorTable,
								vectorTableAlias,
								(ISingleColumnFieldDescription) f.getField()
						);
					});

			// Scaling factors come first, then vector fields; getReAggregationElements receives
			// them in this order.
			final List<ISqlField> sqlFields = Stream.concat(factorFields, aggregationFields)
					.collect(Collectors.toUnmodifiableList());
			final List<SqlAggregationElement> reAggregatedElement = this.scalingElementsPerAggregation.get(agg)
					.getReAggregationElements(sqlFields);

			// We only keep the first from the scaling aggregation which should be the proper re-aggregation.
			return new SqlAggregatedField(
					aliasAndRef.getReference(),
					reAggregatedElement.get(0).getExpectedType(),
					reAggregatedElement.get(0).getExpressionProvider(),
					reAggregatedElement.get(0).getQueryFields(),
					aliasAndRef.getAlias()
			);
		}

		/**
		 * Select the grouping fields in base and vector tables.
		 *
		 * @param vectorTable The SQL table representing the vector table.
		 * @return The list of grouping fields from base and vector tables.
		 */
		private List<ISqlField> collectGroupingFields(SqlTable vectorTable) {
			return query.getGroupByFields()
					.stream()
					.map(f -> {
						// Vector-table group-by fields come straight from the joined vector table,
						// using the dialect's sanitized column name.
						if (isInUnnestedVectorTable(f)) {
							final String fieldName = f.getFieldPath().getField();
							return new SqlQueryTableField(
									SqlTableColumn.of(vectorTable.getTable(), fieldName),
									vectorTable.getAlias(),
									new SanitizedColumnIdentifier(
											FactorizingSimpleAggQueryResolver.this.sqlFlavor
													.sqlDialect()
													.sanitizeIdentifier(fieldName)
									)
							);
						}
						// Other group-by fields must have been selected by the flat query; get(0)
						// throws otherwise and ignores any extra columns.
						final SqlSelectionField subSelectField =
								this.flatQuery.getModel().getSelectionField(f).get(0);
						return subSelectField
								.getField()
								.deriveWrappingQueryField(this.flatQuery.alias(), subSelectField.getAlias());
					})
					.collect(Collectors.toList());
		}

	}

	/**
	 * Finally create the outer aggregation query expected by the query.
	 *
	 * <pre>{@code
	 * 	SELECT
	 * 	   b.d,
	 * 	   COALESCE(ARRAY_AGG(agg_result)) ...
	 * 	   ARRAY_AGG(a.index) ...
	 * 	FROM reaggregation_query
	 * 	GROUP BY b.d
	 * }</pre>
	 */
	private class OuterQueryResolution extends AMultiRowVectorQueryPartResolution {
		private final SqlUnnestedVectorDataTable vectorTable;
		private final QueryPart scaledElementsSubQuery;

		protected OuterQueryResolution(UnifiedApiQuery query,
									   SqlUnnestedVectorDataTable vectorTable,
									   QueryPart scaledElementsSubQuery) {
			super(FactorizingSimpleAggQueryResolver.this.sqlFlavor,
					FactorizingSimpleAggQueryResolver.this.schemaResolver, query);
			this.vectorTable = vectorTable;
			this.scaledElementsSubQuery = scaledElementsSubQuery;
		}

		@Override
		protected QueryPart resolve() {
			final List<ISqlSelectField> selectFields = query.getSelectionFields()
					.stream()
					.map(selectionField -> resolveFieldFromSubQueryPart(
							selectionField,
							this.scaledElementsSubQuery))
					.flatMap(Collection::stream)
					.collect(Collectors.toList());

			final SqlQueryTableField indexQueryTableField = SqlQueryTableField.of(
					this.vectorTable,
					this.scaledElementsSubQuery.alias(),
					this.vectorTable.getIndexColumn()
			);
			// Each re-aggregated value is wrapped in an array aggregation keyed by the vector
			// index, so the outer query turns the per-index rows back into one vector per group.
			final ArrayAggSelectFieldTransformer arrayAggTransformer = new ArrayAggSelectFieldTransformer(
					this.scaledElementsSubQuery.alias(),
					wrapExpressionProviderFactoryWithNull(indexQueryTableField),
					SINGLE_VALUE_PROVIDER
			);

			final List<ISqlSelectField> wrappingAggFields =
					query.getAggregations()
							.stream()
							.map(agg -> getArrayAggWrapper(agg, arrayAggTransformer))
							.flatMap(Collection::stream)
							.collect(Collectors.toUnmodifiableList());

			selectFields.addAll(wrappingAggFields);

			// Only the query's group-by fields are used here; the index is left out so that its
			// rows collapse into the arrays.
			final List<ISqlField> wrappingGroupingFields = query.getGroupByFields().stream().map(f -> {
				final SqlSelectionField subSelectField =
						this.scaledElementsSubQuery.getModel().getSelectionField(f).get(0);
				return subSelectField
						.getField()
						.deriveWrappingQueryField(
								this.scaledElementsSubQuery.alias(),
								subSelectField.getAlias()
						);
			}).collect(Collectors.toUnmodifiableList());

			final ICondition outerCondition = BaseConditions.TRUE;

			// The outermost query has no alias and is the only place where the user's result limit
			// and distinct flag apply.
			final SqlQuery outerSqlQuery = SqlQuery.builder()
					.alias(null)
					.baseTable(this.scaledElementsSubQuery.getSqlQuery())
					.selectFields(selectFields)
					.groupingFields(wrappingGroupingFields)
					.joins(List.of())
					.condition(outerCondition)
					.resultLimit(this.query.getResultsLimit())
					.distinct(this.query.isDistinct())
					.build();

			return getQueryWithModel(outerSqlQuery);
		}

		private List<ISqlSelectField> getArrayAggWrapper(
				IAggregatedElement agg,
				ArrayAggSelectFieldTransformer arrayAggTransformer) {
			final List<? extends ISqlSelectField> innerAggFields =
					this.scaledElementsSubQuery.getModel().getAggregatedFields(agg);
			final List<ISqlSelectField> arrayAggs = new ArrayList<>();

			// Each inner field gets a freshly generated alias, so several fields from one
			// aggregation do not collide.
			for(ISqlSelectField innerAggField : innerAggFields) {
				final ColumnAliasGenerator.AliasAndReference aliasAndRef =
						aliasGenerator.generateAliasAndReference(agg.getName());
				final ISqlSelectField transformedField = arrayAggTransformer.apply(innerAggField);
				final ISqlSelectField fieldWithReference = ISqlSelectField.updateSqlReference(
						transformedField,
						aliasAndRef.getReference(),
						aliasAndRef.getAlias()
				);
				arrayAggs.add(fieldWithReference);
			}

			// The whole list is registered under the aggregation so that consumers of the result
			// can find every array column it produced.
			this.queryPartModelBuilder.addAggregatedField(agg, arrayAggs);

			return arrayAggs;
		}
	}
}
