package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.QueryReworkResult;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Static helpers that rewrite SqlQuery instances; not instantiable.
 */
public class SqlQueryOptimizer {

	private SqlQueryOptimizer() {}

	/**
	 * Deduplicates the selected fields in {@link SqlQuery#getSelectFields()}.
	 *
	 * @param query A {@link SqlQuery} to optimize.
	 * @param sqlDialect The SQL dialect used to generate SQL requests.
	 * @return A new optimized query.
	 */
	public static QueryReworkResult deduplicate(final SqlQuery query, final ISqlDialect sqlDialect) {
		// The key is the concatenated text of the field's SqlPartString parts only, so two fields
		// whose rendered SQL strings match are treated as duplicates even if their other parts
		// differ.
		final DeduplicationResult<ISqlSelectField> selectionFields = deduplicate(
				query.getSelectFields(),
				field -> SqlGenerationUtil
						.toSql(sqlDialect, field)
						.getSqlParts()
						.stream()
						.filter(SqlPartString.class::isInstance)
						.map(SqlPartString.class::cast)
						.map(s -> s.sql())
						.collect(Collectors.joining()),
				ISqlSelectField::getReference);

		// The alias is dropped while every other clause is carried over unchanged; only the select
		// list is replaced by its deduplicated form.
		return new QueryReworkResult(
				SqlQuery
						.builder()
						.alias(null)
						.selectFields(selectionFields.getNewList())
						.groupingFields(query.getGroupingFields())
						.baseTable(query.getBaseTable())
						.joins(query.getJoins())
						.condition(query.getCondition())
						.resultLimit(query.getResultLimit())
						.distinct(query.isDistinct())
						.build(),
				selectionFields.getMapping());
	}

	/**
	 * A helper class to keep track of the deduplication.
	 */
	@Getter
	@ToString
	@AllArgsConstructor
	private static class DeduplicationResult<T extends ISqlSelectField> {
		private final List<T> newList;
		/**
		 * Maps each dropped duplicate's reference to the kept reference with the same key; kept
		 * references never appear as keys.
		 */
		private final Map<SqlColumnReference, SqlColumnReference> mapping;
	}

	/**
	 * Deduplicates the <code>elements</code> based on the <code>toDeduplicationKey</code> function.
	 * @param elements The list to deduplicate.
	 * @param toDeduplicationKey The function from an element to its deduplication key. If two items are mapped to the same key,
	 *                          the first one is kept and the other one is considered a duplicate.
	 * @param toReference The function from an element to its reference.
	 * @param <T> The type of the elements to deduplicate.
	 * @param <K> The type of the deduplication keys.
	 * @return The deduplicated list {@link DeduplicationResult#newList} as well as a mapping from the duplicate references
	 * to the main references. References to non duplicate elements are not kept.
	 */
	private static <T extends ISqlSelectField, K> DeduplicationResult<T> deduplicate(
			final List<T> elements,
			final Function<T, K> toDeduplicationKey,
			final Function<T, SqlColumnReference> toReference) {
		final Map<SqlColumnReference, SqlColumnReference> referenceMapping = new HashMap<>();
		final Map<K, SqlColumnReference> keyToReference = new HashMap<>();
		final List<T> newFields = new ArrayList<>();

		for (final T element : elements) {
			final K key = toDeduplicationKey.apply(element);
			final SqlColumnReference reference = toReference.apply(element);
			// putIfAbsent returns null only on the first occurrence of a key, so the first element
			// with a given key wins and later ones map onto its reference.
			final SqlColumnReference mappedReference = keyToReference.putIfAbsent(key, reference);
			if (mappedReference == null) {
				// the reference was absent. no need to add a mapping for the reference to itself.
				newFields.add(element);
			} else {
				// the field was a duplicate, we keep track of the mapping
				referenceMapping.put(reference, mappedReference);
			}
		}
		// Both results are immutable copies, so callers cannot alter the list or the mapping; the
		// mapping is empty when no duplicates exist.
		return new DeduplicationResult<>(List.copyOf(newFields), Map.copyOf(referenceMapping));
	}

}
