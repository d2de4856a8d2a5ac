package com.syvirel.fwk.impl;

import com.syvirel.fwk.ICustomProperty;

/**
 * Custom property.
 * @see ICustomProperty
 */
public abstract class ACustomProperty extends AProperty implements ICustomProperty {
	
	/** serialVersionUID */
	private static final long serialVersionUID = 969110225204152198L;

	
	/**
	 * Constructor.
	 * @param name property name.
	 */
	protected ACustomProperty(String name) {
		super(name);
	};
	
	
	/**
	 * Constructor.
	 * @param name property name.
	 * @param expression property expression.
	 */
	protected ACustomProperty(String name, String expression) {
		super(name, expression);
	};


	@Override
	public void setValue(Object target, Object value) throws UnsupportedOperationException {
		// Always throws. Subclasses that need a writable property must override this method.
		throw new UnsupportedOperationException("This property's value is read only. " +
				"Maybe you should override this method.");
	}

}
