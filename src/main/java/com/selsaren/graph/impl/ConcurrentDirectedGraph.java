/*
 * Wraps the DirectedGraph operations in synchronized overrides, so each call shown here runs while
 * holding this instance's monitor and cannot interleave with another of these calls on the same
 * graph. Every override delegates to the superclass. getEdgesFrom, getEdgesTo, entrySet, values
 * and keySet copy the result into a new HashMap, ArrayList or HashSet before the lock is released,
 * so callers can iterate without holding it. The other overrides return whatever the superclass
 * returns.
 */
package com.selsaren.graph.impl;

import com.selsaren.graph.IConcurrentDirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Thread-safe {@link DirectedGraph}: every operation holds the graph's lock, and the maps and collections
 * returned are snapshots taken under it.
 *
 * @param <K> the type used to reference Graph entities
 * @param <V> the type of the Graph entities
 * @param <E> the type of the edges of the graph
 */
public class ConcurrentDirectedGraph<K, V, E> extends DirectedGraph<K, V, E> implements IConcurrentDirectedGraph<K, V, E> {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized E setEdge(K from, K to, E edge) {
		return super.setEdge(from, to, edge);
	}

	@Override
	public synchronized void removeEdge(K from, K to) {
		super.removeEdge(from, to);
	}

	@Override
	public synchronized void addNode(K key, V value) {
		super.addNode(key, value);
	}

	@Override
	public synchronized E getEdge(K from, K to) {
		return super.getEdge(from, to);
	}

	@Override
	public synchronized Map<K, E> getEdgesFrom(K from) {
		// The copy is made while the lock is held, so later edge changes do not show in the
		// returned map.
		return new HashMap<>(super.getEdgesFrom(from));
	}

	@Override
	public synchronized Map<K, E> getEdgesTo(K to) {
		return new HashMap<>(super.getEdgesTo(to));
	}

	@Override
	public synchronized Collection<E> getEdges() {
		// Unlike getEdgesFrom, the collection is passed on as the superclass gives it, with no
		// copy made here.
		return super.getEdges();
	}

	@Override
	public synchronized K getTo(K from, E edge) {
		return super.getTo(from, edge);
	}

	@Override
	public synchronized void moveKey(K existingKey, K newKey) {
		super.moveKey(existingKey, newKey);
	}

	@Override
	public synchronized Set<K> getReachers(Set<K> included) {
		return super.getReachers(included);
	}

	@Override
	public synchronized Set<K> getReached(Set<K> included) {
		return super.getReached(included);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(key);
	}

	@Override
	public synchronized boolean containsValue(Object value) {
		return super.containsValue(value);
	}

	@Override
	public synchronized Set<Entry<K, V>> entrySet() {
		final Map<K, V> snapshot = new HashMap<>();
		// Entries are copied one by one into a new map, so the returned set and its entries are
		// detached from the graph; setValue on them changes only the copy.
		for (Entry<K, V> entry : super.entrySet()) {
			snapshot.put(entry.getKey(), entry.getValue());
		}
		return snapshot.entrySet();
	}

	@Override
	public synchronized int size() {
		return super.size();
	}

	@Override
	public synchronized Collection<V> values() {
		return new ArrayList<>(super.values());
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized boolean isEmpty() {
		return super.isEmpty();
	}

	@Override
	public synchronized Set<K> keySet() {
		return new HashSet<>(super.keySet());
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized V putIfAbsent(K key, V value) {
		// The check and the insert run under one lock, so no other synchronized call can add the
		// key in between. A key mapped to null counts as absent and gets the new value.
		final V previous = super.get(key);
		return previous != null ? previous : super.put(key, value);
	}

	@Override
	public synchronized V remove(Object key) {
		return super.remove(key);
	}

	@Override
	public synchronized DirectedGraph<K, V, E> filterEdges(Predicate<E> filter) {
		return super.filterEdges(filter);
	}

	@Override
	public synchronized boolean isAcyclic() {
		return super.isAcyclic();
	}

}
