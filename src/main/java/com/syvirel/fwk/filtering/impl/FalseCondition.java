/*
 * A logical condition with no sub-conditions that rejects every input, registered as a plugin
 * value of the logical-condition interface under key FALSE, with one shared instance in FALSE.
 */
package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

/**
 * Always {@link ICondition} returning <code>false</code>.
 * 
 *
 */
@QuartetExtendedPluginValue(intf=ILogicalCondition.class, key=FalseCondition.PLUGIN_KEY)
public class FalseCondition extends LogicalCondition {

	/** Serial VUID */
	private static final long serialVersionUID = 56L;

	/** FALSE_CONDITION Plugin key */
	public static final String PLUGIN_KEY = "FALSE";

	/** Always FALSE instance. */
	public static final ICondition FALSE = new FalseCondition();

	/**
	 * Empty constructor.
	 */
	public FalseCondition() {
		// The empty array makes getConditions return an empty array rather than null.
		super(new ICondition[0]);
	}

	@Override
	public boolean evaluate(Object target) {
		return false;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}
}
