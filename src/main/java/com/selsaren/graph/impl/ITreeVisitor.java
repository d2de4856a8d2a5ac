package com.selsaren.graph.impl;

/**
 * A visitor of a tree. The visitor walk on a graph by following the tree edges.
 *
 */
public interface ITreeVisitor<K, C> {

	/**
	 * Visit a node.
	 * @param node the node.
	 * @param ctx the allocated context.
	 * @return true if walks can continue, else false.
	 */
	public boolean visit(K node, C ctx);

	/**
	 * create the context to store information.
	 * @param args if some information are needed to create context
	 * @return a new context.
	 */
	public C createContext(Object... args);

}
