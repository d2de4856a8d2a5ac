package com.syvirel.fwk.filtering;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * Logical condition (AND, OR or NOT combining other conditions).
 * 
 *
 */
public interface ILogicalCondition extends ICondition, IExtendedPluginValue {

	/** <code>OR</code> plugin key */
	String OR = "OR";

	/** <code>AND</code> plugin key */
	String AND = "AND";

	/** <code>NOT</code> plugin key */
	String NOT = "NOT";

	/**
	 * @return the composite conditions.
	 */
	ICondition[] getConditions();
}
