package com.ixdaro.database.commons.internal.schema;

import com.selsaren.store.part.INumaSelectorDescription;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.Optional;

/**
 * Component in charge of editing the partitions of the column store in order to change
 * the {@link com.selsaren.store.part.INumaSelector}s. It can also retrieve the {@link
 * com.selsaren.store.part.IPartitioningDescription partitioning description} of a given store.
 *
 */
public interface IPartitioningUpdater {

	/**
	 * Returns <code>true</code> if there is a NUMA selector that can be updated.<br/>
	 * Returns <code>false</code>, otherwise.
	 * 
	 * @return whether there is a NUMA selector.
	 */
	public boolean hasNumaSelector();

	/**
	 * Updates the {@link INumaSelectorDescription} used in a given store for partitioning.
	 * 
	 * @param storeName
	 *            The store to update.
	 * @param numaSelectorDescription
	 *            The description for the new partitioning.
	 */
	public void updateNumaSelector(String storeName,
			INumaSelectorDescription numaSelectorDescription);

	/**
	 * Get the partitioning description used on the given store.
	 * 
	 * @param storeName
	 *            The store name.
	 * @return A container holding either the {@link IPartitioningDescription} of the given store
	 *         or an {@link java.util.Optional#empty() empty} {@link Optional} if there is none.
	 */
	public Optional<IPartitioningDescription> getPartitioningDescription(String storeName);
}
