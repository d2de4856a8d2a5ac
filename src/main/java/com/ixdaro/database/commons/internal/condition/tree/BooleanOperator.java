package com.ixdaro.database.commons.internal.condition.tree;

import com.ixdaro.database.commons.internal.condition.ImplementationCode;

/**
 * The three boolean operators available in an {@link ConditionTree}. These operator's are taking
 * one or more {@link ConditionNode}s and their evaluation is based on the boolean interpretation of
 * these operands. They are implemented in the {@link LogicalNode}.
 */
public enum BooleanOperator {
	/** The AND operation. */
	AND {
		// Each constant maps one to one onto an ImplementationCode;
		// ConditionTreeUtils.implementationCodeToBooleanOperator is the reverse mapping and must
		// be kept in step.
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.AND;
		}
	},

	/** The OR operation. */
	OR {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.OR;
		}
	},

	/** The NOT operation. */
	NOT {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.NOT;
		}
	};

	/**
	 * Get the {@link ImplementationCode} that corresponds to this operator.
	 *
	 * @return The corresponding {@link ImplementationCode}.
	 */
	public abstract ImplementationCode getImplementationCode();
}
