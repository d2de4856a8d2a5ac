package com.selsaren.concurrent.cancellable.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

/**
 * Abstract {@link CountedCompleter} with explicit references to child completers.
 * <p>
 * The goal is to allow getting versatile insights into states of the computation graph. Addings and
 * removing of children must be done with the appropriate methods.
 *
 * @param <T> The type returned by the task
 */
public abstract class CancellableCountedCompleterWithChildren<T> extends CancellableCountedCompleter<T> {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(CancellableCountedCompleterWithChildren.class.getName());

	public static final String NEWLINE = System.lineSeparator();

	/**
	 * Children of current task i.e. to be cancelled with the task (cascading
	 * cancellation).
	 */
	protected transient volatile List<CancellableCountedCompleter<?>> children = null;

	/**
	 * Constructor with shared interruptor and parent.
	 */
	protected CancellableCountedCompleterWithChildren(CountedCompleter<?> completer) {
		super(completer);
	}

	/**
	 * Constructor with optional interruptor and parent.
	 */
	protected CancellableCountedCompleterWithChildren(CountedCompleter<?> completer, IInterruptor interruptor) {
		super(completer, interruptor);
	}

	/**
	 * Constructor with interruptor but without parent.
	 */
	protected CancellableCountedCompleterWithChildren(IInterruptor interruptor) {
		super(interruptor);
	}

	/** @return Child completers. Creates the list if not existing. */
	public List<CancellableCountedCompleter<?>> getOrCreateChildrenList() {
		List<CancellableCountedCompleter<?>> children;
		// Lazy creation with CAS. If another thread installs a list first, the loop rereads it, so
		// every caller gets the same list and the losing list is dropped.
		while ((children = this.children) == null) {
			if (casChildren(this, null, children = doCreateChildrenList())) {
				break;
			}
		}
		return children;
	}

	/**
	 * @return A new children list. Used to intercept creation of the list
	 * to change its type.
	 */
	protected List<CancellableCountedCompleter<?>> doCreateChildrenList(){
		// Synchronized because children may be added from several worker threads at once.
		return Collections.synchronizedList(new ArrayList<>());
	}

	/**
	 * Adds a child in the children list.
	 */
	public void addChild(CancellableCountedCompleter<?> child) {
		// A null child or the task itself is rejected before the pending count is touched, so the
		// count never grows without a listed child.
		if (child == null) {
			throw new NullPointerException("child");
		}
		if (child == this) {
			throw new IllegalStateException("Cannot add self as child: " + this);
		}
		if (this.children == null) {
			// getOrCreateChildrenList has already installed the list, so this writes back the same
			// instance.
			this.children = this.getOrCreateChildrenList();
		}
		this.children.add(child);
		// Each listed child raises the pending count by one. This task completes only after every
		// child has called tryComplete or been removed.
		this.incrementCountAfterAddingChild();
	}

	/** Utility method that manages generically adding a task to a completer parent. */
	public static void addChild(CountedCompleter<?> parent, CountedCompleter<?> child) {
		// If either side is not of the tracked kinds, only the count is raised. The child is then
		// absent from getChildren and from the printed tree.
		if (parent instanceof CancellableCountedCompleterWithChildren && child instanceof CancellableCountedCompleter) {
			((CancellableCountedCompleterWithChildren<?>) parent).addChild((CancellableCountedCompleter<?>) child);
		} else {
			parent.addToPendingCount(1);
		}
	}

	/**
	 * Increments the pending count after adding a child in the children
	 * list.
	 * <p>
	 * The goal is to notify the parent that a new task is running. See
	 * {@link CountedCompleter#tryComplete()} semantics for more details.
	 * <p>
	 * Redefine, do not call super.
	 */
	protected void incrementCountAfterAddingChild() {
		this.addToPendingCount(1);
	}

	/** Removes a child from the children list. */
	public void removeChild(CancellableCountedCompleter<?> child) throws IllegalStateException {
		// Removing a child that is not in the list throws before the count changes, so the count
		// cannot fall for an unknown child.
		if (this.children == null || !this.children.remove(child)) {
			throw new IllegalStateException("The given child had never been added: " + child);
		}
		this.decrementCountAfterRemovingChild();
	}

	/**
	 * Decrement the pending count after removing a child in the children
	 * list.
	 * <p>
	 * The goal is to notify the parent that the task is complete. See
	 * {@link CountedCompleter#tryComplete()} semantics for more details.
	 * <p>
	 * Redefine, do not call super.
	 */
	protected void decrementCountAfterRemovingChild() {
		// Fails loudly instead of leaving a zero count unchanged, which would hide an unbalanced
		// add/remove.
		CancellableCountedCompleterWithChildren.safeDecrementPendingCountUnlessZero(this);
	}

	/**
	 * Adds the current completer as child of the given parent.
	 *
	 * @param parent Parent completer.
	 */
	protected void addAsParentChild(CountedCompleter<?> parent) {
		if (parent instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren<?>) parent).addChild(this);
		} else {
			// A null parent throws NullPointerException here.
			parent.addToPendingCount(1);
		}
	}

	/** @return Children list. */
	public List<CancellableCountedCompleter<?>> getChildren() {
		// Returns the live list once it exists, not a copy. Otherwise an immutable empty list is
		// returned.
		return children != null ? children : Collections.emptyList();
	}

	// ************************************
	// Unsafe utility
	// ************************************

	private static final long CHILDREN = UnsafeUtil.getFieldOffset(
			CancellableCountedCompleterWithChildren.class,
			"children"
	);

	/**
	 * CAS for children, based on
	 * {@link UnsafeUtil#compareAndSwapObject(Object, long, Object, Object)}.
	 *
	 * @param multiCompleter Object owning the field.
	 * @param expected       Expected data.
	 * @param updated        New data.
	 * @return <code>true</code> iff expected data was read.
	 */
	protected static boolean casChildren(
			CancellableCountedCompleterWithChildren<?> multiCompleter,
			List<CancellableCountedCompleter<?>> expected,
			List<CancellableCountedCompleter<?>> updated
	) {
		// Succeeds only if the field still holds expected, so only one list is ever installed.
		return UnsafeUtil.compareAndSwapObject(
				multiCompleter,
				CHILDREN,
				expected,
				updated
		);
	}

	/** @return Flag indicating the computation is complete, that is to say it cannot be cancelled. */
	public boolean hasCompletedWork() {
		// Done also covers exceptional completion and cancellation, not just success.
		return this.isDone();
	}

	/**
	 * Describes info in the given buffer for debugging purpose.
	 */
	protected void describe(StringBuilder sb, int indent) {
		indent(sb, indent + 1)
				.append("Pending count=")
				.append(getPendingCount())
				.append(NEWLINE);
		// Read into a local so the null check and the later calls use the same reference.
		ExceptionInterruptor interruptor = this.interruptor;
		if (interruptor != null && interruptor.isInterrupted()) {
			indent(sb, indent + 1)
					.append("Exception=")
					.append(interruptor.getException().getMessage())
					.append(NEWLINE);
		}
	}

	/**
	 * Collection of the direct children completers that have not completed their work.
	 *
	 * Useful for debugging purpose.
	 *
	 * @return Collection of children completers.
	 */
	public Collection<CancellableCountedCompleterWithChildren<?>> getActiveChildren() {
		// Only direct children are listed. Completed ones and children of other types are left
		// out; the latter are logged.
		Collection<CancellableCountedCompleterWithChildren<?>> children = new ArrayList<>();
		if (this.children != null)
		{
			for (CountedCompleter<?> child : this.children) {
				if (child instanceof CancellableCountedCompleterWithChildren) {
					final CancellableCountedCompleterWithChildren<?> childCompleter = (CancellableCountedCompleterWithChildren<?>) child;
					if (!childCompleter.hasCompletedWork()) {
						children.add(childCompleter);
					}
				} else {
					LOGGER.warning(this +
							" has a non-CancellableCountedCompleterWithChildren subtask : " +
							child);
				}
			}
			return children;
		}
			return Collections.emptyList();
	}

	/**
	 * Prints the completers contained in current one and its subtasks in the
	 * form :
	 * <code>completer.toString() : completer.getChildren()</code>.
	 */
	public String printPendingCompleters() {
		PrinterVisitor consumer = new PrinterVisitor();
		this.visitCompletersRecursively(consumer);
		consumer.completeVisit();
		return consumer.getOuput();
	}

	/**
	 * Propagates the execution to a visitor.
	 */
	public void visitCompletersRecursively(CompleterVisitor visitor) {
		// Implem note : we try to limit stack size since it may be used when it is already
		// large.

		// Queue of completers to visit with the tree structured performed access
		Deque<Object> deque = new ArrayDeque<>();
		deque.add(this);

		// Already processed completers - for not visiting multiple times nodes from the DAG
		Map<CountedCompleter<?>, Integer> visited = new HashMap<>();

		// Because we use a monolithic structure (not recursive function), we need to track upward
		// progression as well
		Object depthMarker = new Object();
		int depth = 0;
		Object item;
		// Children are pushed on the front after a depth marker, so the walk is depth first. For
		// root R with children [A, B], the deque becomes [B, A, marker]: B and A are visited at
		// depth 1, and the marker restores depth 0.
		while ((item = deque.poll()) != null) {
			if (item == depthMarker) {
				depth--;
			} else {
				final CancellableCountedCompleterWithChildren<?> completer =
						(CancellableCountedCompleterWithChildren<?>) item;
				final int visitedSize = visited.size();
				// IDs follow first-visit order (0, 1, 2, ...). A node reached again keeps its old
				// ID, which differs from the current size, so it goes to visitSeenChild.
				final int completerId = visited.computeIfAbsent(completer, k -> visitedSize);
				Collection<CancellableCountedCompleterWithChildren<?>> children;
				if (completerId == visitedSize) {
					children = visitor.visitNewChild(completer, completerId, depth);
				} else {
					children = visitor.visitSeenChild(completer, completerId, depth);
				}
				if (children != null && !children.isEmpty()) {
					deque.addFirst(depthMarker);
					depth++;
					children.forEach(deque::addFirst);
				}
			}
		}
	}

	/**
	 * Indents the given string builder to facilitate reading tree structures.
	 */
	public static StringBuilder indent(StringBuilder sb, int indentation) {
		// A negative indentation adds nothing.
		sb.append("\t".repeat(Math.max(0, indentation)));
		return sb;
	}

	/**
	 * Decrements the pending count of the given completer, failing if it is already zero
	 * instead of leaving it unchanged silently.
	 *
	 * @param completer Completer to decrement.
	 * @throws IxdaRoRuntimeException If the pending count was already zero.
	 */
	public static void safeDecrementPendingCountUnlessZero(CountedCompleter<?> completer) throws IxdaRoRuntimeException {
		// decrementPendingCountUnlessZero returns the count before the call, so 0 means nothing
		// was decremented.
		if (completer.decrementPendingCountUnlessZero() == 0) {
			throw new IxdaRoRuntimeException("Could not decrement the pending count of " +
					completer +
					" since it is already zero.");
		}
	}

}
