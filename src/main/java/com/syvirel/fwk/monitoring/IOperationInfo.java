package com.syvirel.fwk.monitoring;

/**
 * Information about a declared available operation. Information
 * provided include the following:
 * <ul>
 * <li>name</li>
 * <li>description</li>
 * <li>parameters names</li>
 * <li>parameters types</li>
 * </ul>
 * 
 *
 */
public interface IOperationInfo {
	
	/**
	 * @return the operation method name
	 */
	String getName();
	
	/**
	 * @return the operation method description
	 */
	String getDescription();
	
	/**
	 * @return the operation parameters names
	 */
	String[] getParametersNames();
	
	/**
	 * @return the operation parameters types
	 */
	Class<?>[] getParametersType();
	
	/**
	 * 
	 * @return the operation return type, or null if the operation is 
	 *         a Procedure.
	 */
	Class<?> getReturnType();
	
}
