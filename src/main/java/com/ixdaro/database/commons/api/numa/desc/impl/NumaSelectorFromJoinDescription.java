package com.ixdaro.database.commons.api.numa.desc.impl;

import com.selsaren.store.part.INumaSelectorDescription;
import lombok.Data;

/**
 * A description that tries to find the NUMA descriptor in another table.
 *
 */
@Data
public class NumaSelectorFromJoinDescription implements INumaSelectorDescription {

	/**
	 * The name of the table which field is used to determine the NUMA node.
	 */
	protected final String referenceName;

	/**
	 * Keeps the table name exactly as passed; no check is made that the name is non-null or refers
	 * to an existing table.
	 */
	public NumaSelectorFromJoinDescription(String referenceName) {
		super();
		this.referenceName = referenceName;
	}
}
