package com.ixdaro.database.commons.api.numa.desc.impl;

import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;
import lombok.Data;

/**
 * A description that uses a user-defined partitioning to determine the NUMA node to use.
 *
 */
@Data
public class CustomNumaSelectorDescription implements INumaSelectorDescription {

	/**
	 * The partitioning to use.
	 */
	protected final IPartitioningDescription partitioning;

	/**
	 * Stores the partitioning as given, with no null check; equality and hash code come from this
	 * single field through the generated accessors.
	 */
	public CustomNumaSelectorDescription(IPartitioningDescription partitioning) {
		super();
		this.partitioning = partitioning;
	}
}
