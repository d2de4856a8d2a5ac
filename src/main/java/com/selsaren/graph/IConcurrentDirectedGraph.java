package com.selsaren.graph;

/**
 * A thread-safe {@link IDirectedGraph}: each operation is atomic, and the collections it returns are snapshots.
 *
 * @param <K> the type used to reference Graph entities
 * @param <V> the type of the Graph entities
 * @param <E> the type of the edges of the graph
 */
public interface IConcurrentDirectedGraph<K, V, E> extends IDirectedGraph<K, V, E> {

}
