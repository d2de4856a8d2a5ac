package com.ixdaro.database.commons.internal.condition.tree;

import com.selsaren.condition.ICondition;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * A {@link ConditionNode} wrapping an {@link com.selsaren.condition.ICondition.Leaf Leaf} custom {@link
 * ICondition} and is handled like a leaf node. It is mainly used to wrap old conditions to the
 * {@link ConditionTree} format and thanks to composite pattern use these conditions with leaf or
 * logical conditions.
 */
public class CustomConditionNode extends ConditionNode {

	/**
	 * Kept unchanged so that mapping back to a condition returns this very object.
	 */
	private final ICondition customCondition;

	/**
	 * Constructor.
	 *
	 * @param parent The parent of this node.
	 * @param customCondition The wrapped custom condition.
	 */
	@SuppressWarnings("deprecation")
	CustomConditionNode(final LogicalNode parent, final ICondition customCondition) {
		// The key wraps the condition itself, so two custom nodes are interchangeable only if
		// their conditions are equal.
		super(parent, new CustomConditionNodeKey(customCondition));
		this.customCondition = customCondition;
	}

	@Override
	public List<ConditionNode> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public CustomConditionNode spawnCopy(final LogicalNode newParent) {
		// The copy wraps the same condition object, so it keeps an equal key.
		return new CustomConditionNode(newParent, this.customCondition);
	}

	/**
	 * Return the custom condition wrapped by this node.
	 *
	 * @return The wrapped condition.
	 */
	@SuppressWarnings("deprecation")
	public ICondition getCustomCondition() {
		return this.customCondition;
	}

	@EqualsAndHashCode
	private static final class CustomConditionNodeKey implements IConditionNodeKey {

		@SuppressWarnings("deprecation")
		private final ICondition customCondition;

		private CustomConditionNodeKey(final ICondition customCondition) {
			this.customCondition = customCondition;
		}
	}
}
