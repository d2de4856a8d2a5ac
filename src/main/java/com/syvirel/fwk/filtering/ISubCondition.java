package com.syvirel.fwk.filtering;

/**
 * Composite condition based on an {@link IAccessor} and an embedded {@link ICondition}.
 * 
 *
 */
public interface ISubCondition extends ICondition {
	
	/**
	 * @return the accessor of the sub-condition.
	 */
	IAccessor getAccessor();
	
	/**
	 * @return the sub-condition.
	 */
	ICondition getCondition();
}
