package com.ixdaro.store.part;

import com.selsaren.chunk.IArrayReader;

/**
 * Gives the partition of a record.
 */
@FunctionalInterface
public interface IPartitionMapper {

	/**
	 * @param record the record
	 * @return the id of the partition of the record
	 */
	int getPartitionId(IArrayReader record);
}
