/*
 * Stores a directed graph whose nodes are key/value pairs grouped by the key's runtime class, with
 * edges held in two mirrored adjacency maps: one indexed from source to target, one from target to
 * source. Edge methods require both endpoints to exist, and mutations update both edge maps so
 * outgoing and incoming lookups agree. The Map methods read across all class buckets, while the
 * reachability and cycle searches walk the adjacency maps recursively. filterEdges and clone build
 * graphs with fresh maps but share node values and edge objects.
 */
package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraph;

import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Implementation of the IDirectedGraph interface.
 *
 * @param <K> the type used to reference Graph entities
 * @param <V> the type of the Graph entities
 * @param <E> the type of the edges of the graph
 */
@EqualsAndHashCode
public class DirectedGraph<K, V, E> implements IDirectedGraph<K, V, E>, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Nodes are keyed first by key.getClass(), then by key, so a key is only found in the bucket
	 * of its exact runtime class; Integer 1 and Long 1L land in separate buckets.
	 */
	protected final Map<Class<?>, Map<K, V>> nodesByClass;
	/**
	 * Outgoing edges as from -> (to -> edge); edgesTo mirrors this as to -> (from -> edge) with
	 * the same edge objects.
	 */
	protected final Map<K, Map<K, E>> edgesFrom;
	protected final Map<K, Map<K, E>> edgesTo;

	/**
	 * Creates an empty DirectedGraph
	 */
	public DirectedGraph() {
		this.nodesByClass = new HashMap<>();
		this.edgesFrom = new HashMap<>();
		this.edgesTo  = new HashMap<>();
	}

	@Override
	public E setEdge(K from, K to, E edge) {
		if (!containsKey(from))
			throw new IllegalArgumentException("'from' node " + from + " does not exist in the graph");

		if (!containsKey(to))
			throw new IllegalArgumentException("'to' node " + to + " does not exist in the graph");

		// Both maps are written so the pair is visible from either end; put returns the previous
		// edge for the pair, or null.
		E previous = this.edgesFrom.computeIfAbsent(from, k -> new HashMap<>()).put(to, edge);
		E otherPrevious = this.edgesTo.computeIfAbsent(to, k -> new HashMap<>()).put(from, edge);

		// Checked only when assertions are enabled; a mismatch means the two adjacency maps no
		// longer agree.
		assert (previous == otherPrevious) : from;

		return previous;
	}

	@Override
	public void removeEdge(K from, K to) {
		// The helper drops an inner map once its last edge is removed.
		remove(this.edgesFrom, from, to);
		remove(this.edgesTo, to, from);
	}

	@Override
	public void addNode(K key, V value) {
		put(key, value);
	}

	@Override
	public boolean hasEdge(K from, K to) {
		return getEdge(from, to) != null;
	}

	@Override
	public E getEdge(K from, K to) {
		Map<K, E> fromEdges = this.edgesFrom.get(from);
		if (fromEdges == null)
			return null;

		return fromEdges.get(to);
	}

	@Override
	public Map<K, E> getEdgesFrom(K from) {
		// Returns the live inner map when the node has outgoing edges, otherwise an immutable
		// empty map, so writing to the result either changes the graph or throws.
		return this.edgesFrom.getOrDefault(from, Collections.emptyMap());
	}

	@Override
	public Map<K, E> getEdgesTo(K to) {
		return this.edgesTo.getOrDefault(to, Collections.emptyMap());
	}

	@Override
	public Collection<E> getEdges() {
		// Only edgesFrom is read, because edgesTo holds the same edges again; each (from, to) pair
		// contributes once to a new list.
		return this.edgesFrom.values().stream()
				.flatMap(e -> e.values().stream())
				.collect(Collectors.toList());
	}

	@Override
	public K getTo(K from, E edge) {
		Map<K, E> fromEdges = this.edgesFrom.get(from);
		if (fromEdges == null)
			return null;

		// Linear scan comparing edges with equals; if the same edge value leads to several
		// targets, any one of them may be returned.
		return fromEdges.entrySet().stream()
				.filter(e -> edge.equals(e.getValue()))
				.map(Entry::getKey)
				.findAny()
				.orElse(null);
	}

	@Override
	public void moveKey(K existingKey, K newKey)
	{
		if (!containsKey(existingKey))
			throw new IllegalArgumentException("Cannot move an inexisting key "
					+ "(attempted to move " + existingKey + " to " + newKey + ").");

		if (containsKey(newKey))
			throw new IllegalArgumentException("Cannot move to an already existing key "
					+ "(attempted to move " + existingKey + " to " + newKey + ").");

		// The node is copied first and the old key is removed last, which drops its outer entries
		// in both edge maps after they have been re-keyed.
		put(newKey, get(existingKey));

		Map<K, E> outEdges = this.edgesFrom.get(existingKey);
		// The outgoing map is re-keyed under newKey, then the loop renames existingKey wherever it
		// appears as a target, including a self-loop inside that same map.
		if (outEdges != null)
			this.edgesFrom.put(newKey, outEdges);
		this.edgesFrom.values().forEach(edgeFrom -> {
			E edge = edgeFrom.remove(existingKey);
			if (edge != null)
				edgeFrom.put(newKey, edge);
		});

		Map<K, E> inEdges = this.edgesTo.get(existingKey);
		if (inEdges != null)
			this.edgesTo.put(newKey, inEdges);
		this.edgesTo.values().forEach(edgeTo -> {
			E edge = edgeTo.remove(existingKey);
			if (edge != null)
				edgeTo.put(newKey, edge);
		});

		remove(existingKey);
	}

	@Override
	public Set<K> getReachers(Set<K> included)
	{
		// Starting nodes are part of the result; addReachers adds every node with a path into one
		// of them by following edgesTo depth-first.
		Set<K> result = new HashSet<>(included);
		for (K key : included)
			addReachers(key, result);

		return result;
	}

	protected void addReachers(K to, Set<K> alreadyReached)
	{
		for (K from : getEdgesTo(to).keySet())
		{
			if (!alreadyReached.contains(from))
			{
				alreadyReached.add(from);
				addReachers(from, alreadyReached);
			}
		}
	}

	@Override
	public Set<K> getReached(Set<K> included)
	{
		// Unlike getReachers, start nodes are not seeded: with A→B→A and included={A} the result
		// is {A, B}, but with only A→B it is {B}.
		Set<K> result = new HashSet<>();
		for (K key : included)
			addReacheds(key, result);

		return result;
	}

	protected void addReacheds(K from, Set<K> alreadyReached)
	{
		for (K to : getEdgesFrom(from).keySet())
		{
			if (!alreadyReached.contains(to))
			{
				alreadyReached.add(to);
				addReacheds(to, alreadyReached);
			}
		}
	}

	/* Delegate implementation */

	@Override
	public void clear()
	{
		this.nodesByClass.clear();
		this.edgesFrom.clear();
		this.edgesTo.clear();
	}

	@Override
	public boolean containsKey(Object key)
	{
		// key.getClass() makes a null key throw NullPointerException rather than return false.
		return this.nodesByClass.getOrDefault(key.getClass(), Collections.emptyMap())
				.containsKey(key);
	}

	private Map<K, V> getAllNodes()
	{
		// With one class bucket the live map is returned without copying; otherwise all buckets
		// are merged into a new map.
		if (this.nodesByClass.size() == 1)
			return this.nodesByClass.values().iterator().next();

		return this.nodesByClass.values().stream()
				.flatMap(map -> map.entrySet().stream())
				.collect(Collectors.toMap(Entry::getKey, Entry::getValue));
	}

	@Override
	public boolean containsValue(Object value)
	{
		return this.nodesByClass.values().stream()
				.map(Map::values)
				.anyMatch(values -> values.contains(value));
	}

	@Override
	public Set<Entry<K, V>> entrySet()
	{
		// entrySet, keySet and values build fresh collections on each call, so changes to them do
		// not reach the graph.
		return this.nodesByClass.values().stream()
				.flatMap(map -> map.entrySet().stream())
				.collect(Collectors.toSet());
	}

	@Override
	public int size()
	{
		return this.nodesByClass.values().stream().mapToInt(Map::size).sum();
	}

	@Override
	public Collection<V> values()
	{
		return this.nodesByClass.values().stream()
				.flatMap(map -> map.values().stream())
				.collect(Collectors.toList());
	}

	@Override
	public V get(Object key)
	{
		return this.nodesByClass.getOrDefault(key.getClass(), Collections.emptyMap())
				.get(key);
	}

	@Override
	public boolean isEmpty()
	{
		return this.nodesByClass.values().stream().allMatch(Map::isEmpty);
	}

	@Override
	public Set<K> keySet()
	{
		return this.nodesByClass.values().stream()
				.flatMap(map -> map.keySet().stream())
				.collect(Collectors.toSet());
	}

	@SuppressWarnings("unchecked") // Logic guarantees cast safety
	public <KeyT extends K> Set<KeyT> keySet(Class<? extends KeyT> keyClass)
	{
		// Exact-class lookup: keys of a subclass of keyClass sit in their own bucket and are not
		// included; the result is the bucket's live key set.
		return (Set<KeyT>)this.nodesByClass.getOrDefault(keyClass, Collections.emptyMap()).keySet();
	}

	@Override
	public V put(K key, V value)
	{
		// The class bucket is created on first use; returns the key's previous value, or null.
		return this.nodesByClass.computeIfAbsent(key.getClass(), k -> new HashMap<>()).put(key, value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m)
	{
		throw new UnsupportedOperationException();
	}

	private void remove(Map<K, Map<K, E>> map, K key, K innerKey)
	{
		// Returning null from computeIfPresent removes the outer entry, so no empty inner map is
		// left behind.
		map.computeIfPresent(key, (k, edges) -> {
			edges.remove(innerKey);

			return edges.isEmpty() ? null : edges;
		});
	}

	@Override
	public V remove(Object key)
	{
		// Clearing edges
		this.edgesFrom.remove(key);
		// Edges are cleared even when the key is not a node; the key is dropped as a target from
		// every other node's maps.
		this.edgesFrom.values().forEach(m -> m.remove(key));
		this.edgesTo.remove(key);
		this.edgesTo.values().forEach(m -> m.remove(key));

		// Removing node
		Map<K, V> map = this.nodesByClass.get(key.getClass());
		if (map == null)
			return null;

		V result = map.remove(key);

		// The class bucket is discarded once its last node is removed.
		if (map.isEmpty())
			this.nodesByClass.remove(key.getClass());

		return result;
	}

	/**
	 * Returns a copy of the graph (same nodes by keys) but with only the edges matching the given filter
	 */
	@Override
	public DirectedGraph<K, V, E> filterEdges(Predicate<E> filter)
	{
		DirectedGraph<K, V, E> r = new DirectedGraph<>();

		// Nodes must be present before setEdge, which rejects unknown endpoints. The per-class
		// maps are copied, so node changes in one graph do not affect the other.
		r.nodesByClass.putAll(this.nodesByClass);
		r.nodesByClass.replaceAll((k, v) -> new HashMap<>(v));

		// Only edgesFrom is walked because setEdge fills both maps of the copy; edge objects are
		// shared with this graph.
		for (Entry<K, Map<K, E>> edges: this.edgesFrom.entrySet())
		{
			K from = edges.getKey();
			for (Entry<K, E> outEdges: edges.getValue().entrySet())
			{
				K to = outEdges.getKey();
				E edge = outEdges.getValue();

				if (filter.test(edge))
					r.setEdge(from, to, edge);
			}
		}

		return r;
	}

	@Override
	public boolean isAcyclic()
	{
		return getCycles().isEmpty();
	}

	public Set<List<K>> getCycles()
	{
		Set<List<K>> cycles = new HashSet<>();

		// Each node is tried as a start unless it already lies on a found cycle; a cycle reached
		// from another start can still be recorded again as a rotation, since lists compare by
		// order.
		nextNode:
		for (K node : getAllNodes().keySet())
		{
			// Optimization - if the node is already part of a found cycle, do not test it
			for (List<K> comp : cycles)
				if (comp.contains(node))
					continue nextNode;

			List<K> path = new ArrayList<>();
			path.add(node);

			cycles.addAll(findCycles(node, path));
		}

		return cycles;
	}

	protected Set<List<K>> findCycles(K node, List<K> path)
	{
		Set<List<K>> cycles = new HashSet<>();

		Map<K, E> edge = this.edgesFrom.get(node);
		if (edge == null)
			return cycles;

		Collection<K> linkedNodes = edge.keySet();
		for (K link : linkedNodes)
		{
			// A successor already on the path closes a cycle: path [A,B,C] with edge C→A yields
			// [A,B,C]. The sublist is a view that stays valid because path is never modified
			// afterwards.
			int idx = path.indexOf(link);
			if (idx != -1)
			{
				cycles.add(path.subList(idx, path.size()));
				continue;
			}

			List<K> newPath = new ArrayList<>(path);
			newPath.add(link);
			// Each deeper call gets its own copy of the path; every simple path from the start is
			// enumerated, so work grows with the number of such paths.
			cycles.addAll(findCycles(link, newPath));
		}

		return cycles;
	}

	@Override
	public DirectedGraph<K, V, E> clone()
	{
		DirectedGraph<K, V, E> clone = new DirectedGraph<>();

		// Outer and inner maps are copied so structural changes stay separate; node values and
		// edge objects are shared.
		clone.nodesByClass.putAll(this.nodesByClass);
		clone.edgesFrom.putAll(this.edgesFrom);
		clone.edgesTo.putAll(this.edgesTo);

		clone.nodesByClass.replaceAll((k, v) -> new HashMap<>(v));
		clone.edgesFrom.replaceAll((k, v) -> new HashMap<>(v));
		clone.edgesTo.replaceAll((k, v) -> new HashMap<>(v));

		return clone;
	}
}
