package com.ixdaro.database.sql.internal.schema;

import java.util.List;

/**
 * Interface for field based on a single column.
 *
 */
public interface ISingleColumnFieldDescription extends ISqlFieldDescription {

	/**
	 * Returns the external column referenced by this field.
	 *
	 * @return the external column
	 */
	IExternalColumn getExternalColumn();

	/**
	 * Works for any field kind: a multi-column field resolves only when it is backed by exactly
	 * one column.
	 */
	static IExternalColumn getExternalColumn(ISqlFieldDescription description) {
		if (description instanceof ISingleColumnFieldDescription) {
			// If it is a direct single-column field, the information can be retrieved.
			return ((ISingleColumnFieldDescription) description).getExternalColumn();
		} else {
			// Zero columns also fall through here and raise the exception.
			if (description.getExternalColumns().size() == 1) {
				// If it is a multi column field that contains only one column representing it, the information can be retrieved easily.
				return description.getExternalColumns().get(0);
			} else {
				throw new IllegalStateException(
						"Cannot get the external column of the field from the multi-column field " + description);
			}
		}
	}

	/**
	 * Always a one-element list, matching the single-column contract.
	 */
	@Override
	default List<IExternalColumn> getExternalColumns() {
		return List.of(getExternalColumn());
	}

	@Override
	ISingleColumnFieldDescription clone();
}
