package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;

/**
 * Base class for {@link IDatabaseSchema} implementations which already caches the
 * {@linkplain #getReferencedTableAlias(ReferencedTable) referenced table aliases}.
 *
 */
public abstract class ACachedAliasSchema implements IDatabaseSchema {

	/**
	 * Caches the bidirectional function between {@link ReferencedTable referenced tables} and
	 * {@link SanitizedTableIdentifier alias names}.
	 */
	protected final ReferencedTableAliasDictionary dictionary =
			new ReferencedTableAliasDictionary();

	/**
	 * The alias is read from the shared dictionary, so the same referenced table always maps to
	 * the same alias for the lifetime of this schema instance.
	 */
	public SanitizedTableIdentifier getReferencedTableAlias(final ReferencedTable table) {
		return dictionary.getName(table);
	}

	@Override
	public String toString() {
		// Delegates to the common schema printer so every schema implementation renders the same
		// way.
		return SchemaHelper.toString(this);
	}
}
