package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.filtering.ICondition;

/**
 * Condition abstract stub.
 *
 */
public abstract class ACondition
	implements ICondition {

	/** Serial VUID */
	private static final long serialVersionUID = 7832293233965409522L;
}
