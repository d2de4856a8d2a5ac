package com.selsaren.store.part;

/**
 * Describes how the NUMA node of each partition of a store is chosen.
 */
public interface INumaSelectorDescription {
}
