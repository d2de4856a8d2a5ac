package com.ixdaro.database.api.schema;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Set;

import lombok.Value;

/**
 * Interface used to describe a table join.
 */
public interface ITableJoin {

	/**
	 * @return The join name.
	 */
	String getName();

	/**
	 * @return The source (or start) table name.
	 */
	String getSourceTableName();

	/**
	 * @return The target (end) table name.
	 */
	String getTargetTableName();

	/**
	 * @return The set of couple of field names to map (left = source, right = target).
	 */
	Set<FieldMapping> getFieldMappings();

	/**
	 * Models a join condition between two field names, between the source and target of the join.
	 *
	 */
	@Value
	class FieldMapping {
		/**
		 * Left side of the mapping: a field of the join's source table.
		 */
		String sourceField;
		String targetField;

		public static FieldMapping fromPair(IPair<String, String> pair) {
			// The pair's left becomes the source field and its right the target field; asPair
			// keeps the same order.
			return new FieldMapping(pair.getLeft(), pair.getRight());
		}

		public IPair<String, String> asPair() {
			return new Pair<>(sourceField, targetField);		}
	}

}
