package com.selsaren.chunk;

/**
 * Interface responsible for giving settings used to define specific characteristics of an allocation.
 */
public interface IAllocationSettings {

	/**
	 * @return the directory used in a SWAP allocation.
	 */
	String getSwapDirectory();

	/**
	 * @return the minimal number of vector blocks the allocated vector should have (the number of memory allocations)
	 */
	int getVectorBlockSize();

	/**
	 * @return the {@link IVectorPrimitiveType} describing the kind of this allocated vector
	 */
	int getComponentType();

	/**
	 * @return the id of this settings' allocation.
	 */
	int getId();

	/**
	 * Returns whether some object equals this allocation settings.
	 *
	 * @param obj
	 * @return true iff both objects are allocation settings with the same type, the same vector block size, the same component type
	 * and the same swap directory
	 */
	@Override
	boolean equals(Object obj);

	/**
	 * @return a hashcode matching the {@link #equals(Object)} contract
	 */
	@Override
	int hashCode();

}
