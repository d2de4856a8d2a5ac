/*
 * Checks directed graphs that hold a value per node key and per edge: visit orders in both
 * directions, reach sets, cycle detection, a filtered copy whose nodes are its own, a multigraph
 * clone, and a tree with depth-first and breadth-first walks that a visitor can stop. The visitor
 * helper records each node it sees and returns false at a chosen node.
 */
package com.selsaren.graph.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.graph.IDirectedGraphVisitor.VisitDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Directed graphs, their visits, and trees with their walkers. */
public class GraphsTest {

	@Test
	public void testVisitOrganizerVisitsParentsFirst() {
		final DirectedGraph<String, Integer, String> graph = new DirectedGraph<>();
		for (final String node : List.of("a", "b", "c", "d")) {
			// Each node's value is its distance from 'a', from 0 to 3.
			graph.addNode(node, node.charAt(0) - 'a');
		}
		graph.setEdge("a", "c", "ac");
		graph.setEdge("b", "c", "bc");
		graph.setEdge("c", "d", "cd");

		final List<String> visited = new ArrayList<>();
		// Even with a reverse-order comparator the visit is a, b, c, d: c comes after both of its
		// parents, and d comes after c.
		new DirectedGraphVisitOrganizer().acceptDepthFirst(graph, (k, v) -> visited.add(k), VisitDirection.DIRECT,
				Comparator.reverseOrder());
		assertEquals(List.of("a", "b", "c", "d"), visited);

		visited.clear();
		// The indirect visit follows edges backwards, starting with d and then c, and still visits
		// all four nodes.
		new DirectedGraphVisitOrganizer().accept(graph, (k, v) -> visited.add(k), VisitDirection.INDIRECT);
		assertEquals(List.of("d", "c"), visited.subList(0, 2));
		assertEquals(Set.of("a", "b", "c", "d"), Set.copyOf(visited));
		// The reachers of c include c itself, while the nodes reached from a are c and d without
		// a.
		assertEquals(Set.of("a", "b", "c"), graph.getReachers(Set.of("c")));
		assertEquals(Set.of("c", "d"), graph.getReached(Set.of("a")));
		assertTrue(graph.isAcyclic());

		// The edge d to a closes the cycle a, c, d, a.
		graph.setEdge("d", "a", "da");
		assertFalse(graph.isAcyclic());
		// An edge to z, which is not a node of the graph, is refused.
		assertThrows(IllegalArgumentException.class, () -> graph.setEdge("a", "z", "az"));
	}

	@Test
	public void testFilteredGraphHasItsOwnNodes() {
		final DirectedGraph<String, Integer, String> graph = new DirectedGraph<>();
		graph.addNode("a", 1);
		graph.addNode("b", 2);
		graph.setEdge("a", "b", "ab");

		// The predicate drops every edge. Nodes then added to or removed from the filtered graph
		// leave the source graph's nodes unchanged.
		final DirectedGraph<String, Integer, String> filtered = graph.filterEdges(edge -> false);
		filtered.addNode("c", 3);
		filtered.remove("a");
		assertEquals(Set.of("a", "b"), graph.keySet());
		assertEquals(Set.of("b", "c"), filtered.keySet());
	}

	@Test
	public void testMultiGraphCloneKeepsBothSidesOfItsEdges() {
		final DirectedMultiGraph<String, Integer, String> graph = new DirectedMultiGraph<>();
		graph.addNode("a", 1);
		graph.addNode("b", 2);
		graph.addEdge("a", "b", "ab1");

		// The edge added to the clone shows among the clone's edges from a into b but not among
		// the original's, so the two graphs do not share edge lists.
		final DirectedMultiGraph<String, Integer, String> clone = graph.clone();
		clone.addEdge("a", "b", "ab2");
		assertEquals(List.of("ab1", "ab2"), List.copyOf(clone.getEdgesTo("b").get("a")));
		assertEquals(List.of("ab1"), List.copyOf(graph.getEdgesTo("b").get("a")));
	}

	@Test
	public void testDepthFirstVisitKeepsNodesTheComparatorTies() {
		final DirectedGraph<String, Integer, String> graph = new DirectedGraph<>();
		for (final String node : List.of("a", "b", "c", "x")) {
			graph.addNode(node, 0);
		}
		graph.setEdge("a", "b", "ab");
		graph.setEdge("a", "c", "ac");

		final List<String> visited = new ArrayList<>();
		// A comparator that ties every pair must still let all four nodes be visited, including x,
		// which has no edges.
		new DirectedGraphVisitOrganizer().acceptDepthFirst(graph, (k, v) -> visited.add(k), VisitDirection.DIRECT,
				(k1, k2) -> 0);
		assertEquals(Set.of("a", "b", "c", "x"), Set.copyOf(visited));
	}

	@Test
	public void testTreeWalks() {
		final Tree<String, String, Integer> tree = new Tree<>("root", "R");
		tree.addChild("root", "a", "A", 1);
		tree.addChild("root", "b", "B", 2);
		tree.addChild("a", "a1", "A1", 3);
		tree.addChild("a", "a2", "A2", 4);

		final List<String> dfs = new ArrayList<>();
		// Depth-first visits a's whole subtree before b, with children in the order they were
		// added.
		TreeUtils.walkDfs(tree, visitor(dfs, null));
		assertEquals(List.of("root", "a", "a1", "a2", "b"), dfs);

		final List<String> bfs = new ArrayList<>();
		TreeUtils.walkBfs(tree, visitor(bfs, null));
		assertEquals(List.of("root", "a", "b", "a1", "a2"), bfs);

		// A visitor returning false stops the walk
		final List<String> stopped = new ArrayList<>();
		// The visitor returns false at a, so neither a's children nor b are visited.
		TreeUtils.walkDfs(tree, visitor(stopped, "a"));
		assertEquals(List.of("root", "a"), stopped);

		assertEquals(List.of("a1", "a2", "b"), TreeUtils.getLeaves(tree).stream().sorted().toList());

		// A node has a single parent
		assertThrows(UnsupportedOperationException.class, () -> tree.setEdge("b", "a1", 5));
		// A node put without a parent is refused.
		assertThrows(UnsupportedOperationException.class, () -> tree.put("orphan", "O"));

		// Removing a node removes its subtree
		tree.remove("a");
		assertEquals(Set.of("root", "b"), tree.keySet());
		// a1 went with its parent a, so it has no parent left.
		assertNull(tree.getParent("a1"));
	}

	private static ITreeVisitor<String, Void> visitor(final List<String> visited, final String last) {
		return new ITreeVisitor<>() {

			@Override
			public boolean visit(String node, Void ctx) {
				visited.add(node);
				// Returns false only at the node last; a null last never matches, so the walk runs
				// to the end.
				return !node.equals(last);
			}

			@Override
			public Void createContext(Object... args) {
				return null;
			}
		};
	}
}
