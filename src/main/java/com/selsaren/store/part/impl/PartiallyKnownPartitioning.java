package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;

/**
 * Base of the partitionings whose partitions are only partly known in advance.
 */
public abstract class PartiallyKnownPartitioning implements IPartitioning {

	/**
	 * Declares no members, so subclasses implement all of IPartitioning.
	 */
	private static final long serialVersionUID = 1L;

}
