package com.ixdaro.database.commons.internal.condition.tree;

import com.ixdaro.database.commons.internal.condition.ImplementationCode;

/**
 * An enum representing the operations of leaf nodes, as opposed to the {@link BooleanOperator} of
 * logical nodes.
 */
public enum LeafOperation {
	/** Strictly greater operator. */
	GREATER {
		// Each constant maps to exactly one ImplementationCode;
		// ConditionTreeUtils.implementationCodeToLeafOperation is the reverse and must be kept in
		// step, except TRUE and FALSE, which it rejects.
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.G;
		}
	},

	/** Strictly less operator. */
	LESS {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.L;
		}
	},

	/** Greater or equal operator. */
	GREATER_OR_EQUAL {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.GE;
		}
	},

	/** Less of equal comparison. */
	LESS_OR_EQUAL {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.LE;
		}
	},

	/** Like comparison. */
	LIKE {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.LIKE;
		}
	},

	/** Case insensitive contains comparison. */
	CONTAINS_IGNORE_CASE {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.CONTAINS_IGNORE_CASE;
		}
	},

	/** Equals comparison. */
	EQUAL {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.EQ;
		}
	},

	/** In operator. */
	IN {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.IN;
		}
	},

	/** True comparison. */
	TRUE {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.TRUE;
		}
	},

	/** False comparison. */
	FALSE {
		@Override
		public ImplementationCode getImplementationCode() {
			return ImplementationCode.FALSE;
		}
	};

	/**
	 * Get the {@link ImplementationCode} that corresponds to this operator.
	 *
	 * @return The corresponding {@link ImplementationCode}.
	 */
	public abstract ImplementationCode getImplementationCode();
}
