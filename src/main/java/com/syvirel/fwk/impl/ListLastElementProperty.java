/*
 * Compiled property that reads or replaces the last element of a List target; Property.compileFor
 * picks it when the index is Integer.MAX_VALUE.
 */
package com.syvirel.fwk.impl;

import java.util.List;

public final class ListLastElementProperty<L extends List> extends CompiledProperty<L> {
	
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 7076479384613010368L;
		
	/**
	 * Constructor.
	 * @param name	property name
	 * @param cls target class
	 */
	public ListLastElementProperty(String name, Class<L> cls) {
		super(name, "last()", cls);
	}

	@Override
	public Object getValue(Object target) {
		List<?> list = (List<?>)target;
		// An empty list gives index -1, so the call fails instead of returning null.
		return list.get(list.size()-1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setValue(Object target, Object value) {
		List<Object> list = (List<Object>)target;
		list.set(list.size()-1, value);
	}
	
}
