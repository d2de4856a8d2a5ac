package com.ixdaro.database.commons.internal.condition.tree;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

/**
 * An operation node of an {@link ConditionTree} representing a boolean operation like and, or or not,
 * created by the composition of a {@link com.selsaren.condition.ICondition.Logical Logical} condition.
 */
public class LogicalNode extends ConditionNode {

	/** The children of this node. */
	private final List<ConditionNode> children = new ArrayList<>();
	/** The future children of the node if it is killed. */
	private final List<ConditionNode> substituteChildren = new ArrayList<>();
	/**
	 * True if this node has not been killed and its children can be considered has a part of the tree
	 * yet.
	 */
	private boolean alive = true;
	/** The operator of this node. */
	private final BooleanOperator operator;

	/**
	 * Constructor.
	 *
	 * @param parent The parent of this node.
	 * @param operator The {@link BooleanOperator} of this node.
	 * @param children The children of this node.
	 */
	public LogicalNode(
			final LogicalNode parent,
			final BooleanOperator operator,
			final List<ConditionNode> children) {
		// The key is built from the given children, whose keys do not depend on parent, so it
		// equals the key the copies would give.
		super(parent, new LogicalNodeKey(children, operator));
		this.operator = operator;

		// The given children are copied with this node as their parent.
		this.children.addAll(
				children.stream().map(newNodeChild -> newNodeChild.spawnCopy(this)).collect(Collectors.toList()));
	}

	/**
	 * Replace the old child passed as an argument to the new one also passed as an argument.
	 * Preserving the order of the list.
	 *
	 * @param oldChild The node to replace
	 * @param newChild The replacer.
	 */
	public void replaceChild(final ConditionNode oldChild, final ConditionNode newChild) {
		// Only the first match is replaced; the check runs only under assertions, otherwise
		// indexOf gives minus one and set throws.
		assert this.children.contains(oldChild) : "Unknown child";
		this.children.set(this.children.indexOf(oldChild), newChild);
	}

	/**
	 * Return the {@link BooleanOperator} name of this node.
	 *
	 * @return The string description of this node.
	 */
	@Override
	public String toString() {
		return this.operator.name();
	}

	/** {@inheritDoc} */
	@Override
	public LogicalNode spawnCopy(final LogicalNode newParent) {
		// Spawning recursively deep-copies the whole live subtree.
		return new LogicalNode(newParent, operator, getChildren());
	}

	/**
	 * Add a list of children that will be the future children of this node.
	 *
	 * @param substituteChildren substitutes for the children of this future dead node.
	 */
	public void addSubstituteChildren(final List<ConditionNode> substituteChildren) {
		// Adds to any substitutes already present and can be called before or after kill.
		this.substituteChildren.addAll(substituteChildren);
	}

	/**
	 * Mark this node as dead, so that its substitute children are returned instead of its children.
	 * Throws if the node has already been killed.
	 */
	public void kill() {
		if (!this.alive) {
			throw new IxdaRoRuntimeException("This node has already been killed.");
		} else {
			this.alive = false;
		}
	}

	/**
	 * Return the children of this node.
	 *
	 * @return The children of this node.
	 */
	@Override
	public List<ConditionNode> getChildren() {
		// A dead node reports its substitute children, so traversals see the replacement's
		// subtree.
		if (this.alive) {
			return this.children;
		} else {
			return this.substituteChildren;
		}
	}

	/**
	 * Return the {@link BooleanOperator} of this node.
	 *
	 * @return The {@link BooleanOperator} of this node.
	 */
	public BooleanOperator getOperator() {
		return this.operator;
	}

	@EqualsAndHashCode
	private static final class LogicalNodeKey implements IConditionNodeKey {
		/**
		 * Children are held as a set of keys, so order and duplicates are ignored: AND of a, b, a
		 * equals AND of b, a.
		 */
		private final BooleanOperator operator;
		// Order should not matter.
		private final Set<IConditionNodeKey> childKeys;

		private LogicalNodeKey(final List<ConditionNode> nodeChildren, final BooleanOperator operator) {
			this.childKeys =
					nodeChildren.stream().map(ConditionNode::getNodeKey).collect(Collectors.toSet());
			this.operator = operator;
		}
	}
}
