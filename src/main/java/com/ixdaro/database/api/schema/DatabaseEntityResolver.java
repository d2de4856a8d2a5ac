package com.ixdaro.database.api.schema;

import com.selsaren.fwk.services.NotFoundException;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Tool to access the various entities of a {@link IDatabaseSchema}.
 *
 * <b>Unstable API</b>
 *
 * @param <TableT> The type to use for tables
 * @param <FieldT> The type to use for fields
 */
public class DatabaseEntityResolver<TableT extends IDataTable, FieldT extends IDataTableField> implements
		IDatabaseSchemaEntityResolver {

	/**
	 * The schema this resolver is resolving.
	 */
	private final IDatabaseSchema schema;

	@Override
	public TableT getTable(String tablename) {
		final TableT result = findTable(tablename);

		if (result == null) {
			// The message lists every table name of the schema to help spot a misspelled name.
			throw new NotFoundException(String.format("%s was not found in %s.",
					tablename,
					this.schema.getTables().keySet()));
		}

		return result;
	}

	@Override
	public TableT getTable(String tableName, JoinPath path) {
		// The base table is looked up first, so an unknown base name fails before any join is
		// followed.
		TableT table = getTable(tableName);
		for (String joinName : path.asList()) {
			// Each join is resolved from the table reached so far, so join names only have to be
			// unique per source table; an empty path returns the base table.
			ITableJoin join = getJoin(table.getName(), joinName);
			table = getTable(join.getTargetTableName());
		}
		return table;
	}

	@Override
	@Nullable
	public TableT findTable(String tableName) {
		// Unchecked cast: a table of another implementation type in the schema only fails later,
		// at the caller's use of TableT.
		return (TableT) this.schema.getTables().get(tableName);
	}

	@Override
	public ITableJoin getJoin(String sourceTable, String joinName) {
		// If several joins share a name from the same source, the first in schema order wins.
		return getJoinsStartingFrom(sourceTable).stream()
				.filter(j -> j.getName().equals(joinName))
				.findFirst()
				.orElseThrow(() -> new NotFoundException("No join with name " + joinName + " starting from table " + sourceTable));
	}

	/**
	 * @return The list of all joins starting from the given table
	 */
	private List<? extends ITableJoin> getJoinsStartingFrom(String sourceTableName) {
		// Scans every join of the schema on each call, so the cost grows with the total number of
		// joins.
		return schema.getJoins()
				.stream()
				.filter(join -> join.getSourceTableName().equals(sourceTableName))
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Returns the {@link IDataTableField field} pointed by the given parameter.
	 *
	 * @param reachableField the path to the field
	 * @return the {@link IDataTableField field} instance
	 */
	@Override
	public FieldT getField(ReachableField reachableField) {
		final TableT targetTable = getTable(reachableField.getBaseStore(), reachableField.getJoinPath());
		return getFieldFromTable(targetTable, reachableField.getFieldName());
	}

	/**
	 * Returns the {@link IDataTableField field} precisely pointed by the given parameter.
	 *
	 * @param storeField the path to the field
	 * @return the {@link IDataTableField field} instance
	 * @see #getField(ReachableField)
	 */
	@Override
	public FieldT getField(StoreField storeField) {
		final TableT targetTable = getTable(storeField.getStore());
		return getFieldFromTable(targetTable, storeField.getName());
	}

	/**
	 * Returns the {@link IDataTableField field} with the given name in the given table.
	 *
	 * @param table     the table holding the field
	 * @param fieldName the name of the field
	 * @return the field object
	 */
	private FieldT getFieldFromTable(IDataTable table, String fieldName) throws NotFoundException {
		// Unchecked cast to FieldT; a missing field throws NotFoundException from
		// IDataTable.getField.
		return (FieldT) table.getField(fieldName);
	}

	/**
	 * Returns all {@link FieldPath fields} reachable from a given {@link IDataTable table}.
	 *
	 * @return a {@link Collection} of {@link FieldPath}.
	 */
	@Override
	public Collection<FieldPath> getAllReachableFields(String table, JoinPath prefix) {
		final List<FieldPath> reachableFields = new ArrayList<>();

		// Paths are popped from the head and appended at the tail, so tables are visited breadth
		// first, shallowest paths first.
		final Deque<JoinPath> pathsToVisit = new LinkedList<>();
		pathsToVisit.add(prefix);
		// Tables already crossed by each queued path, kept in the same order as pathsToVisit.
		final Deque<Set<String>> tablesOnPaths = new LinkedList<>();
		tablesOnPaths.add(new HashSet<>());

		while (!pathsToVisit.isEmpty()) {
			final JoinPath currentPath = pathsToVisit.pop();
			// Each path is resolved again from the base table rather than from the parent table.
			final IDataTable currentTable = getTable(table, currentPath);
			final Set<String> tablesOnPath = new HashSet<>(tablesOnPaths.pop());
			tablesOnPath.add(currentTable.getName());

			reachableFields.addAll(getTableFieldsWithPath(currentTable, currentPath));

			final List<? extends ITableJoin> joinsStartingFromCurrentTable = getJoinsStartingFrom(currentTable.getName());
			for (ITableJoin join : joinsStartingFromCurrentTable) {
				// A join leading back to a table already on the current path is not followed, so
				// cycles in the join graph end; a table reached by two paths yields its fields once
				// per path.
				if (!tablesOnPath.contains(join.getTargetTableName())) {
					pathsToVisit.add(currentPath.append(join.getName()));
					tablesOnPaths.add(tablesOnPath);
				}
			}
		}

		return reachableFields;
	}

	/**
	 * @return All fields of a table, prefixed with a root path. <br/> <table> <tr><th>Field Name</th><th> Prefix         </th><th> Resulting Field</th></tr>
	 * <tr><td>A         </td><td> [j1, j2]       </td><td> FieldPath(j1, j2, A)</td></tr>
	 * <tr><td>B         </td><td> [j1]           </td><td> FieldPath(j1, B)</td></tr>
	 * <tr><td>C         </td><td> []             </td><td> FieldPath(C)</td></tr>
	 * </table>
	 */
	private List<FieldPath> getTableFieldsWithPath(IDataTable table, JoinPath pathPrefix) {
		return table.getFields().stream().map(field -> new FieldPath(pathPrefix, field.getName()))
				.collect(Collectors.toList());
	}

	public DatabaseEntityResolver(IDatabaseSchema schema) {
		this.schema = schema;
	}

	@Override
	public IDatabaseSchema getSchema() {
		return schema;
	}
}
