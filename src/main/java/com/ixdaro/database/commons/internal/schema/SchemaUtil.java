package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.util.impl.QfsLists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class for database schema. Provide helper methods around the model interfaces.
 *
 */
public final class SchemaUtil {

	/**
	 * Private constructor to hide implicit one.
	 */
	private SchemaUtil() {
		super();
	}

	/**
	 * From a {@link ReachableField reachable field}, find all the equivalent fields accessible by
	 * join traversal in the database schema graph.
	 *
	 * @param reachableField
	 *            A reachable field
	 * @return All the equivalent fields.
	 */
	public static Set<FieldPath> findEquivalentFieldsInGraph(
			final IDatabaseSchemaEntityResolver resolver,
			final ReachableField reachableField) {
		// The result set
		final Set<FieldPath> equivalentPaths = new HashSet<>();
		// Add the initial field
		equivalentPaths.add(reachableField.toFieldPath());
		// Find the most left field by traversing incoming joins backwards
		final ReachableField highestEquivalentField =
				findMostLeftEquivalentField(resolver, reachableField);
		// Add it in the set
		equivalentPaths.add(highestEquivalentField.toFieldPath());
		// findEquivalentFieldsThroughOutgoingJoin is recursively called on each equivalent fields
		findEquivalentFieldsThroughOutgoingJoin(resolver, highestEquivalentField, equivalentPaths);
		return equivalentPaths;
	}

	/**
	 * Find the most left table.field in the schema graph for a given reachable field. It iterates on
	 * the current path in the reachable field, and reduces it if it finds an equivalent field in the
	 * underlying join.
	 *
	 * @param reachableField
	 *            The field to start the iteration.
	 * @return The most left reachable field. It is different than the given field if the new
	 *         reachable field describes an earlier table in join path.
	 */
	private static ReachableField findMostLeftEquivalentField(
			final IDatabaseSchemaEntityResolver resolver,
			final ReachableField reachableField) {
		// Initialize loop arguments
		final IDataTableField tableField = resolver.getField(reachableField);
		String currentTable = tableField.getTableName();
		String currentTargetField = tableField.getName();

		// A mutable copy of the path is needed because the loop removes joins from its end as it
		// walks back.
		final List<String> currentPath = new ArrayList<>(reachableField.getJoinPath().asList());
		final ListIterator<String> currentPahtReverseIt = QfsLists.reverseIterator(currentPath);
		while (currentPahtReverseIt.hasNext()) {
			// Get the join to analyze
			final String joinName = currentPahtReverseIt.next();
			final ITableJoin join =
					getIncomingJoin(resolver.getSchema(), currentTable, joinName);
			// An effectively final copy is needed because currentTargetField is reassigned and the
			// lambda cannot capture it.
			final String targetFieldSnapshot = currentTargetField;
			final Optional<ITableJoin.FieldMapping> targetFieldMapping =
					join.getFieldMappings()
					.stream()
					.filter(fieldMapping -> fieldMapping.getTargetField().equals(targetFieldSnapshot))
					.findFirst();
			// Stop at the first join that does not carry the current field. Earlier joins cannot
			// be followed without it, so the path kept so far is the leftmost equivalent.
			if (targetFieldMapping.isEmpty()) { // Exit in this case.
				break;
			}
			// Dropping the last join moves the field one table to the left. For example, path [j1,
			// j2] with field f mapped by j2 from g becomes [j1] with field g.
			currentPahtReverseIt.remove();
			currentTable = join.getSourceTableName();
			currentTargetField = targetFieldMapping.get().getSourceField();
		}
		return new ReachableField(reachableField.getBaseStore(), JoinPath.of(currentPath), currentTargetField);
	}

	/**
	 * Find all the equivalent fields by join traversal. The result set is filled recursively with new
	 * {@link FieldPath field path}.
	 *
	 * @param reachableField
	 *            The reachable field to iterate on.
	 * @param equivalentPaths
	 *            The result containing all the equivalent field paths.
	 */
	private static void findEquivalentFieldsThroughOutgoingJoin(
			final IDatabaseSchemaEntityResolver resolver,
			final ReachableField reachableField,
			final Set<FieldPath> equivalentPaths) {
		final IDatabaseSchema schema = resolver.getSchema();
		// Record input data
		final String currentFieldName = reachableField.getFieldName();
		final JoinPath currentJoinPath = reachableField.getJoinPath();
		// Get joins from the base store
		final List<ITableJoin> joins =
				findOutgoingJoin(schema, resolver.getField(reachableField).getTableName());
		// Retain joins defining the same field
		final List<ITableJoin> selectedJoins = joins
				.stream()
				.filter(
						join ->
						join
						.getFieldMappings()
						.stream()
						.anyMatch(fieldMapping -> fieldMapping.getSourceField().equals(currentFieldName)))
				.collect(Collectors.toUnmodifiableList());
		// For each join, we find the field it defines and recreate a new path
		for (final ITableJoin join : selectedJoins) {
			// A join already on the path is not followed again, so a join cycle ends the recursion.
			if (currentJoinPath.asList().contains(join.getName())) {
				continue;
			}
			final JoinPath newPath = currentJoinPath.append(join.getName());
			final ITableJoin.FieldMapping mapping =
					join
					.getFieldMappings()
					.stream()
					.filter(fieldMapping -> fieldMapping.getSourceField().equals(currentFieldName))
					.findFirst()
					.orElseThrow();
			final FieldPath fieldPath = new FieldPath(newPath, mapping.getTargetField());
			equivalentPaths.add(fieldPath);
			// The base store is kept with the extended path, so the fields reached from the target
			// table are collected transitively.
			findEquivalentFieldsThroughOutgoingJoin(
					resolver,
					new ReachableField(reachableField.getBaseStore(), fieldPath),
					equivalentPaths);
		}
	}

	/**
	 * Find all paths from the curent table to another.
	 * 
	 * @param sourceTableName
	 *            The table to start to find the paths.
	 * @param targetTableName
	 *            The table to find the paths to.
	 * @return All the paths from this to the target table.
	 */
	public static List<JoinPath> findPathBetween(
			IDatabaseSchema schema,
			String sourceTableName,
			String targetTableName) {
		final List<JoinPath> validPaths = new ArrayList<>();
		findPathBetween(schema, sourceTableName, targetTableName, JoinPath.empty(), validPaths);
		return validPaths;
	}

	/**
	 * Helper method that is called recursively to find all the valid paths.
	 * 
	 * @param targetTableName
	 *            The table that is trying to be found.
	 * @param currentPath
	 *            The current path to keep track of.
	 * @param validPaths
	 *            The result list to fill.
	 */
	private static void findPathBetween(
			IDatabaseSchema schema,
			final String sourceTableName,
			final String targetTableName,
			final JoinPath currentPath,
			final List<JoinPath> validPaths) {
		// This list is a fresh mutable list from findOutgoingJoin, so removing elements from it
		// leaves the schema unchanged.
		final List<ITableJoin> directedJoins = findOutgoingJoin(schema, sourceTableName);
		for (Iterator<ITableJoin> iterator = directedJoins.iterator(); iterator.hasNext();) {
			ITableJoin join = iterator.next();
			if (targetTableName.equals(join.getTargetTableName())) {
				final JoinPath validPath = currentPath.append(join.getName());
				validPaths.add(validPath);
				// Joins that reach the target directly are recorded and removed, so the paths do
				// not continue past the target through them.
				iterator.remove();
			}
		}
		// recursively look for a path.
		directedJoins.forEach(join -> {
			if (currentPath.asList().contains(join.getName())) {
				return;
			}
			final JoinPath newPath = currentPath.append(join.getName());
			findPathBetween(schema, join.getTargetTableName(), targetTableName, newPath, validPaths);
		});
	}

	/**
	 * Tries to find a join in the given database schema, which targets the given
	 * <code>targetTable</code> table and which has the given <code>joinName</code>.<br/>
	 * Example: with a schema containing a single join named 'join1' from 'table1' to 'table2',
	 * <ul>
	 * <li>Valid parameters: <i>targetTable</i>='table2' and <i>joinName</i>='join1'.</li>
	 * <li>Invalid parameters: <i>targetTable</i>='table1' and <i>joinName</i>='join1'.</li>
	 * <li>Invalid parameters: <i>targetTable</i>='table2' and <i>joinName</i>='join2'.</li>
	 * </ul>
	 *
	 * @param targetTable
	 *            The target table of the join to find.
	 * @param joinName
	 *            The join name being searched.
	 * @return the searched join
	 */
	private static ITableJoin getIncomingJoin(
			IDatabaseSchema schema,
			final String targetTable,
			final String joinName) {
		// The error message calls the table the starting table, but it is the join's target table.
		return
				findIncomingJoin(schema, targetTable)
				.stream()
				.filter(j -> j.getName().equals(joinName))
				.findFirst()
				.orElseThrow(
						() ->
						new NotFoundException(
								"No join with name "
										+ joinName
										+ " starting from table "
										+ targetTable));
	}

	/**
	 * Find the joins from the provided table in the schema.
	 *
	 * @param sourceTableName
	 *            The table name the joins must start from.
	 * @return All the joins from the source table.
	 */
	private static List<ITableJoin> findOutgoingJoin(IDatabaseSchema schema, final String sourceTableName) {
		return
				schema
				.getJoins()
				.stream()
				.filter(i -> i.getSourceTableName().equals(sourceTableName))
				.collect(Collectors.toList());
	}

	/**
	 * Find the joins that target the provided table in the schema.
	 *
	 * @param targetTableName
	 *            The table name the joins must target.
	 * @return All the joins to the target table.
	 */
	private static List<ITableJoin> findIncomingJoin(IDatabaseSchema schema, final String targetTableName) {
		return
				schema
				.getJoins()
				.stream()
				.filter(i -> i.getTargetTableName().equals(targetTableName))
				.collect(Collectors.toList());
	}

}
