package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.util.impl.StreamUtil;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Util class for {@link IDatabaseSchemaEntityResolver}.
 *
 */
public class DatabaseEntityResolverUtil {

	private DatabaseEntityResolverUtil() {
		super();
	}

	/**
	 * Rewrite a {@link FieldPath} given a new base table. The new base table has to be one of the
	 * resolved joins in the {@code path}. Both the provided base table and the new one have to be
	 * valid.
	 *
	 * @param entityResolver the entity resolver
	 * @param baseTable the base table of the path
	 * @param path the field path to refactor
	 * @param newBaseTable the new base table
	 * @return the new path
	 * @throws IllegalArgumentException if any of these arguments are invalid according to the schema
	 */
	public static FieldPath rewritePath(
			final IDatabaseSchemaEntityResolver entityResolver, final String baseTable,
			final FieldPath path, final String newBaseTable)
			throws IllegalArgumentException {
		// Early return quick check
		if (baseTable.equals(newBaseTable)) {
			// Same base table: the path is returned unchanged without being validated.
			return path;
		}

		final Iterator<String> it = path.getPath().iterator();

		String currentTable = baseTable;

		while (it.hasNext()) {
			final String joinName = it.next();
			// Each join is resolved from the table reached so far, so an invalid join name fails
			// in the resolver.
			final ITableJoin join = entityResolver.getJoin(currentTable, joinName);
			currentTable = join.getTargetTableName();

			if (currentTable.equals(newBaseTable)) {

				// The joins left after newBaseTable form the new path. For example, path [a,b,c]
				// where b reaches newBaseTable gives [c].
				final List<String> remainingJoins = StreamUtil.toStream(it).collect(Collectors.toList());

				return new FieldPath(/* new joinPath */JoinPath.of(remainingJoins),
						path.getField());
			}
		}

		// Reached when newBaseTable is never the target of any join on the path, including when
		// the path is empty.
		throw new IllegalArgumentException(
				"Cannot find the table " + newBaseTable + " in the path " + path);
	}

}
