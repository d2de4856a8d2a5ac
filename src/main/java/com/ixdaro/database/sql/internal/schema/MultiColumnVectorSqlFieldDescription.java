/*
 * Describes a field whose value spans several external columns and must have an array type. The
 * constructor enforces both rules, and the nested builder and toBuilder create every instance
 * through that constructor. clone rebuilds the field from a copied column list.
 */
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.type.IFieldType;

import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Internal representation of a vector field.
 *
 */
@EqualsAndHashCode(callSuper = true)
public final class MultiColumnVectorSqlFieldDescription extends ASqlFieldDescription<List<IExternalColumn>>
	implements IMultiColumnVectorFieldDescription {

	/**
	 * The column list is handed to the superclass as the SQL representation first, so the checks
	 * below run only after the superclass has received it.
	 */
	public MultiColumnVectorSqlFieldDescription(
			final String tableName,
			final String name,
			final IFieldType type,
			final List<IExternalColumn> externalColumns) {
		super(tableName, name, type, externalColumns, false, null, null);
		// An empty list is rejected before the size check, so it reports "No external column
		// provided" rather than the single-column message.
		if(externalColumns.isEmpty()) {
			throw new IllegalArgumentException("No external column provided");
		}

		// Exactly one column is refused: a list of three columns with an array type passes, while
		// a list of one does not.
		if (externalColumns.size() == 1) {
			throw new IllegalArgumentException("Multi-column field created from a single column");
		}

		if (!type.isArray()) {
			throw new IllegalArgumentException("Cannot create a vector field without an array type. Got " + type + " for column " + name + " of " + tableName);
		}
	}

	@Override
	public List<IExternalColumn> getExternalColumns() {
		return super.getSqlRepresentation();
	}

	@Override
	public MultiColumnVectorSqlFieldDescription clone() {
		// List.copyOf gives the clone its own unmodifiable list and rejects null elements; the
		// columns themselves, the name and the type are shared with this instance.
		return new MultiColumnVectorSqlFieldDescription(this.tableName,
														this.name,
														this.type,
														List.copyOf(getExternalColumns()));
	}

	@Override
	public <R> R accept(ISqlFieldDescriptionVisitor<R> visitor) {
		// Double dispatch: the visitor's overload for this concrete class is chosen.
		return visitor.visit(this);
	}

	public static MultiColumnVectorSqlFieldDescriptionBuilder builder() {
		return new MultiColumnVectorSqlFieldDescriptionBuilder();
	}

	public MultiColumnVectorSqlFieldDescriptionBuilder toBuilder() {
		// Unlike clone, the builder receives the list as returned by getExternalColumns, not a
		// copy of it.
		final List<IExternalColumn> externalColumns = getExternalColumns();
		return new MultiColumnVectorSqlFieldDescriptionBuilder()
				.tableName(this.tableName)
				.name(this.name)
				.type(this.type)
				.externalColumns(externalColumns);
	}

	public static class MultiColumnVectorSqlFieldDescriptionBuilder {
		private String tableName;
		private String name;
		private IFieldType type;
		private List<IExternalColumn> externalColumns;

		MultiColumnVectorSqlFieldDescriptionBuilder() {}

		public MultiColumnVectorSqlFieldDescriptionBuilder tableName(final String tableName) {
			this.tableName = tableName;
			return this;
		}

		public MultiColumnVectorSqlFieldDescriptionBuilder name(final String name) {
			this.name = name;
			return this;
		}

		public MultiColumnVectorSqlFieldDescriptionBuilder type(final IFieldType type) {
			this.type = type;
			return this;
		}

		public MultiColumnVectorSqlFieldDescriptionBuilder externalColumns(final List<IExternalColumn> externalColumns) {
			this.externalColumns = externalColumns;
			return this;
		}

		/**
		 * Setters never validate; unset fields reach the constructor as null, and every check
		 * happens here.
		 */
		public MultiColumnVectorSqlFieldDescription build() {
			return new MultiColumnVectorSqlFieldDescription(tableName, name, type, externalColumns);
		}

		@Override
		public String toString() {
			return "MultiColumnVectorSqlFieldDescription.MultiColumnVectorSqlFieldDescriptionBuilder(tableName="
					+ tableName + ", name=" + name + ", type=" + type + ", externalColumns=" + externalColumns + ")";
		}
	}
}
