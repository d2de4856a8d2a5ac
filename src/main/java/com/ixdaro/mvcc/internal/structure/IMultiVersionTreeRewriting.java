package com.ixdaro.mvcc.internal.structure;

import java.util.function.BiConsumer;

/**
 * A multi-version structure that can spawn a new tree of versions from its current state.
 *
 * @param <T> the type of the structure
 */
public interface IMultiVersionTreeRewriting<T> {

	/**
	 * Spawns a new multi-version structure on the bases of this one.
	 *
	 * @param baseConsumer receives each base of this structure with its counterpart in the new one
	 * @return the new structure
	 */
	T spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer);
}
