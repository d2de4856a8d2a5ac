package com.syvirel.fwk.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.util.MessageUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Base IProperty implementation.
 *
 */
public abstract class BaseProperty extends AProperty {

	/** Serial ID */
	private static final long serialVersionUID = 6790218789629L;
	
	/** Base separator */
	public static final String SEPARATOR = PropertyRegistry.getString(IxdaRoProperty.BASE_SEPARATOR_PROPERTY, "/");
	
	/** Used to match non-integer properties expressions */
	protected static final Pattern pattern = Pattern.compile("\\D");
	/**
	 * Index values: MIN_VALUE means not an index property, and MAX_VALUE stands for last().
	 */
	protected static final String LAST = "last()";
	
	
	/** Property components */
	protected List<IProperty> propertyChain;
	/** The corresponding method name */
	protected String getterName;
	/** The corresponding set method name */
	protected String setterName;
	/** Indexed property integer value */
	protected int index = Integer.MIN_VALUE ;
	
	
	
	/**
	 * Default constructor
	 */
	protected BaseProperty() {
	}
	
	/**
	 * Constructor using the property name as expression.
	 * @param name the property name
	 */
	protected BaseProperty(String name) {
		this(name, name);
	}
	
	/**
	 * Constructor parsing the given expression.
	 * @param name the property name
	 * @param expression the property expression
	 */
	protected BaseProperty(String name, String expression) {
		super(name, expression);
		// parseExpression calls the abstract newProperty while this constructor is still running,
		// so subclass fields are not yet initialised at that point.
		parseExpression();
	}
	
	
	/**
	 * Parse the expression and fill following members according to the type
	 * of the expression:
	 * <ul>
	 * <li><code>propertyChain</code>: chain property expressed with / or []</li>
	 * <li><code>getterName</code>, <code>setterName</code>: method property,
	 * named after the expression prefixed by "get" and "set".</li>
	 * <li><code>index</code>: integer property, or last()</li>
	 * </ul>
	 *
	 */
	protected void parseExpression() {
		String expression = this.expression;

		// Split the expression using the separator
		String[] items = expression.split(SEPARATOR);

		// SEPARATOR is used as a regular expression by split, and trailing empty items are
		// dropped. An expression made only of separators, such as "/", splits into zero items.
		switch (items.length) {
		case 0:
			throw new IllegalArgumentException(MessageUtil.formMessage("Illegal property expression: {0}.", expression));
		case 1:
			this.expression = items[0];
			// Test if this expression is not an integer index
			if (pattern.matcher(expression).find() && !LAST.equals(expression)) {
				// This branch is reached when the expression contains a non-digit and is not
				// last(). For example, "price" becomes getPrice/setPrice, and "a[b]" becomes the
				// chain [a, b].
				int i = expression.lastIndexOf('[');
				int j = expression.lastIndexOf(']');
				if (i == -1 || j == -1) {
					// The expression is non-empty here because a non-digit was found, so
					// substring(0, 1) is in range.
					getterName = expression.substring(0, 1).toUpperCase() + expression.substring(1);
					setterName = "set" + getterName;
					getterName = "get" + getterName;
				} else {
					String exp1 = expression.substring(0, i);
					String exp2 = expression.substring(i+1, j);
					propertyChain = new ArrayList<>(2);
					propertyChain.add(newProperty(exp1));
					propertyChain.add(newProperty(exp2));
				}
			} else {
				// Test if this expression includes the special last() property
				if (LAST.equals(expression)) {
					// last() is stored as the MAX_VALUE marker rather than as a real index.
					index = Integer.MAX_VALUE;
				} else {
					// Test the type
					try {
						// An all-digit expression such as "3" becomes index 3. An empty expression
						// also reaches here and fails, because parseInt("") throws.
						index = Integer.parseInt(expression);
					} catch(Exception e) {
						throw new IxdaRoRuntimeException(e, "Cannot parse integer expression: {0}.", expression);
					}
				}
			}
			break;
		default:
			// Full expression (used in String representation)
			this.expression = expression;
			// Chain property creation
			propertyChain = new ArrayList<>(items.length);
			// Each segment adds one property, or two when it has brackets. With the "/" separator,
			// "a/b[2]" gives [a, b, 2].
			for (int p = 0; p < items.length; p++) {
				String exp = items[p];

				int i = exp.lastIndexOf('[');
				int j = exp.lastIndexOf(']');
				if (i == -1 || j == -1) {
					propertyChain.add(newProperty(exp));
				} else {
					String exp1 = exp.substring(0, i);
					String exp2 = exp.substring(i+1, j);
					propertyChain.add(newProperty(exp1));
					propertyChain.add(newProperty(exp2));
				}
			}
			break;
		}
	}
	
	
	/**
	 * @param name Property name.
	 * @return A new property built upon this property.
	 */
	protected abstract IProperty newProperty(String name);

	@Override
	public BaseProperty clone() {
		final BaseProperty clone = (BaseProperty) super.clone();
		if (this.propertyChain != null) {
			// The chain list is copied so that changes to the clone's list do not reach the
			// original. The properties in it are shared.
			clone.propertyChain = new ArrayList<>(this.propertyChain);
		}
		return clone;
	}
	
	/**
	 * @param cls Class to look into
	 * @return The first public method of the class named as the setter, or null
	 */
	protected Method setterMethod(Class cls) {
		// getMethods returns no particular order, so with overloaded setters the one picked is not
		// fixed.
		Method[] methods = cls.getMethods();
		for (int m = 0, mm = methods.length; m < mm; m++) {
			Method method = methods[m];
			if(method.getName().equals(setterName)){
				return method;
			}
		}
		return null;
	}

	@Override
	public List<IProperty> getPropertyChain() {
		// A property without a chain reports itself as its only element. The list returned is
		// always read-only.
		return this.propertyChain != null ? 
				Collections.unmodifiableList(this.propertyChain) 
				: Collections.singletonList((IProperty) this);
	}
}
