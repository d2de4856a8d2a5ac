/*
 * Compiled property for Map targets that uses the stored expression as the key for both get and
 * put.
 */
package com.syvirel.fwk.impl;

import java.util.Map;

public final class MapProperty<M extends Map> extends CompiledProperty<M> {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 70764793810368L;
	
	/**
	 * Constructor.
	 * @param name
	 * @param key
	 * @param cls
	 */
	public MapProperty(String name,String key,Class<M> cls) {
		super(name,key,cls);
	}

	@Override
	public Object getValue(Object target) {
		// A missing key and a key mapped to null both read as null.
		return ((Map<?,?>)target).get(expression);
	}

	@SuppressWarnings({"rawtypes","unchecked"})
	@Override
	public void setValue(Object target, Object value) {
		((Map)target).put(expression, value);
	}
	
}
