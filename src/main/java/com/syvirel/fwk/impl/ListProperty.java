package com.syvirel.fwk.impl;

import java.util.List;

/**
 * <p>
 * An optimized IProperty implementation for the element at a given index in lists
 * </p>
 *
 */
@SuppressWarnings("rawtypes")
public final class ListProperty<L extends List> extends CompiledProperty<L> {

	/** serialVersionUID */
	private static final long serialVersionUID = 5096338460871523407L;

	/** The index of the element */
	protected final int index;

	/**
	 * @param name Property name
	 * @param index the index of the element
	 * @param cls Base property class
	 */
	public ListProperty(final String name, final int index, final Class<L> cls) {
		super(name, String.valueOf(index), cls);
		this.index = index;
	}

	@Override
	public Object getValue(final Object target) {
		// An index outside the list throws IndexOutOfBoundsException.
		return ((List<?>) target).get(index);
	}

	/**
	 * set replaces an existing element and never appends, so the list must already reach the
	 * index; an unmodifiable list throws UnsupportedOperationException.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setValue(final Object target, final Object value) {
		((List<Object>) target).set(index, value);
	}

}
