package com.syvirel.fwk.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.IProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Base {@link IProperty} implementation: a name and an expression.
 */
public abstract class AProperty implements IProperty, Serializable {

	/** Serial ID */
	private static final long serialVersionUID = -3127804567413098815L;

	/** The property name */
	protected String name;

	/** The property expression */
	protected String expression;

	/**
	 * Default constructor
	 */
	protected AProperty() {
	}

	/**
	 * Constructor using the property name as expression.
	 * @param name the property name
	 */
	protected AProperty(String name) {
		// The expression equals the name.
		this(name, name);
	}

	/**
	 * Constructor.
	 * @param name the property name
	 * @param expression the property expression
	 */
	protected AProperty(String name, String expression) {
		this.name = name;
		this.expression = expression;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public List<IProperty> getPropertyChain() {
		// A simple property is a chain of one: itself.
		return Collections.singletonList(this);
	}

	@Override
	public AProperty clone() {
		try {
			// Shallow copy; Object.clone throws CloneNotSupportedException unless the runtime
			// class is Cloneable, rethrown unchecked here.
			return (AProperty) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		// The class is hashed because equals requires the exact same class: two subclasses with
		// the same name and expression are not equal.
		return Objects.hash(getClass(), name, expression);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		final AProperty other = (AProperty) obj;
		return Objects.equals(name, other.name) && Objects.equals(expression, other.expression);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + ", " + expression + "]";
	}

}
