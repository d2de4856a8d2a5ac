package com.syvirel.fwk.impl;

/**
 * <p>
 * An optimized IProperty implementation for the element at a given index in arrays
 * </p>
 *
 */
public final class ArrayProperty<A> extends CompiledProperty<A> {

	/** serialVersionUID */
	private static final long serialVersionUID = -2964217840533946421L;

	/** The index of the element */
	protected final int index;

	/**
	 * @param name Property name
	 * @param index the index of the element
	 * @param cls Base property class
	 */
	public ArrayProperty(final String name, final int index, final Class<A> cls) {
		// The expression is the index as text, e.g. "2".
		super(name, String.valueOf(index), cls);
		this.index = index;
	}

	@Override
	public Object getValue(final Object target) {
		// The target must be an Object[]: a primitive array throws ClassCastException, an index
		// out of bounds ArrayIndexOutOfBoundsException.
		return ((Object[]) target)[index];
	}

	/**
	 * The array store check applies: a value not fitting the element type throws
	 * ArrayStoreException.
	 */
	@Override
	public void setValue(final Object target, final Object value) {
		((Object[]) target)[index] = value;
	}

}
