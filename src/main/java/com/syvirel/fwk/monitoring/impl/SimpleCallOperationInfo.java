/*
 * Describes an operation taking no parameters by passing empty name and type arrays to
 * OperationInfo.
 */
package com.syvirel.fwk.monitoring.impl;

import com.syvirel.fwk.monitoring.IOperationInfo;

/**
 * Base information about an operation without arguments.
 * 
 *
 */
public class SimpleCallOperationInfo extends OperationInfo implements IOperationInfo {

	
	public SimpleCallOperationInfo(String name, String description) {
		// A null return type marks the operation as a procedure, as IOperationInfo defines it.
		this(name, description, null);
	}
	
	public SimpleCallOperationInfo(String name, String description, Class<?> returnType) {
		super(name, description, new String[0], new Class[0], returnType);
	}

}
