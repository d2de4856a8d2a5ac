package com.syvirel.fwk.types.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.types.IFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * {@link IFactory} calling the public constructor of a class that accepts the given arguments.
 *
 * @param <T> the created type
 */
public class Factory<T> implements IFactory<T> {

	private static final long serialVersionUID = -1805139247815361552L;

	/** The class of the created instances. */
	protected final Class<? extends T> implementationClass;

	/**
	 * Constructor.
	 *
	 * @param implementationClass the class of the created instances
	 */
	@SuppressWarnings("unchecked")
	public Factory(final Class<?> implementationClass) {
		this.implementationClass = (Class<? extends T>) implementationClass;
	}

	/**
	 * @return the class of the created instances
	 */
	public Class<? extends T> getImplementationClass() {
		return implementationClass;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T create(final Object... args) {
		// A null varargs array is treated as no arguments.
		final Object[] arguments = args == null ? new Object[0] : args;
		// The first public constructor whose parameters accept the arguments wins; getConstructors
		// has no fixed order, so if several overloads accept them, which one runs is not fixed.
		for (final Constructor<?> constructor : implementationClass.getConstructors()) {
			if (accepts(constructor.getParameterTypes(), arguments)) {
				try {
					return (T) constructor.newInstance(arguments);
				} catch (InvocationTargetException e) {
					// The constructor's own exception is reported as the cause, not the reflective
					// wrapper.
					throw new IxdaRoRuntimeException(e.getCause(), MessagesComposer.TYPE_INST_ERR, implementationClass, Arrays.toString(arguments));
				} catch (InstantiationException | IllegalAccessException e) {
					throw new IxdaRoRuntimeException(e, MessagesComposer.TYPE_INST_ERR, implementationClass, Arrays.toString(arguments));
				}
			}
		}
		// Reached when no public constructor has as many compatible parameters as arguments.
		throw new IxdaRoRuntimeException(MessagesComposer.NO_CONST_MATCHING_PARAMS, implementationClass, Arrays.toString(arguments));
	}

	/**
	 * @return {@code true} if the arguments can be passed to parameters of the given types
	 */
	protected static boolean accepts(final Class<?>[] parameterTypes, final Object[] args) {
		if (parameterTypes.length != args.length) {
			return false;
		}
		for (int i = 0; i < args.length; ++i) {
			// Primitives are boxed so an Integer argument fits an int parameter; there is no
			// widening, so an Integer never fits a long.
			final Class<?> type = box(parameterTypes[i]);
			// A null argument fits any reference parameter but never a primitive one.
			if (args[i] == null ? parameterTypes[i].isPrimitive() : !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(final Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		} else {
			// void is never a parameter type, so the only primitive left is char.
			return Character.class;
		}
	}

	@Override
	public String toString() {
		return "Factory[" + implementationClass + "]";
	}

}
