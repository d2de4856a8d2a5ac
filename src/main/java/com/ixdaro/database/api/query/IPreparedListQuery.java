/*
 * Adds getters for the partitioning and NUMA node selector to a prepared query's parameter names
 * and result format.
 */
package com.ixdaro.database.api.query;

import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

/**
 * Prepared list query object.
 */
public interface IPreparedListQuery extends IPreparedQuery {

	IPartitioning getPartitioning();

	INumaNodeSelector getNumaNodeSelector();
}
