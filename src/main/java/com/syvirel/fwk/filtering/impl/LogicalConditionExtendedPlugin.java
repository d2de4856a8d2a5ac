/*
 * Plugin factory for the logical-condition interface that registers the AND, OR and NOT
 * implementation classes when constructed, passing each key constant as both the first and second
 * argument of add.
 */
package com.syvirel.fwk.filtering.impl;

import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Plugin factory for the logical conditions.
 * 
 *
 */
@QuartetExtendedPlugin(intf=ILogicalCondition.class, description = "")
public class LogicalConditionExtendedPlugin extends ExtendedPlugin<ILogicalCondition> {

	/**
	 * Registers the AND, OR and NOT conditions.
	 */
	public LogicalConditionExtendedPlugin() {
		add(ILogicalCondition.AND, ILogicalCondition.AND, AndCondition.class);
		add(ILogicalCondition.OR, ILogicalCondition.OR, OrCondition.class);
		add(ILogicalCondition.NOT, ILogicalCondition.NOT, NotCondition.class);
	}
	
}
