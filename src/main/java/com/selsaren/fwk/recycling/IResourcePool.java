package com.selsaren.fwk.recycling;

/**
 * Interface for a resource pool.
 *
 * @param <R> the type of the pooled resource
 */
public interface IResourcePool<R> {
	/**
	 * Acquires a resource from the pool. This method will create a new resource if the pool is empty, and returns it. If
	 * the pool is not empty, retrieve a resource previously stored in the pool.
	 * <p>
	 * <b>Note:</b> it is important to distinguish the active usage of a resource from the pooling of the resource.
	 * Records should be acquired from a pool when they are used, and released to the pool <i>after the last use</i>.
	 * </p>
	 *
	 * @return the instance from the pool
	 */
	R acquire();

	/**
	 * Releases a resource to the pool to be reused later.
	 * <p>
	 * <b>Note:</b> it is important to distinguish the active usage of a resource from the pooling of the resource.
	 * Records should be acquired from a pool when they are used, and released to the pool <i>after the last use</i>.
	 * </p>
	 *
	 * @param resource the resource to release
	 */
	void release(R resource);
}
