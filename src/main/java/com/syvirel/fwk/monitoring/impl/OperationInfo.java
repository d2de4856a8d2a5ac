package com.syvirel.fwk.monitoring.impl;

import com.syvirel.fwk.monitoring.IOperationInfo;

/**
 * Information about a declared available operation.
 * 
 *
 */
public class OperationInfo implements IOperationInfo {

	/**
	 * Operation name
	 */
	protected final String name;
	
	/**
	 * Operation description
	 */
	protected final String description;
	
	/**
	 * Parameters names
	 */
	protected final String[] parametersNames;
	
	/**
	 * Parameters type
	 */
	protected final Class<?>[] parametersTypes;
	
	protected final Class<?> returnType;

	
	/**
	 * Arrays are stored as given and returned as is by the getters, so callers share them.
	 */
	public OperationInfo(String name, String description, String[] parametersNames, Class<?>[] parametersTypes, Class<?> returnType) {
		this.name = name;
		this.description = description;
		this.parametersNames = parametersNames;
		this.parametersTypes = parametersTypes;
		this.returnType = returnType;
	}

	/**
	 * @return the operation name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the operation description
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @return the operation parameter names
	 */
	@Override
	public String[] getParametersNames() {
		return parametersNames;
	}

	/**
	 * @return the operation parameter types
	 */
	@Override
	public Class<?>[] getParametersType() {
		return parametersTypes;
	}
	
	/**
	 * @return the operation return type.
	 */
	@Override
	public Class<?> getReturnType() {
		return returnType;
	}
}
