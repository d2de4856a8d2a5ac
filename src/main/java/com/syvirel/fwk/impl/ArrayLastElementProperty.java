package com.syvirel.fwk.impl;

/**
 * <p>
 * An optimized IProperty implementation for last element retrieval in arrays
 * </p>
 *
 */
public final class ArrayLastElementProperty<A> extends CompiledProperty<A> {

	/** serialVersionUID */
	private static final long serialVersionUID = 7076479384613010368L;

	/**
	 * @param name
	 *            Property name
	 * @param cls
	 *            Base property class
	 */
	public ArrayLastElementProperty(final String name, Class<A> cls) {
		super(name, "last()", cls);
	}

	@Override
	public Object getValue(final Object target) {
		Object[] array = (Object[]) target;
		// Works only on Object[] targets. A primitive array throws ClassCastException, and an
		// empty array throws ArrayIndexOutOfBoundsException.
		return array[array.length - 1];
	}

	@Override
	public void setValue(final Object target, final Object value) {
		Object[] array = (Object[]) target;
		// Storing a value of the wrong element type, such as an Integer into a String[], throws
		// ArrayStoreException.
		array[array.length - 1] = value;
	}

}
