package com.ixdaro.database.api.schema;

import com.ixdaro.annotations.DeprecatedApi;

import java.util.Set;

import lombok.Value;

/**
 * Simple implementation of the {@link ITableJoin} interface.
 *
 */
@Value
public class TableJoin implements ITableJoin {

	String name;

	String sourceTableName;

	String targetTableName;

	/**
	 * Stored as given, without a copy, so the caller's set is shared with this join.
	 */
	Set<FieldMapping> fieldMappings;

	/**
	 * Optionality of the target of the join.
	 */
	RelationshipOptionality targetOptionality;

	/**
	 * Private so that callers go through create, which requires an explicit optionality.
	 */
	private TableJoin(String name, String sourceTableName, String targetTableName, Set<FieldMapping> fieldMappings, RelationshipOptionality targetOptionality) {
		this.name = name;
		this.sourceTableName = sourceTableName;
		this.targetTableName = targetTableName;
		this.fieldMappings = fieldMappings;
		this.targetOptionality = targetOptionality;
	}

	/**
	 * Creates a new TableJoin.
	 *
	 * @param name            join name
	 * @param sourceTableName name of the source table of this join.
	 * @param targetTableName name of the table where this join points at.
	 * @param fieldMappings   join conditions
	 * @param targetOptionality whether the join is OPTIONAL or MANDATORY
	 * @return the created table join
	 */
	public static TableJoin create(String name,
								   String sourceTableName,
								   String targetTableName,
								   Set<FieldMapping> fieldMappings,
								   RelationshipOptionality targetOptionality
								   ) {
		return new TableJoin(name, sourceTableName, targetTableName, fieldMappings, targetOptionality);
	}

	/**
	 * Constructor for table join which defaults the {@link #targetOptionality field} of this class to {@link RelationshipOptionality#OPTIONAL}.
	 *
	 * @param name the name of the join
	 * @param sourceTableName name of the source table of this join.
	 * @param targetTableName name of the target table of this join
	 * @param fieldMappings the field mappings of this join
	 * @see #TableJoin(String, String, String, Set, RelationshipOptionality)
	 * @see TableJoin#targetOptionality
	 */
	@DeprecatedApi(forRemoval = "6.1.0",
			rationale = "Kept for backward compatibility")
	@Deprecated(since = "6.0.10", forRemoval = true)
	public TableJoin(String name, String sourceTableName, String targetTableName, Set<FieldMapping> fieldMappings) {
		// Joins built this way are always OPTIONAL; use create to get MANDATORY.
		this(name, sourceTableName, targetTableName, fieldMappings, RelationshipOptionality.OPTIONAL);
	}

	@Override
	public String toString() {
		// Only the name is printed, unlike the generated toString, to keep messages short;
		// equality still compares every field.
		return "TableJoin(name=" + getName() + ")";
	}
}
