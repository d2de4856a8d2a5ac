package com.ixdaro.database.api.schema;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Provides the notion of {@link IDataTableField field} on a database schema, using a path from the <i>base table</i> towards a field.
 * <p>
 * Under the hood, this path is composed of its base table name, a list of join, and the field name.
 * <p>
 * This is the identifier that can be passed down to implementation and identifies a unique field on a database.
 * <b>Unstable Api</b>
 */
@Value
@AllArgsConstructor
public class ReachableField implements Serializable {
	/**
	 * Fixed version identifier for serialized forms; changing it breaks reading earlier serialized
	 * instances.
	 */
	private static final long serialVersionUID = 60000L;

	/**
	 * The name of the base table of this reachable field
	 */
	String baseStore;
	/**
	 * The join path that describe how we reach this field's table, from the base table of this field.
	 */
	JoinPath joinPath;
	/**
	 * The name of the field on the reached table.
	 */
	String fieldName;

	/**
	 * Creates a ReachableField from a base store and a field path.
	 *
	 * @param baseStore    the name of the base table.
	 * @param reachablePath the path toward the field that is reachable from the base store
	 */
	@SuppressWarnings("deprecation")
	public ReachableField(String baseStore, FieldPath reachablePath) {
		// Splits the field path into its join path and field name, so both constructors produce
		// equal values for the same path.
		this(baseStore, reachablePath.getPath(), reachablePath.getField());
	}

	/**
	 * @return a {@link FieldPath} corresponding to this same path.
	 */
	@SuppressWarnings("deprecation")
	public FieldPath toFieldPath() {
		// Drops the base table name: the result is relative, and converting back needs the base
		// table again.
		return new FieldPath(joinPath, fieldName);
	}
}
