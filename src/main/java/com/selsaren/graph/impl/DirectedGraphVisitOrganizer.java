package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.IDirectedGraphVisitor.VisitDirection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * A node is visited only once every predecessor in the chosen direction has been visited.
 */
public class DirectedGraphVisitOrganizer
{
	public <K, V, E> void accept(IDirectedGraph<K, V, E> graph,
			IDirectedGraphVisitor<K, V, E> visitor,
			VisitDirection direction) throws VisitException
	{
		accept(graph, null, visitor, direction);
	}

	/**
	 * Provides an optimized way to traverse a graph from either root nodes with all children visited or
	 * leaf nodes with all parents visited.
	 *
	 * @param rootNodes (optional) a collection of root nodes.
	 */
	public <K, V, E> void accept(IDirectedGraph<K, V, E> graph,
			Collection<K> rootNodes,
			IDirectedGraphVisitor<K, V, E> visitor,
			VisitDirection direction)
	{
		switch (direction)
		{
			case DIRECT:
				directDependencyVisit(graph, visitor, rootNodes);
				break;
			case INDIRECT:
				indirectDependencyVisit(graph, visitor, rootNodes);
				break;
			default:
				throw new IllegalArgumentException("Unrecognized visit direction " + direction);
		}
	}

	protected <E, K, V> void directDependencyVisit(IDirectedGraph<K, V, E> graph,
			IDirectedGraphVisitor<K, V, E> visitor,
			Collection<K> rootNodes)
	{
		// Without roots, the walk starts from nodes with no incoming edges.
		Collection<K> startingNodes = rootNodes == null ?
				graph.keySet().stream()
					.filter(k -> graph.getEdgesTo(k).isEmpty())
					.collect(Collectors.toList())
				: rootNodes;

		Queue<K> queue = new LinkedList<>(startingNodes);
		Set<K> visited = new HashSet<>();

		while (!queue.isEmpty())
		{
			K current = queue.poll();

			// Is any parent missing?
			Set<K> parents = graph.getEdgesTo(current).keySet();
			// A node on a cycle never passes this check. A node that fails it is dropped here and
			// re-queued when a later parent is visited.
			if (!visited.containsAll(parents))
			{
				// Visit all unvisited parent
				parents.forEach(p -> {
					// queue.contains keeps each key queued at most once; it is a linear scan.
					if (!visited.contains(p)
							&& !queue.contains(p))
						queue.add(p);
				});

				continue;
			}

			// All parents have been visited, visit it!
			visitor.visit(current, graph.get(current));
			visited.add(current);

			// Add all unvisited children to the queue
			for (K child : graph.getEdgesFrom(current).keySet())
			{
				if (!visited.contains(child)
						&& !queue.contains(child))
					queue.add(child);
			}
		}
	}

	protected <E, K, V> void indirectDependencyVisit(IDirectedGraph<K, V, E> graph,
			IDirectedGraphVisitor<K, V, E> visitor,
			Collection<K> rootNodes)
	{
		// Without roots, the walk starts from nodes with no outgoing edges, and the roles of
		// parents and children are reversed.
		Collection<K> startingNodes = rootNodes == null ?
				graph.keySet().stream()
					.filter(k -> graph.getEdgesFrom(k).isEmpty())
					.collect(Collectors.toList())
				: rootNodes;

		Queue<K> queue = new LinkedList<>(startingNodes);
		Set<K> visited = new HashSet<>();

		while (!queue.isEmpty())
		{
			K current = queue.poll();

			// Is any child missing?
			Set<K> children = graph.getEdgesFrom(current).keySet();

			if (!visited.containsAll(children))
			{
				// Visit all unvisited child
				children.forEach(c -> {
					if (!visited.contains(c)
							&& !queue.contains(c))
						queue.add(c);
				});

				continue;
			}

			// All children have been visited, visit it!
			visitor.visit(current, graph.get(current));
			visited.add(current);

			// Add all unvisited parents to the queue
			for (K parent : graph.getEdgesTo(current).keySet())
			{
				if (!visited.contains(parent)
						&& !queue.contains(parent))
					queue.add(parent);
			}
		}
	}

	public <K, V, E> void acceptDepthFirst(IDirectedGraph<K, V, E> graph,
			IDirectedGraphVisitor<K, V, E> visitor,
			VisitDirection direction,
			Comparator<K> comparator) throws VisitException
	{
		acceptDepthFirst(graph, null, visitor, direction, comparator);
	}

	/**
	 * Provides an optimized way to traverse a graph from either root nodes with all children visited or
	 * leaf nodes with all parents visited.<br>
	 * In that case childrens are visited depth-first and the choice is to either visit or queue each child.<br>
	 * Using a comparator lets one ordering children to be visited in a specific order (for instance their order through hashcode comparison).<br>
	 * The comparator is used to order children when adding non-visited candidates to the queue (this order is effective assuming the queue is a LIFO stack).
	 *
	 * @param rootNodes (optional) a collection of root nodes.
	 * @param comparator comparator used to sort children when traversing.
	 */
	public <K, V, E> void acceptDepthFirst(IDirectedGraph<K, V, E> graph,
			Collection<K> rootNodes,
			IDirectedGraphVisitor<K, V, E> visitor,
			VisitDirection direction,
			Comparator<K> comparator) throws VisitException
	{
		switch (direction)
		{
			case DIRECT:
				directDependencyVisitWithComparator(graph, visitor, rootNodes, comparator);
				break;
			case INDIRECT:
				indirectDependencyVisitWithComparator(graph, visitor, rootNodes, comparator);
				break;
			default:
				throw new IllegalArgumentException("Unrecognized visit direction " + direction);
		}
	}

	protected <V, K, E> void directDependencyVisitWithComparator(IDirectedGraph<K, V, E> graph,
			IDirectedGraphVisitor<K, V, E> visitor,
			Collection<K> rootNodes,
			Comparator<K> comparator)
	{
		Collection<K> startingNodes = rootNodes == null ?
				graph.keySet().stream()
					.filter(k -> graph.getEdgesTo(k).isEmpty())
					.collect(Collectors.toList())
				: rootNodes;

		// A list keeps keys the comparator reports as equal; it is sorted before pushing.
		// This list is reused as per-step scratch and is cleared after each pop.
		List<K> sortedNodes = new ArrayList<>(new LinkedHashSet<>(startingNodes));
		sortedNodes.sort(comparator);

		Stack<K> stack = new Stack<>();
		// Starting nodes are pushed in ascending order, so the greatest according to the
		// comparator is popped first.
		stack.addAll(sortedNodes);

		Set<K> visited = new HashSet<>();

		while (!stack.isEmpty())
		{
			K current = stack.pop();
			sortedNodes.clear();
			// Is any parent missing?
			Set<K> parents = graph.getEdgesTo(current).keySet();
			// An unvisited parent is pushed above the current node's later re-push via its last
			// parent, so parents are handled before the node.
			if (!visited.containsAll(parents))
			{
				// Put all unvisited parent
				parents.forEach(p -> {
					if (!visited.contains(p) &&
							!stack.contains(p))
						sortedNodes.add(p);
				});
			}
			else
			{
				// All parents have been visited, visit it!
				visitor.visit(current, graph.get(current));
				visited.add(current);

				// Queue all unvisited children to the stack
				for (K child : graph.getEdgesFrom(current).keySet())
				{
					if (!visited.contains(child)
							&& !stack.contains(child))
						sortedNodes.add(child);
				}
			}

			// Pushing to stack in the comparator's order, so the last one is popped first
			sortedNodes.sort(comparator);
			sortedNodes.forEach(stack::push);
		}
	}

	protected <V, K, E> void indirectDependencyVisitWithComparator(IDirectedGraph<K, V, E> graph,
			IDirectedGraphVisitor<K, V, E> visitor,
			Collection<K> rootNodes,
			Comparator<K> comparator)
	{
		Collection<K> startingNodes = rootNodes == null ?
				graph.keySet().stream()
					.filter(k -> graph.getEdgesFrom(k).isEmpty())
					.collect(Collectors.toList())
				: rootNodes;

		List<K> sortedNodes = new ArrayList<>(new LinkedHashSet<>(startingNodes));
		sortedNodes.sort(comparator);

		Stack<K> stack = new Stack<>();
		stack.addAll(sortedNodes);

		Set<K> visited = new HashSet<>();

		while (!stack.isEmpty())
		{
			K current = stack.pop();
			sortedNodes.clear();
			// Is any child missing?
			Set<K> children = graph.getEdgesFrom(current).keySet();
			if (!visited.containsAll(children))
			{
				// Visit all unvisited children
				children.forEach(c -> {
					if (!visited.contains(c)
							&& !stack.contains(c))
						sortedNodes.add(c);
				});
			}
			else
			{
				// All children have been visited, visit it!
				visitor.visit(current, graph.get(current));
				visited.add(current);

				// Add all unvisited parents to the stack
				for (K parent : graph.getEdgesTo(current).keySet())
				{
					if (!visited.contains(parent)
							&& !stack.contains(parent))
						sortedNodes.add(parent);
				}
			}

			// Pushing to stack in the comparator's order, so the last one is popped first
			sortedNodes.sort(comparator);
			sortedNodes.forEach(stack::push);
		}
	}
}
