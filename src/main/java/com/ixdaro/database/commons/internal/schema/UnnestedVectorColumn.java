package com.ixdaro.database.commons.internal.schema;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * A vector column to unnest, with the name given to its unnested values.
 */
@Data
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class UnnestedVectorColumn {
	private final String unnestedColumnName;
	private final String targetName;

	/**
	 * The unnested values keep the name of the vector column itself.
	 */
	public static UnnestedVectorColumn unaliased(String columnName) {
		return of(columnName, columnName);
	}

	public static UnnestedVectorColumn of(String unnestedColumnName, String targetName) {
		return new UnnestedVectorColumn(unnestedColumnName, targetName);
	}
}
