package com.syvirel.fwk.impl;

import com.syvirel.fwk.ICustomProperty;
import com.syvirel.fwk.IProperty;
import lombok.SneakyThrows;

import java.util.List;

/**
 * Default implementation of {@link ICustomProperty}.
 * This implementation only wraps a {@link Property}.
 */
public class CustomProperty implements ICustomProperty {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 8600146789082951001L;
	
	/**
	 * Default plugin key
	 */
	public static final String PLUGIN_KEY = "DEFAULT";
	
	
	/**
	 * Every call but getType is delegated to this property.
	 */
	protected final IProperty property;
	
	/**
	 * Constructor.
	 */
	public CustomProperty(String name) {
		this.property = new Property(name);
	}
	
	/**
	 * Constructor.
	 */
	public CustomProperty(String name, String expression) {
		this.property = new Property(name, expression);
	}
	
	/**
	 * Constructor wrapping the given property.
	 */
	public CustomProperty(IProperty property) {
		this.property = property;
	}

	/**
	 * Delegates to the wrapped property.
	 * @see com.syvirel.fwk.impl.Property#getValue(java.lang.Object)
	 */
	@Override
	public Object getValue(Object target) {
		return property.getValue(target);
	}

	/**
	 * Delegates to the wrapped property.
	 * @see com.syvirel.fwk.impl.Property#setValue(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void setValue(Object target, Object value) {
		property.setValue(target, value);
	}

	@Override
	public String getType() {
		// The type is always the default plugin key, whatever property is wrapped.
		return PLUGIN_KEY;
	}	

	/**
	 * Delegates to the wrapped property.
	 * @see com.syvirel.fwk.IProperty#getName()
	 */
	@Override
	public String getName() {
		return property.getName();
	}

	/**
	 * Delegates to the wrapped property.
	 * @see com.syvirel.fwk.IProperty#getExpression()
	 */
	@Override
	public String getExpression() {
		return property.getExpression();
	}

	/**
	 * Delegates to the wrapped property.
	 * @see com.syvirel.fwk.IProperty#getPropertyChain()
	 */
	@Override
	public List<IProperty> getPropertyChain() {
		return property.getPropertyChain();
	}

	/**
	 * Wraps a clone of the wrapped property.
	 */
	@SneakyThrows
	@Override
	public IProperty clone() {
		// The clone is wrapped again so the copy keeps the plugin type; any checked exception from
		// clone is rethrown unchecked through SneakyThrows.
		return new CustomProperty(property.clone());
	}

}
