package com.syvirel.fwk.monitoring.jmx.impl;

import com.selsaren.jmx.JmxChildren;

import java.util.Map;

/**
 * Intermediate node of the JMX tree: a group of named children beans.
 */
public class JmxNode {

	/** The children, by name */
	protected final Map<String, Object> children;

	/**
	 * @param children the children, by name
	 */
	public JmxNode(final Map<String, Object> children) {
		// The map is kept as given, not copied: later changes to it show in getChildren.
		this.children = children;
	}

	/**
	 * @return the children, by name
	 */
	@JmxChildren
	public Map<String, Object> getChildren() {
		return children;
	}

}
