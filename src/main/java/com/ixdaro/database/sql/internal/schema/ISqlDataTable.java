package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.IDataTable;
import com.syvirel.fwk.IClone;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Interface defining a database table.
 * Any class in this package which represents a table MUST implement this interface.
 *
 */
public interface ISqlDataTable extends IDataTable, IClone<ISqlDataTable> {

	/**
	 * @return The {@link IExternalTable} of this object.
	 * It is named differently than {@link #getTableName()} as it represents the external database table {@link IExternalTable#resolveQueryExpression()} name and can be the result of a function.
	 */
	IExternalTable getExternalTable();

	/**
	 * Narrowed to SQL field descriptions so callers avoid casting.
	 */
	@Override
	List<ISqlFieldDescription> getFields();

	@Override
	default ISqlFieldDescription getField(String fieldName) {
		// The cast relies on every field of an SQL table being an ISqlFieldDescription.
		return (ISqlFieldDescription) IDataTable.super.getField(fieldName);
	}

	/**
	 * Keeps key-name order; the result is unmodifiable.
	 */
	default List<ISqlFieldDescription> getKeyFields() {
		return this.getKeyFieldNames().stream().map(this::getField).collect(Collectors.toUnmodifiableList());
	}

	<R> R accept(ISqlDataTableVisitor<R> visitor);

	/**
	 * Returns a list of names of the fields that defines the clustering (but not key or partitioning fields) of this table.
	 *
	 * @return a list of clustering index
	 */
	List<String> getClusteringFields();

	/**
	 * True only for the unnested-vector table kind; any new table kind must be added to the
	 * visitor first.
	 */
	Predicate<ISqlDataTable> IS_UNNESTED_VECTOR_DATA_TABLE = t -> ISqlDataTableVisitor.switchOnType(t, sqlDataTable -> false, unnestedTable -> true);
}
