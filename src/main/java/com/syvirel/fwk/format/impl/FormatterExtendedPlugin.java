/*
 * Registers the default formatter implementations for IFormatter, each as a FactoryValue that
 * pairs a type key and a description with the implementing class.
 */
package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.types.impl.ExtendedPlugin;
import com.syvirel.fwk.types.impl.FactoryValue;

/**
 * 
 * {@link ExtendedPlugin} implementation for {@link IFormatter}.
 *
 */
@QuartetExtendedPlugin(intf=IFormatter.class, description="")
public class FormatterExtendedPlugin  extends ExtendedPlugin<IFormatter> {

	public FormatterExtendedPlugin() {
		// Default Formatter Types
		add(new FactoryValue("DATE", "Date formatter", DateFormatter.class));
		add(new FactoryValue("NUMBER", "Number formatter", NumberFormatter.class));
		// The Double and Int entries take their keys from each class's TYPE constant, the same
		// value its getType() returns, so "DOUBLE" and "INT" stay in step with those classes.
		add(new FactoryValue(DoubleFormatter.TYPE, "Double formatter", DoubleFormatter.class));
		add(new FactoryValue(IntFormatter.TYPE, "Int formatter", IntFormatter.class));
		add(new FactoryValue("TO_STRING", "ToString formatter", ToStringFormatter.class));
	}

}
