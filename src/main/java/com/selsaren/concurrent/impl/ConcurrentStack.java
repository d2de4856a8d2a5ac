package com.selsaren.concurrent.impl;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Stack (Treiber stack) of nodes with lock-free push and serialized pop: the elements are the nodes themselves, subclasses of {@link ANode}.
 * <p>
 * A node must be pushed on one stack at a time.
 *
 * @param <N> the type of the nodes
 */
public class ConcurrentStack<N extends ConcurrentStack.ANode<N>> {

	@SuppressWarnings("rawtypes")
	private static final AtomicReferenceFieldUpdater<ConcurrentStack, ANode> HEAD =
			AtomicReferenceFieldUpdater.newUpdater(ConcurrentStack.class, ANode.class, "head");

	/** The top of the stack */
	protected volatile N head;

	/**
	 * Pushes a node on the stack.
	 *
	 * @param node the node
	 * @return the size of the stack with this node
	 */
	public int push(final N node) {
		N top;
		do {
			top = head;
			node.next = top;
			// Each node keeps the size of the stack at its push: a node pushed on a stack of 3
			// nodes holds 4.
			node.size = top == null ? 1 : top.size + 1;
		} while (!HEAD.compareAndSet(this, top, node));
		return node.size;
	}

	/**
	 * Pops the top node of the stack.
	 *
	 * @return the top node, or <code>null</code> if the stack is empty
	 */
	public synchronized N pop() {
		N top;
		do {
			top = head;
			if (top == null) {
				return null;
			}
		} while (!HEAD.compareAndSet(this, top, top.next));
		// The popped node keeps no link into the stack and can be pushed again.
		top.next = null;
		return top;
	}

	/**
	 * @return <code>true</code> if the stack is empty
	 */
	public boolean isEmpty() {
		return head == null;
	}

	/**
	 * A node of a {@link ConcurrentStack}.
	 *
	 * @param <N> the type of the nodes
	 */
	public abstract static class ANode<N extends ANode<N>> {

		/** The node below this one in the stack */
		protected N next;

		/** The size of the stack with this node on its top */
		protected int size;

	}

}
