package com.syvirel.fwk.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.ICompiledProperty;
import com.syvirel.fwk.IProperty;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Default <code>Property</code> implementation.
 */
public class DynamicProperty<T> extends BaseProperty implements ICompiledProperty<T> {

	/** Serial Version UID */
	private static final long serialVersionUID = -6988656992375903236L;
	
	/** Target class. Only used when wrapping property in a Compiled property. */
	protected final Class<T> targetClass;
	
	/** Exception returned when trying to operate on a null target. */
	protected final IxdaRoRuntimeException nullTargetException =
			new IxdaRoRuntimeException("Trying to read or write from a 'null' target");
	
	
	/**
	 * Default constructor.
	 */
	public DynamicProperty() {
		super();
		// With no target class, getTargetClass returns null.
		this.targetClass = null;
	}
	
	/**
	 * Constructor. Build a property with default expression and getter/setter method names.
	 * 
	 * @param	name			The name of the property. Must match a getter/setter method on the target objects.
	 */
	public DynamicProperty(final String name) {
		// With only a name given, the name also serves as the expression.
		super(name, name);
		this.targetClass = null;
	}

	/**
	 * Constructor. Build a property with default getter/setter method names.
	 * 
	 * @param	name			The name of the property. Must match a getter/setter method on the target objects.
	 * @param	expression		The property expression.
	 */
	public DynamicProperty(final String name, final String expression) {
		super(name, expression);
		this.targetClass = null;
	}
	
	/**
	 * Constructor. Build a compiled property with the specified target class.
	 * 
	 * @param	name			The name of the property. Must match a getter/setter method on the target objects.
	 * @param	expression		The property expression. 
	 * @param	target			The target class.
	 */
	public DynamicProperty(final String name, final String expression,final Class<T> target) {
		super(name, expression);
		this.targetClass = target;
	}

	@SuppressWarnings("unchecked")
	@Override
	public DynamicProperty<T> clone()  {
		return (DynamicProperty<T>)super.clone();
	}


	@Override
	protected IProperty newProperty(final String name) {
		return new DynamicProperty<T>(name);
	}


	@Override
	public Class<T> getTargetClass() {
		return this.targetClass;
	}

	/**
	 * Try to read the value of this property on the specified target object using one of the getter methods
	 * exposed by the object.
	 * The name of the getter methods that are invoked is determined using this property name scheme.
	 * The type of the returned value depends on the signature of the getter methods as well as on the auto boxing mechanism.
	 * 
	 * @param	target		The target object on which to invoke the getter method.
	 * @return				The property value.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	@Override
	public Object getValue(Object target) {
		if(target == null) {
			// The same exception instance is thrown for every null target.
			throw this.nullTargetException;
		}

		// Resolution order: a chain first, then an index, then a Map keyed by the expression, then
		// a bean getter.
		if(propertyChain != null) {
			Object value = null;
			final int size = propertyChain.size();
			for(int i=0;i<size;i++) {
				value = propertyChain.get(i).getValue(target);
				if(value == null) {
					// A null at any intermediate step short-circuits to null; an empty chain
					// returns null.
					return null;
				} else {
					target = value;
				}
			}
			return value;
		} else if(index != Integer.MIN_VALUE) {
			if(target instanceof List) {
				final List list = (List)target;
				// On an empty list or array the last-element lookup uses index -1 and throws.
				if(index == Integer.MAX_VALUE) {
					// Last element
					return list.get(list.size() - 1);
				} else {
					return list.get(index);
				}
			} else if(target instanceof Object[]) {
				final Object array[] = (Object[])target;
				if(index == Integer.MAX_VALUE) {
					// Last element
					return array[array.length-1];
				} else {
					return array[index];
				}
			} else {
				throw new IxdaRoRuntimeException(
						"Target object " +
								target +
								" is not an array neither a list.");
			}
		} else if(target instanceof Map) {
			// Maps are keyed by the expression, not by the name.
			return ((Map<?,?>)target).get(this.expression);
		} else if (getterName == null) {
			throw new IxdaRoRuntimeException(
					"This property cannot handle java beans. " +
							this);
		} else {
			try {
				// The getter is looked up by reflection on every call and is not cached.
				final Method getter = target.getClass().getMethod(getterName);
				final Object value = getter.invoke(target);
				return value;
			} catch (Exception e) {
				// Any reflection failure, including exceptions thrown by the getter itself, is
				// wrapped with the getter name and the target.
				throw new IxdaRoRuntimeException(
					"Error invoking " +
							getterName +
							" on " +
							target,
					e);
			}
		}
	}

	/**
	 * Try to write the value of this property on the specified target object using one of the setter methods
	 * exposed by the object.
	 * The name of the setter methods that are invoked is determined using this property name scheme.
	 * The type of the method parameter depends on the signature of the setter methods as well as on the auto boxing mechanism.
	 * 
	 * @param	target		The target object on which to invoke the setter method.
	 * @param	value		The property value.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	@Override
	public void setValue(Object target, Object value) throws IxdaRoRuntimeException {
		if(target == null) {
			throw this.nullTargetException;
		}

		if(propertyChain != null) {
			Object endTarget = target;
			final int size = propertyChain.size();
			for(int i=0;i<size-1;i++) {
				// Unlike getValue, a null intermediate value is passed on to the next property,
				// which then throws the null-target exception.
				endTarget = propertyChain.get(i).getValue(endTarget);
			}
			// An empty chain makes this index -1 and throws.
			propertyChain.get(size-1).setValue(endTarget, value);
		} else if(index != Integer.MIN_VALUE) {
			if(target instanceof List) {
				final List list = (List)target;
				if(index == Integer.MAX_VALUE) {
					// Last element
					list.set(list.size() - 1, value);
				} else {
					list.set(index, value);
				}
			} else if(target instanceof Object[]) {
				final Object array[] = (Object[])target;
				if(index == Integer.MAX_VALUE) {
					// Last element
					array[array.length-1] = value;
				} else {
					array[index] = value;
				}
			} else {
				throw new IxdaRoRuntimeException(
						"Target object " +
								target +
								" is not an array neither a list.");
			}
		} else if(target instanceof Map) {
			((Map)target).put(expression, value);
		} else if (setterName == null) {
			throw new IxdaRoRuntimeException(
					"This property cannot handle java beans. " +
							this);
		} else {
			try {
				final Method setter = setterMethod(target.getClass());
				setter.invoke(target, value);
			} catch (Exception e) {
				throw new IxdaRoRuntimeException(
					"Error invoking " +
							setterName +
							" on " +
							target,
					e);
			}
		}
	}
}
