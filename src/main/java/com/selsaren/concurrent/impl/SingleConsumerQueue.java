package com.selsaren.concurrent.impl;

import com.selsaren.concurrent.locks.impl.TryLock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * An implementation a multiple producers single consumer queue with the consumer consuming items using callback on
 * nodes from the underlying internal queue.
 *
 * @param <T>
 */
public class SingleConsumerQueue<T> extends TryLock {

	private static final long serialVersionUID = 1L;

	/**
	 * Interface for node internal data structure.
	 */
	public static interface INode<T> {

		public T getItem();

		public INode<T> getNext();

	}

	/**
	 * The internal node to store valuable data and maintains the queue structure.
	 *
	 */
	static class Node<T> extends AtomicReference<Node<T>> implements INode<T> {

		private static final long serialVersionUID = 1L;

		T item;

		/**
		 * Instanciates a new node with an item.
		 *
		 * @param item
		 */
		public Node(T item) {
			this.item = item;
		}

		@Override
		public T getItem() {
			return this.item;
		}

		@Override
		public Node<T> getNext() {
			return get();
		}

		/**
		 * Sets the next node.
		 *
		 * @param n
		 *            - The 'next' node to be pointed by this node.
		 */
		public void setNext(Node<T> n) {
			set(n);
		}

		/**
		 * See {@link AtomicReference#compareAndSet(Object, Object)}
		 *
		 * @param expect	- The node expected to be the next node
		 * @param update	- The node to be pointed by this node
		 * @return	{@code true} in case of the successful update of the next node, {@code false} otherwise.
		 */
		public boolean compareAndSetNext(Node<T> expect, Node<T> update) {
			return compareAndSet(expect, update);
		}

	}

	/**
	 * Defines the consumer callback to consume internal nodes object of the underlying queue.
	 *
	 * @param <T>
	 */
	public static interface INodeConsumerProcedure<T> {

		/**
		 * Called for each node found starting from the head of queue to its tail, this will allow the callee to make a
		 * decision depending on the node to stop the consumption and thereby leaving the internal queue intact.
		 *
		 * @param item
		 * @return True if the item was consumed and can be garbage collected, false otherwise and it only indicates to
		 *         the caller to stop the consumption process
		 */
		boolean consume(INode<T> item);

		/**
		 * Invoked when the consumption ends, either because no node is left or because
		 * {@link INodeConsumerProcedure#consume(INode)} returned false.
		 * <p>
		 * Not invoked if {@link INodeConsumerProcedure#consume(INode)} throws.
		 * <p>
		 * This can be used to unlock any resources.
		 */
		void complete();
	}

	public static interface IConsumerProcedure<T> extends INodeConsumerProcedure<T> {

		@Override
		default boolean consume(INode<T> item) {
			return consume(item.getItem());
		}

		boolean consume(T item);

	}

	/**
	 * Head of the internal queue
	 */
	protected volatile Node<T> head;
	/**
	 * Tail of the internal queue
	 */
	protected volatile Node<T> tail;

	{
		// The queue always starts with a sentinel node holding null, so head and tail are never
		// null and the first real item is head's next.
		this.head = this.tail = new Node<>(null);
	}

	/**
	 * Offers an item to the queue.
	 *
	 * @param item
	 */
	public void offer(T item) {
		final Node<T> n = new Node<>(item);

		Node<T> t = this.tail;
		while (true) {
			Node<T> tn;
			// A node whose next is null is the last one, so only a CAS from null can append and
			// concurrent producers cannot overwrite each other.
			if ((tn = t.getNext()) == null) {
				if (t.compareAndSetNext(null, n)) {
					// The tail write is only a hint; it may lag behind the real last node, which
					// the loop then reaches by following next links.
					this.tail = n;
					return;
				}
			} else if (tn == t) {
				t = this.head;
			} else {
				t = tn;
			}
		}
	}

	/**
	 * Returns true if the current queue is empty.
	 *
	 * @return true if the current queue is empty, false otherwise.
	 */
	public boolean isEmpty() {
		return this.head.getNext() == null;
	}

	/**
	 * Tries to consumes items from the queue in a single threaded way if the consumer is not already acquired.
	 *
	 * @param procedure
	 *            - The callback to consume the nodes.
	 * @return the number of consumed items, -1 if the consumption failed because it was already being consumed by
	 *         another thread.
	 */
	public int tryConsume(INodeConsumerProcedure<T> procedure) {

		// An empty queue returns 0 without touching the lock.
		if (this.head.getNext() == null) {
			// Prevents CASing if nothing in the queue
			return 0;
		}

		int consumed = 0;

		// Consume
		while (tryLock()) {
			/*
			 * Only one consumer
			 */

			Node<T> p, n;

			if ((n = (p = this.head).getNext()) == null) {
				/*
				 * return early if nothing to consume
				 */
				unlock();
				return consumed;
			}

			Node<T> pp = null;
			try {
				/*
				 * Marks how far we were able to consume, i.e p
				 */
				do {
					// On false the node n stays linked after head, so it is kept for the next
					// consumer.
					if (!procedure.consume(n)) {
						procedure.complete();
						// The finally block still moves head to the last consumed node before this
						// return takes effect.
						return consumed;
					}
					consumed++;
					pp = p;
					p = n;
				} while ((n = p.getNext()) != null);

				procedure.complete();
			} finally {
				/*
				 * Sets back the current head to the node last processed.
				 *
				 * This is to provide a kill switch for the queue where nothing in the queue can be lost even in case of
				 * exception at this time of the consumption with the element unconsumed that would be put back inside
				 * the queue.
				 */
				setHead(this, p);
				if (pp != null) {
					// The node before the new head is self-linked so producers holding it as a
					// stale tail jump to head rather than walking a dead chain.
					pp.lazySet(pp);
				}
				unlock();
			}
		}

		// A pass that found the queue empty after others consumed returns the total; zero here
		// means the lock was never won.
		return consumed > 0 ? consumed : -1;
	}

	/**
	 * Tries to clear the queue on a single threaded way if it's not already being consumed.
	 *
	 * @return true if the queue has been cleared, false otherwise.
	 */
	public boolean tryClear() {
		if (this.head.getNext() == null) {
			// Prevents CASing if nothing in the queue
			return true;
		}

		boolean done = false;
		if (tryLock()) {

			try {
				// Checked again under the lock because the consumer may have emptied the queue
				// since the first check.
				if (this.head.getNext() == null) {
					return true;
				}
				final Node<T> t;

				Node<T> tp = null;
				Node<T> tn;
				{
					Node<T> nn = this.tail;
					// Walks to the real last node from the possibly stale tail, restarting from
					// head when a self-linked node is met.
					while ((tn = nn.getNext()) != null) {
						if (tn == nn) {
							tp = null;
							nn = this.head;
						} else {
							tp = nn;
							nn = tn;
						}
					}
					t = nn;
				}

				// Making the last node the sentinel drops every node before it in one write; items
				// offered after the walk stay queued.
				setHead(this, t);

				if (tp != null) {
					tp.lazySet(tp);
				}

				done = true;
			} finally {
				unlock();
			}
		}

		return done;
	}

	/**
	 * Clears the item before publishing the node as head, so the sentinel never holds a value.
	 */
	protected static <T> void setHead(SingleConsumerQueue<T> queue, Node<T> n) {
		n.item = null;
		queue.head = n;
	}

	/**
	 * Performs an action for each element of this queue.
	 *
	 * @param consumer
	 */
	public void forEach(Consumer<T> consumer) {
		// Reads without the lock, so the result may miss or include items consumed or offered
		// concurrently.
		Node<T> n, p = this.head;
		while ((n = p.getNext()) != null) {
			consumer.accept(n.item);
			p = n;
		}
	}

	@Override
	public String toString() {
		final List<T> elements = new ArrayList<>();
		forEach(elements::add);
		return elements.toString();
	}

}
