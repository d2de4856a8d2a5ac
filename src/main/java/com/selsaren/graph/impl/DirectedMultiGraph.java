/*
 * Keeps several edge values per ordered node pair by storing a list as the single edge of the
 * underlying directed graph. The list is created on the first addEdge for a pair and placed in
 * both adjacency maps, so later additions are seen from either endpoint.
 */
package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedMultiGraph;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DirectedMultiGraph<K, V, E>
extends DirectedGraph<K, V, Collection<E>>
implements IDirectedMultiGraph<K, V, E>, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public void addEdge(K from, K to, E edge)
	{
		// setEdge runs only for a new pair, so it throws if either endpoint is not a node; later
		// calls append to the list shared by edgesFrom and edgesTo.
		Collection<E> edges = getEdge(from, to);

		if (edges == null)
		{
			edges = new LinkedList<>();
			setEdge(from, to, edges);
		}

		edges.add(edge);
	}

	@Override
	public Collection<E> getSingleEdges()
	{
		Collection<E> result = new LinkedList<>();

		// Every pair's list is flattened, so a value added twice to a pair appears twice.
		this.edgesFrom.values().stream()
			.flatMap(e -> e.values().stream())
			.flatMap(Collection::stream)
			.forEach(result::add);

		return result;
	}

	@Override
	public DirectedMultiGraph<K, V, E> clone()
	{
		DirectedMultiGraph<K, V, E> clone = new DirectedMultiGraph<>();
		
		clone.nodesByClass.putAll(this.nodesByClass);
		clone.edgesFrom.putAll(this.edgesFrom);
		clone.edgesTo.putAll(this.edgesTo);
		
		clone.nodesByClass.replaceAll((k, v) -> new HashMap<>(v));
		
		// Lists are copied for edgesFrom, and edgesTo reuses those copies, so the two sides of the
		// clone share list instances just like the original.
		clone.edgesFrom.replaceAll((k, v) -> {
			Map<K, Collection<E>> r = new HashMap<>(v);
			r.replaceAll((t, edges) -> new LinkedList<>(edges));
			
			return r;
		});
		
		clone.edgesTo.replaceAll((k, v) -> {
			Map<K, Collection<E>> r = new HashMap<>(v);
			// t is the source in edgesTo[k], so edgesFrom[t][k] is the copied list for the edge
			// t→k.
			r.replaceAll((t, edges) -> clone.edgesFrom.get(t).get(k));
			
			return r;
		});
		
		return clone;
	}
	
}
